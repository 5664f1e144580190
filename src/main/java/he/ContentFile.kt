package he

/** What a content Uri holds, as its provider names it: its MIME type and display name. */
class ContentFile(val mimeType: String?, val name: String?) {
    /** A landscape file: the .yla name, or the zip type landscapes are packed in. */
    fun isLandscape(): Boolean {
        return name?.endsWith(".yla") == true || mimeType == "application/zip"
    }

    fun isImage(): Boolean {
        return mimeType?.startsWith("image/") == true
    }
}
