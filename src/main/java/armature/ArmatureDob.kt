package armature

import app.dob.NativeWrapper

/**
 * An armature read from its file, kept as the native value it wraps.
 */
abstract class ArmatureDob(nativeObject: Any) : NativeWrapper(nativeObject)
