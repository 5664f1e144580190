/*
 * Holds a landscape id and a comment as mutable strings, both empty until their setters are
 * called.
 */
package app.debug

internal class LandscapeParams {
    private var landscapeId: String = ""
    private var comment: String = ""

    fun getLandscapeId(): String {
        return landscapeId
    }

    fun setLandscapeId(landscapeId: String) {
        this.landscapeId = landscapeId
    }

    fun getComment(): String {
        return comment
    }

    fun setComment(comment: String) {
        this.comment = comment
    }
}
