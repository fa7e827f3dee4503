package app.loader;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.net.URL;
import java.nio.file.Paths;

import org.draridex.yupay.bootstrap.YuPayCoreBridge;
import org.junit.jupiter.api.Test;

/**
 * The paths are relative to the working directory and expect the compiled main and test classes
 * under target.
 */
class IsolatedClassLoaderTest {

    @Test
    void sharedPrefixesComeFromTheParentAndEverythingElseFromItsOwnUrls() throws Exception {
        URL main = Paths.get("target/classes").toUri().toURL();
        URL tests = Paths.get("target/test-classes").toUri().toURL();
        ClassLoader parent = getClass().getClassLoader();
        try (IsolatedClassLoader loader = new IsolatedClassLoader(new URL[]{main, tests}, parent)) {
            // Parent-first: the bridge keeps one identity across loaders.
            assertSame(YuPayCoreBridge.class, loader.loadClass(YuPayCoreBridge.class.getName()));
            // The test expects java.lang classes to resolve to the parent's copy.
            assertSame(String.class, loader.loadClass("java.lang.String"));
            // Child-first: a class its own URLs hold is defined again by it.
            Class<?> own = loader.loadClass(LibraryLoader.class.getName());
            assertNotSame(LibraryLoader.class, own);
            assertSame(loader, own.getClassLoader());
            // A child-first name its URLs lack falls back to the parent.
            assertSame(Test.class, loader.loadClass(Test.class.getName()));
        }
    }
}
