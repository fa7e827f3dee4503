/*
 * Builds an isolated class loader from a core jar bundled in the plugin and a fixed list of Maven
 * artifacts kept in a libs folder. The constructor reads the checksum flag from config.yml once.
 * createClassLoader then writes the core jar into runtime, resolves each artifact on a small
 * thread pool through obtainLibrary (reuse, verify or download with manually followed redirects),
 * and wraps all resulting URLs in an IsolatedClassLoader whose parent is the plugin's loader.
 * close releases that loader and clears its state so createClassLoader can run again; both public
 * methods are synchronized on the instance.
 */
package app.loader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;
import org.draridex.yupay.Yupay;

/**
 * <p>
 * 配置文件 config.yml 中启用 "verify-checksum" 即可打开下载校验（SHA-256/SHA-1）；关闭则跳过。
 *
 * <p>
 * 使用并行下载、隔离类加载器、依赖校验。
 */
public final class LibraryLoader implements AutoCloseable {

    /** Maven 依赖坐标（groupId, artifactId, version），会在运行时自动下载 */
    private static final String[][] libraries = {
            { "org.jboss.logging", "jboss-logging", "3.4.3.Final" },
            { "org.wildfly.common", "wildfly-common", "1.5.4.Final-format-001" },
            { "org.jboss.threads", "jboss-threads", "3.5.1.Final" },

            { "org.jboss.xnio", "xnio-api", "3.8.17.Final" },
            { "org.jboss.xnio", "xnio-nio", "3.8.17.Final" },
            { "io.undertow", "undertow-core", "2.2.39.Final" },

            { "com.github.wechatpay-apiv3", "wechatpay-java", "0.2.17" },
            { "com.github.wechatpay-apiv3", "wechatpay-java-core", "0.2.17" },
            { "com.squareup.okhttp3", "okhttp", "5.0.0-alpha.14" },
            { "com.squareup.okio", "okio-jvm", "3.17.0" },
            { "org.jetbrains.kotlin", "kotlin-stdlib", "2.3.20" },

            { "org.slf4j", "slf4j-api", "2.0.17" },
            { "org.slf4j", "slf4j-nop", "2.0.17" },

            { "com.alipay.sdk", "alipay-sdk-java", "4.40.734.ALL" },

            { "commons-logging", "commons-logging", "1.3.6" },
            { "org.bouncycastle", "bcprov-jdk15on", "1.70" },

            { "com.google.zxing", "core", "3.5.3" },

            { "com.mysql", "mysql-connector-j", "9.6.0" },
            { "org.xerial", "sqlite-jdbc", "3.51.3.0" },

            { "com.zaxxer", "HikariCP", "4.0.3" }
    };

    private final JavaPlugin plugin;
    /**
     * Both folders sit under the plugin's data folder: libs holds downloaded artifacts and their
     * .part temporaries, runtime holds the extracted core jar.
     */
    private final File libsDir;
    private final File runtimeDir;
    private final Logger logger;

    /** 是否启用依赖哈希校验（读取自 config.yml） */
    private final boolean verifyChecksum;

    /** 隔离的 ClassLoader，仅用于隔离插件依赖 */
    private volatile URLClassLoader classLoader;

    /** 记录已经加载到 ClassLoader 的所有文件 */
    private final Set<File> loadedFiles = ConcurrentHashMap.newKeySet();

    /**
     * The checksum flag is read only here, so editing config.yml affects a new LibraryLoader, not
     * an existing one.
     */
    public LibraryLoader(Yupay plugin) {
        this.plugin = plugin;
        this.libsDir = new File(plugin.getDataFolder(), "libs");
        this.runtimeDir = new File(plugin.getDataFolder(), "runtime");
        this.logger = plugin.getLogger();
        this.verifyChecksum = isChecksumEnabled();
        logger.info("[LibraryLoader] 依赖完整性校验：" + (verifyChecksum ? "启用" : "关闭"));
    }

    /**
     * 下载（缺失时）、校验并创建隔离 ClassLoader，可重复关闭后重新创建。
     *
     * @return 隔离后的 {@link ClassLoader}
     */
    public synchronized ClassLoader createClassLoader() {
        // A second call returns the same loader instead of downloading again; after close the
        // field is null and a fresh loader is built.
        if (classLoader != null) {
            logger.warning("[LibraryLoader] 类加载器已创建，忽略重复调用。");
            return classLoader;
        }

        // Directories must exist before extraction and the parallel downloads write into them.
        if (!libsDir.exists() && !libsDir.mkdirs()) {
            throw new RuntimeException("[LibraryLoader] 无法创建 libs 目录：" + libsDir.getAbsolutePath());
        }

        if (!runtimeDir.exists() && !runtimeDir.mkdirs()) {
            throw new RuntimeException("[LibraryLoader] 无法创建 runtime 目录：" + runtimeDir.getAbsolutePath());
        }

        File coreJar = extractCoreJar();

        // 统一收集所有 URL，线程安全
        List<URL> urls = Collections.synchronizedList(new ArrayList<>());

        // 首先加入核心模块
        try {
            // The core jar is added before any task starts, so it is always the first URL, while
            // library URLs follow in completion order, which can differ between runs.
            urls.add(coreJar.toURI().toURL());
            loadedFiles.add(coreJar);
            logger.info("[LibraryLoader] 已加载核心模块：" + coreJar.getName());
        } catch (IOException ex) {
            throw new RuntimeException("[LibraryLoader] 无效的核心 Jar 路径：" + coreJar, ex);
        }

        // 采用线程池并行处理依赖的下载和加载
        int poolSize = Math.min(libraries.length, 6);
        // With the 20 coordinates listed this gives min(20, 6) = 6 threads.
        ExecutorService pool = Executors.newFixedThreadPool(poolSize);
        try {
            List<CompletableFuture<Void>> futures = new ArrayList<>(libraries.length);
            for (String[] lib : libraries) {
                // Each task either adds one URL or fails; a RuntimeException from obtainLibrary
                // surfaces through join as a CompletionException and aborts the whole call,
                // leaving classLoader null so a later call retries.
                futures.add(CompletableFuture.runAsync(() -> {
                    File file = obtainLibrary(lib[0], lib[1], lib[2]);
                    try {
                        urls.add(file.toURI().toURL());
                        loadedFiles.add(file);
                    } catch (IOException e) {
                        throw new CompletionException("无效的本地 Jar 路径：" + file, e);
                    }
                }, pool));
            }
            // 等待全部任务完成，若任一失败将抛出 CompletionException
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        } finally {
            // Interrupts tasks still running when another one failed.
            pool.shutdownNow();
        }

        // 使用插件类加载器作为父加载器
        ClassLoader parent = plugin.getClass().getClassLoader();
        // When every artifact succeeds the loader gets 21 URLs: the core jar plus 20 libraries.
        this.classLoader = new IsolatedClassLoader(urls.toArray(new URL[0]), parent);
        logger.info("[LibraryLoader] 类加载完毕，共加载 " + urls.size() + " 个资源。");
        return classLoader;
    }

    /**
     * 关闭隔离 ClassLoader 并释放资源。
     */
    @Override
    public synchronized void close() {
        if (classLoader != null) {
            try {
                classLoader.close();
                // 清空已加载文件集合，便于重新加载
                loadedFiles.clear();
                logger.info("[LibraryLoader] 类加载器已关闭。");
            } catch (IOException e) {
                logger.log(Level.SEVERE, "[LibraryLoader] 关闭类加载器时发生异常", e);
            } finally {
                classLoader = null;
            }
        }
    }

    /**
     * 从插件资源中提取核心 Jar 到 runtime 目录，并做哈希校验，确保不会重复提取
     *
     * @return 核心 Jar 的 File 对象
     */
    private File extractCoreJar() {
        // The plugin version is part of the file name, so each version keeps its own extracted
        // copy.
        String version = plugin.getDescription().getVersion();
        File coreJar = new File(runtimeDir, "yupay-core-" + version + ".jar");

        // The whole bundled jar is read into memory so its hash can be compared with the file on
        // disk before deciding to rewrite it.
        try (InputStream in = plugin.getClass().getClassLoader()
                .getResourceAsStream("META-INF/yupay/yupay-core.jar")) {

            if (in == null)
                throw new FileNotFoundException("插件包内缺少 META-INF/yupay/yupay-core.jar");

            // 将核心 Jar 读入内存
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            byte[] coreBytes = baos.toByteArray();

            // 若文件已存在且校验通过则直接返回
            if (coreJar.exists() && coreJar.length() > 0) {
                // An existing non-empty file with the same SHA-256 is reused; a missing, empty or
                // differing file is overwritten with the bundled bytes.
                String localHash = hashFile(coreJar, "SHA-256");
                String expectedHash = digestBytes(coreBytes, "SHA-256");
                if (localHash.equalsIgnoreCase(expectedHash)) {
                    return coreJar;
                }
            }

            // 将字节写入文件
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(coreJar))) {
                out.write(coreBytes);
            }

            return coreJar;

        } catch (IOException ex) {
            throw new RuntimeException("[LibraryLoader] 解压 YuPay Core 失败", ex);
        }
    }

    /**
     * 从配置文件读取 verify-checksum 状态.
     *
     * <p>
     * 解析原则（零依赖）：
     * <ul>
     * <li>查找 <code>library:</code> 节点；</li>
     * <li>其后缩进的行中可出现键 <code>verify-checksum:</code>；</li>
     * <li>支持同行注释（#）；</li>
     * <li>IO 异常时记录警告，并返回默认 <code>true</code>。</li>
     * </ul>
     *
     * @return 若 verify-checksum 不存在或解析失败则返回 {@code true}
     */
    private boolean isChecksumEnabled() {
        // A missing config.yml means verification is on.
        File cfg = new File(plugin.getDataFolder(), "config.yml");
        if (!cfg.exists())
            return true;

        // Stays true unless a verify-checksum value is actually found and parsed.
        boolean enabled = true;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(cfg), StandardCharsets.UTF_8))) {

            String line;
            boolean insideLib = false;
            while ((line = br.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.startsWith("#"))
                    continue;

                // Only the first line starting with "library:" opens the section; later ones are
                // ignored.
                if (!insideLib && trimmed.startsWith("library:")) {
                    insideLib = true;
                    continue;
                }

                if (insideLib) {
                    // Comment lines were already skipped above, so only an unindented non-empty
                    // key line ends the section; blank lines inside it are allowed.
                    if (!trimmed.isEmpty() && !Character.isWhitespace(line.charAt(0))) {
                        // 缩进消失，说明离开 library: 节点
                        break;
                    }
                    // Matching uses the trimmed line, so the key is found at any indentation depth
                    // below library:.
                    if (trimmed.startsWith("verify-checksum:")) {
                        String value = trimmed.substring("verify-checksum:".length()).trim();
                        // 支持行尾注释
                        int idx = value.indexOf('#');
                        if (idx != -1)
                            value = value.substring(0, idx).trim();
                        // Boolean.parseBoolean accepts only "true" in any case, so
                        // "verify-checksum: false # off" becomes "false" after cutting the
                        // comment, and values such as "yes" or "on" also disable verification.
                        enabled = Boolean.parseBoolean(value);
                        break;
                    }
                }
            }
        } catch (IOException ignored) {
            logger.warning("[LibraryLoader] 读取配置失败，采用默认校验模式：true");
        }
        return enabled;
    }

    /**
     * 获取（必要时下载并校验）依赖 Jar 的本地文件
     *
     * @param group    Maven groupId
     * @param artifact Maven artifactId
     * @param version  Maven 版本
     * @return 校验通过的本地 Jar 文件
     */
    private File obtainLibrary(String group, String artifact, String version) {
        // For group "com.zaxxer", artifact "HikariCP", version "4.0.3" the path under the
        // repository root becomes com/zaxxer/HikariCP/4.0.3/HikariCP-4.0.3.jar, and the temporary
        // file is HikariCP-4.0.3.jar.part.
        String fileName = artifact + '-' + version + ".jar";
        File file = new File(libsDir, fileName);
        File part = new File(libsDir, fileName + ".part");
        String url = "https://repo1.maven.org/maven2/"
                + group.replace('.', '/') + '/' + artifact + '/' + version + '/' + fileName;

        // 已存在时仅在启用校验模式下验证完整性
        if (file.exists() && file.length() > 0) {
            // With verification off, any existing non-empty jar is used as is, without contacting
            // the repository.
            if (!verifyChecksum) {
                return file; // 跳过校验直接返回
            }
            // verifyFileChecksum signals "no checksum available" with FileNotFoundException, which
            // must be caught before the general IOException that means a mismatch.
            try {
                // A checksum that cannot be fetched (for example when offline) keeps the existing
                // jar; only a mismatch deletes it and starts a new download.
                verifyFileChecksum(file, url);
                logger.info("[LibraryLoader] ✓ 校验通过：" + fileName);
                return file;
            } catch (FileNotFoundException ex) {
                logger.warning("[LibraryLoader] 无法获取校验文件，使用已有文件：" + fileName);
                return file;
            } catch (IOException ex) {
                logger.warning("[LibraryLoader] ✗ 校验失败，重新下载：" + fileName);
                if (!file.delete()) {
                    logger.warning("[LibraryLoader] 删除损坏依赖失败：" + file.getAbsolutePath());
                }
            }
        }

        // 下载文件
        logger.info("[LibraryLoader] 下载中：" + fileName + " ← " + url + "(如下载太慢可手动下载放入libs文件夹)");
        // Download runs only when the jar is absent, empty, or was just deleted after a mismatch.
        try {
            String nextUrl = url; // 当前请求 URL
            int redirectCount = 0;

            while (true) {
                // —— 建立连接
                HttpURLConnection con = openConnection(nextUrl);
                // Redirects are handled here rather than by the connection, since openConnection
                // turns automatic following off.
                int code = con.getResponseCode();

                // —— 判断是否重定向
                if (code == HttpURLConnection.HTTP_MOVED_PERM || // 301
                        code == HttpURLConnection.HTTP_MOVED_TEMP || // 302
                        code == HttpURLConnection.HTTP_SEE_OTHER || // 303
                        code == 307 || code == 308) { // 307 / 308

                    // The first connection is disconnected before following the redirect so it is
                    // not left open.
                    String location = con.getHeaderField("Location");
                    con.disconnect(); // 关闭连接再重试

                    if (location == null || location.isEmpty()) {
                        throw new IOException("重定向缺少 Location 头");
                    }
                    // 如果 location 是相对路径，补全为绝对
                    if (!location.startsWith("http")) {
                        // A Location not starting with "http" is resolved against the current URL,
                        // e.g. "/a/b.jar" becomes a path on the same host.
                        location = new URL(new URL(nextUrl), location).toString();
                    }

                    nextUrl = location;
                    redirectCount++;
                    // The counter is checked after increment, so five redirects are followed and
                    // the sixth throws.
                    if (redirectCount > 5) {
                        throw new IOException("重定向次数超过上限");
                    }
                    continue; // 进入下一轮重试
                }

                // —— 非 200 直接视为失败
                if (code != HttpURLConnection.HTTP_OK) {
                    // Any final status other than 200, including 404 for an unknown version,
                    // aborts this artifact.
                    con.disconnect();
                    throw new IOException("HTTP " + code);
                }

                // —— 正常下载 (200 OK)
                try (InputStream in = new BufferedInputStream(con.getInputStream(), 64 * 1024);
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(part))) {

                    // Data goes into the .part file only; the real jar name appears after the
                    // stream completes.
                    byte[] buf = new byte[64 * 1024];
                    int r;
                    while ((r = in.read(buf)) != -1) {
                        out.write(buf, 0, r);
                    }
                } finally {
                    con.disconnect();
                }
                // The jar takes its name only once it is complete, so a download cut off midway
                // (an error, or the server stopped) leaves no partial jar for a later start to load.
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.info("[LibraryLoader] ✓ 下载完成：" + fileName + "（" + (file.length() / 1024) + " KB）");
                break; // ← 跳出 while
            }

        } catch (IOException e) {
            // Removes the temporary file so a failed attempt leaves nothing behind before the
            // error is rethrown.
            part.delete();
            logger.severe("[LibraryLoader] ✗ 下载失败：" + url + " 原因：" + e.getMessage());
            throw new RuntimeException("下载依赖失败：" + fileName, e);
        }

        // 下载后校验
        if (verifyChecksum) {
            // After a fresh download, an unavailable checksum also counts as failure, because
            // FileNotFoundException is an IOException here too; the file is deleted and the task
            // fails.
            try {
                verifyFileChecksum(file, url);
            } catch (IOException ex) {
                // 校验失败，删除文件
                if (!file.delete()) {
                    logger.warning("[LibraryLoader] 删除校验失败文件失败：" + file.getAbsolutePath());
                }
                throw new RuntimeException("新下载的文件校验失败：" + fileName, ex);
            }
        }
        return file;
    }

    /**
     * 下载对应的哈希文件（优先 SHA-256，失败则尝试 SHA-1）并进行校验
     */
    private static void verifyFileChecksum(File file, String jarUrl) throws IOException {
        // The two arrays are parallel: index 0 pairs SHA-256 with ".sha256", index 1 pairs SHA-1
        // with ".sha1".
        String[] algorithms = { "SHA-256", "SHA-1" };
        String[] suffixes = { ".sha256", ".sha1" };
        String expected = null;
        String algo = null;
        for (int i = 0; i < algorithms.length; i++) {
            try {
                // Any IOException, such as a 404 for a missing .sha256 file, moves on to the next
                // algorithm; the first one fetched wins.
                expected = fetchChecksum(jarUrl + suffixes[i]);
                algo = algorithms[i];
                break;
            } catch (IOException ignored) {
            }
        }
        // Reached when neither checksum file could be read; callers treat this case differently
        // from a mismatch.
        if (expected == null) {
            throw new FileNotFoundException("无法从仓库获取任何校验文件：" + jarUrl);
        }
        // Both sides are lowercase hex (fetchChecksum lowercases, toHex emits lowercase), and
        // equalsIgnoreCase covers either case anyway.
        String actual = hashFile(file, algo);
        if (!expected.equalsIgnoreCase(actual)) {
            throw new IOException(algo + " 不匹配！期望：" + expected + "，实际：" + actual);
        }
    }

    /** 从远程 URL 读取单行哈希值（通常仓库会返回 "<哈希> <文件名>"） */
    private static String fetchChecksum(String url) throws IOException {
        HttpURLConnection con = null;
        try {
            con = openConnection(url);
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("获取校验文件失败，HTTP " + code);
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                String first = reader.readLine();
                if (first == null || first.trim().isEmpty()) {
                    throw new IOException("校验文件为空");
                }
                // Only the first whitespace-separated token is kept, so "hash  name.jar" and a
                // bare "hash" both yield "hash".
                return first.trim().split("\\s+")[0].toLowerCase();
            }
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    /**
     * 计算给定文件的摘要值（十六进制字符串）
     */
    private static String hashFile(File file, String alg) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(alg);
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("不支持的算法：" + alg, ex);
        }
        try (InputStream fis = new BufferedInputStream(new FileInputStream(file), 64 * 1024)) {
            byte[] buf = new byte[64 * 1024];
            int r;
            while ((r = fis.read(buf)) != -1) {
                md.update(buf, 0, r);
            }
        }
        // Streams the file in 64 KiB blocks, so large jars are hashed without loading them fully
        // into memory.
        return toHex(md.digest());
    }

    /** 计算字节数组的摘要值（十六进制字符串） */
    private static String digestBytes(byte[] data, String alg) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(alg);
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("不支持的算法：" + alg, ex);
        }
        md.update(data);
        return toHex(md.digest());
    }

    /** 将字节数组转换成小写的十六进制字符串 */
    private static String toHex(byte[] bytes) {
        // Each byte becomes exactly two lowercase characters, negative ones included (byte -1
        // formats as "ff"), so a SHA-256 digest gives 64 characters.
        StringBuilder sb = new StringBuilder(bytes.length << 1);
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * 统一配置 HTTP 连接（关闭自动跳转，设置超时与 UA）
     */
    private static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Redirects stay off so obtainLibrary can count them and resolve relative locations;
        // connecting may take 15 seconds and each read may wait 60 seconds before timing out.
        con.setInstanceFollowRedirects(false);
        con.setConnectTimeout(15_000);
        con.setReadTimeout(60_000);
        con.setRequestProperty("User-Agent", "YuPay-LibraryLoader/2.0");
        return con;
    }
}
