package app.dob

/**
 * One named region of a texture atlas, its fields as the atlas file holds them (text).
 */
interface SubTexture {
    fun name(): String
    val x: String?
    val y: String?
    val width: String?
    val height: String?
    val rotated: String?
    val trimmed: String?
}
