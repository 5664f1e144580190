/*
 * Exposes SkyModel's whiteAlpha to the tween Property system, reading it with getWhiteAlpha and
 * writing any Number as a Float with setWhiteAlpha.
 */
package sky

import app.tween.PropertyReference

class WhiteAlphaProperty : PropertyReference<Any?, Any?>("whiteAlpha") {
    override fun get(`receiver`: Any?): Any? {
        return readWhiteAlpha(`receiver` as SkyModel)
    }

    override fun set(`receiver`: Any?, value: Any?) {
        writeWhiteAlpha(`receiver` as SkyModel, (value as Number).toFloat())
    }

    fun readWhiteAlpha(ob: SkyModel): Float {
        return ob.getWhiteAlpha()
    }

    fun writeWhiteAlpha(ob: SkyModel, v: Float) {
        ob.setWhiteAlpha(v)
    }
}
