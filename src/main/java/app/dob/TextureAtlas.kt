/*
 * Abstract atlas over a native object, exposing sub-texture regions by index.
 */
package app.dob

abstract class TextureAtlas(nativeObject: Any): NativeWrapper(nativeObject) {
    abstract fun getRegion(index: Int): SubTexture
    abstract val regionCount: Int
}
