package resource

/**
 * A resource found by its path: an asset ("assets://...") or a file path.
 */
class PathResourceLocator(private val path: String) : ResourceLocator {
    fun getPath(): String = path

    override fun toString(): String = path
}
