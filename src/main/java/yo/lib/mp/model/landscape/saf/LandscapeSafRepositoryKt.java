/*
 * Log tag made from the author landscape tag, giving "AuthorLandscape.LandscapeSafRepository".
 */
package yo.lib.mp.model.landscape.saf;

import yo.lib.mp.model.landscape.AuthorLandscapeConstants;

public final class LandscapeSafRepositoryKt {
    private static final String LOG_TAG = AuthorLandscapeConstants.LOG_TAG + ".LandscapeSafRepository";
}
