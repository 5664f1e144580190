/*
 * Base class holding the native object a wrapper type adapts.
 */
package app.dob

abstract class NativeWrapper(val nativeObject: Any)
