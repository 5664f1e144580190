/*
 * Reserved landscape ids, each starting with "#", which sets them apart from the folder paths and
 * URIs that the acquire-id tasks produce.
 */
package yo.lib.mp.model.landscape;

public final class LandscapeConstant {
    public static final LandscapeConstant INSTANCE = new LandscapeConstant();
    public static final String ID_TEMP = "#temp";
    public static final String ID_LANDSCAPE_GLOBAL = "#global";
    public static final String ID_LANDSCAPE_RANDOM = "#random";

    private LandscapeConstant() {
    }
}
