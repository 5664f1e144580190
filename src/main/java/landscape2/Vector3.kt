package landscape2

class Vector3 {
    @JvmField
    var x = Float.NaN

    @JvmField
    var y = Float.NaN

    @JvmField
    var z = Float.NaN

    /**
     * Is not used. Is set to NaN
     */
    private var w = Float.NaN

    companion object {
        fun create(x: Float, y: Float, z: Float): Vector3 {
            val v = Vector3()
            v.x = x
            v.y = y
            v.z = z
            return v
        }

        /**
         * y stays NaN, marking it as unset.
         */
        fun createXZ(x: Float, z: Float): Vector3 {
            val v = Vector3()
            v.x = x
            v.z = z
            return v
        }
    }
}
