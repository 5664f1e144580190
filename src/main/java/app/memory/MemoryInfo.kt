package app.memory

import android.os.Debug

/**
 * The debug menu's memory report: the Java heap and the native heap of this process, in KB.
 */
object MemoryInfo {
    fun getReport(): String {
        val runtime = Runtime.getRuntime()
        val total = runtime.totalMemory() / 1024
        val used = total - runtime.freeMemory() / 1024
        return "java heap: used=${used}KB, total=${total}KB, max=${runtime.maxMemory() / 1024}KB; " +
            "native heap: allocated=${Debug.getNativeHeapAllocatedSize() / 1024}KB, " +
            "size=${Debug.getNativeHeapSize() / 1024}KB"
    }
}
