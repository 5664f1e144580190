/*
 * Singleton holding the base log tag that other landscape classes extend with their own suffix.
 */
package yo.lib.mp.model.landscape;

public final class AuthorLandscapeConstants {
    public static final AuthorLandscapeConstants INSTANCE = new AuthorLandscapeConstants();

    public static final String LOG_TAG = "AuthorLandscape";

    private AuthorLandscapeConstants() {
    }
}
