/*
 * Holds a float rectangle as x, y, width and height, with right, bottom and area derived on read.
 * The properties have renamed JVM accessors so the explicit getX/setX-style functions can exist
 * beside them without clashing signatures. Both forms read and write the same fields.
 */
package rs.lib.mp.pixi

import kotlin.math.abs

class Rect2 {
    @get:JvmName("xValue") @set:JvmName("setXValue")
    var x = 0f
    @get:JvmName("yValue") @set:JvmName("setYValue")
    var y = 0f
    @get:JvmName("widthValue") @set:JvmName("setWidthValue")
    var width = 0f
    @get:JvmName("heightValue") @set:JvmName("setHeightValue")
    var height = 0f

    constructor() {}

    constructor(x: Float, y: Float, width: Float, height: Float) {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
    }

    val area: Float
        @JvmName("areaValue") get() {
            return this.width * this.height
        }

    val bottom: Float
        get() {
            return this.y + this.height
        }

    val right: Float
        get() {
            return this.x + this.width
        }

    fun getX(): Float = x

    fun setX(value: Float) {
        x = value
    }

    fun getY(): Float = y

    fun setY(value: Float) {
        y = value
    }

    fun getWidth(): Float = width

    fun setWidth(value: Float) {
        width = value
    }

    fun getHeight(): Float = height

    fun setHeight(value: Float) {
        height = value
    }

    fun getArea(): Float = area

    /**
     * All four edges are inclusive, e.g. (0, 0, 10, 10) contains (10, 10) but not (10.01, 5). A
     * negative width or height contains no point.
     */
    fun contains(x: Float, y: Float): Boolean {
        if (this.x <= x && this.y <= y) {
            if (x > this.x + this.width) return false
            if (y > this.y + this.height) return false
            return true
        }
        return false
    }

    fun copyFrom(rect: Rect2) {
        this.x = rect.x
        this.y = rect.y
        this.width = rect.width
        this.height = rect.height
    }

    /**
     * x, y and width fail only on a difference above 0.001, but height needs a difference strictly
     * below 0.001, so a height gap of exactly 0.001 fails.
     */
    fun almostEquals(rect: Rect2): Boolean {
        if (abs(x - rect.x) > 0.001) return false
        if (abs(y - rect.y) > 0.001) return false
        if (abs(width - rect.width) > 0.001) return false
        return abs(height - rect.height) < 0.001
    }

    fun setRect(x: Float, y: Float, width: Float, height: Float) {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
    }

    override fun toString(): String {
        return "x=" + this.x + ", y=" + this.y + ", width=" + this.width + ", height=" + this.height
    }
}
