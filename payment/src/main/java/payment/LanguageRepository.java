package payment;

import org.draridex.yupay.Yupay;

/**
 * Access to the per-player language table. The table is created by DatabaseManager; nothing reads
 * or writes it yet, so this holds no members.
 */
public class LanguageRepository {

    /**
     * Neither argument is stored, so constructing this has no effect.
     */
    public LanguageRepository(Yupay plugin, DatabaseManager database) {
    }
}
