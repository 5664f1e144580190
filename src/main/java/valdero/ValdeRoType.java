package valdero;

/**
 * The screens of the photo landscape editor. The id names a screen in the editor's arguments
 * (EXTRA_SCREEN) and finds it again (ValdeRoFinder.findById).
 */
public enum ValdeRoType {
    ROTATE("rotate"),
    SKY_EDITOR("skyEditor"),
    HORIZON_LEVEL("horizonLevel"),
    CROP("crop"),
    OUTLINE("outline"),
    PROPERTIES("properties");

    private final String id;

    ValdeRoType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String screenName() {
        return id;
    }
}
