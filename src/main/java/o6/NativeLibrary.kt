package o6

import app.natives.NativeBridge
import app.natives.NativePhysicsApi
import rs.lib.android.RsAndroidNative

/**
 * The native code the landscapes reach through one bridge: the physics of the open landscape's
 * world.
 */
class NativeLibrary(private val bridge: NativeBridge) {
    val physics: NativePhysicsApi
        get() = bridge.physicsApi

    companion object {
        @JvmStatic
        val instance: NativeLibrary by lazy { NativeLibrary(RsAndroidNative) }
    }
}
