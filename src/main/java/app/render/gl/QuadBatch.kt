/*
 * Collects rectangles as four-vertex quads in one Mesh whose vertices hold a 2-float position and
 * 2-float texture coordinate, and draws them when flush is called.
 */
package app.render.gl

import rs.lib.mp.pixi.Rect2

class QuadBatch {
    private val stride = 4
    private val buffer = Mesh()

    init {
        buffer.attributes.add(2 to GlUtils.floatType)
        buffer.attributes.add(2 to GlUtils.floatType)
    }


    fun flush() {
        buffer.draw()
    }

    fun addRect(x: Float, y: Float, width: Float, height: Float) {
        // Maps the full 0..1 texture range onto the rectangle.
        return addQuad(Rect2(x, y, width, height), Rect2(0f, 0f, 1f, 1f))
    }

    fun addQuad(transform: Rect2, tex_transform: Rect2) {
        // Vertices go top-left, top-right, bottom-left, bottom-right, each as x, y, u, v.
        val vertices = floatArrayOf(
            transform.x, transform.y, tex_transform.x, tex_transform.y,
            transform.right, transform.y, tex_transform.right, tex_transform.y,
            transform.x, transform.bottom, tex_transform.x, tex_transform.bottom,
            transform.right, transform.bottom, tex_transform.right, tex_transform.bottom,
        )
        buffer.addVertices(vertices, stride)
    }
}
