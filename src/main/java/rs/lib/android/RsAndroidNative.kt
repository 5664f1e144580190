/*
 * Singleton NativeBridge that loads the "rslibMp" native library and hands out the image, physics
 * and Spine API objects, alongside JNI entry points for flag simulation, GL buffer uploads,
 * texture-load notification and a handle consistency check. loadNativeLibrary has to succeed
 * before any external function here is called, since JNI methods resolve only against a loaded
 * library.
 */
package rs.lib.android

import android.content.Context
import app.natives.NativeBridge
import nativeloader.NativeLoader
import rs.core.severe

object RsAndroidNative : NativeBridge {
    val instance: RsAndroidNative
        get() = this

    fun loadNativeLibrary(context: Context): Boolean {
        try {
            System.loadLibrary("rslibMp")
        } catch (e: UnsatisfiedLinkError) {
            // When the system loader can't find the library, NativeLoader gets a second attempt,
            // and its failure callback reports the original link error.
            NativeLoader.loadLibrary(context, "rslibMp", LibLoadFailureListener("rslibMp", e))
        }
        return true
    }

    override fun getImageApi(): RsAndroidNativeImage {
        return imageApi
    }

    override fun getPhysicsApi(): RsAndroidNativePhysics {
        return physicsApi
    }

    override fun getSpineApi(): RsAndroidNativeSpine {
        return spineApi
    }

    override external fun flagSimulate(
        dt: Float,
        gravity: Float,
        posX: FloatArray,
        posY: FloatArray,
        velX: FloatArray,
        velY: FloatArray,
        mass: FloatArray,
        radius: FloatArray,
        flags: IntArray
    )

    override external fun flagUpdateVertices(
        dt: Float,
        gravity: Float,
        xs: FloatArray,
        ys: FloatArray,
        indices: ShortArray
    )

    external fun glBufferDataF(
        target: Int,
        size: Long,
        data: FloatArray,
        usage: Int
    )

    external fun glBufferDataS(
        target: Int,
        size: Long,
        data: ShortArray,
        usage: Int
    )

    external fun onTextureLoad(textureId: Int, width: Int, height: Int, format: Int)

    override external fun checkConsistency(handle: Long): Boolean

    private val imageApi = RsAndroidNativeImage
    private val spineApi = RsAndroidNativeSpine
    private val physicsApi = RsAndroidNativePhysics

    class LibLoadFailureListener(private val libName: String, private val error: UnsatisfiedLinkError): NativeLoader.LoadCallback {
        override fun onSuccess() {

        }

        override fun onFailure(t: Throwable) {
            // Logs the library name with the message of the UnsatisfiedLinkError from the first
            // load attempt, not the Throwable passed in.
            severe(libName + ": " + error.message)
        }
    }
}
