package device

import android.os.Debug

/**
 * The native heap of the process.
 */
object NativeHeap {
    fun allocatedBytes(): Long = Debug.getNativeHeapAllocatedSize()
}
