/*
 * Log tag made from the author landscape tag, giving "AuthorLandscape.LandscapeFileRepository".
 */
package yo.lib.mp.model.landscape;

public final class LandscapeFileRepositoryKt {
    private static final String LOG_TAG = AuthorLandscapeConstants.LOG_TAG + ".LandscapeFileRepository";
}
