/*
 * Caches Shader2 instances with a reference count, keyed by file path and macro set. obtain bumps
 * the count of a matching entry or builds a new shader with count 1, and all the loading aliases
 * route to it. release lowers the count, and when the last reference goes it releases the GL
 * program, at once or after the current frame when destroy is true, then removes the entry.
 */
package app.render.gl

import rs.lib.mp.pixi.PixiRenderer

class ShaderCache {
    private val entries = mutableListOf<Pair<Shader2, Int>>()

    /**
     * dispose releases every GL program regardless of counts, while clear only forgets the
     * entries.
     */
    fun dispose() {
        entries.forEach { it.first.release() }
        clear()
    }

    fun clear() {
        entries.clear()
    }

    fun obtain(renderer: PixiRenderer, filePath: String, macros: Set<String> = emptySet()): Shader2 {
        for (i in 0..entries.size - 1) {
            // Matches by path and macro set equality, not by instance, so macro order doesn't
            // matter.
            if (entries[i].first.filePath == filePath && entries[i].first.macros == macros) {
                // Pairs are immutable, so the entry is replaced with the incremented count.
                entries[i] = entries[i].first to entries[i].second + 1
                return entries[i].first
            }
        }
        val shader = Shader2(renderer, filePath, macros)
        entries.add(shader to 1)
        return shader
    }

    fun loadShader(renderer: PixiRenderer, filePath: String, macros: Set<String> = emptySet()): Shader2 = obtain(renderer, filePath, macros)

    fun acquireShader(renderer: PixiRenderer, filePath: String, macros: Set<String> = emptySet()): Shader2 = obtain(renderer, filePath, macros)

    fun getShader(renderer: PixiRenderer, filePath: String, macros: Set<String> = emptySet()): Shader2 = obtain(renderer, filePath, macros)

    fun load(renderer: PixiRenderer, filePath: String, macros: Set<String> = emptySet()): Shader2 = obtain(renderer, filePath, macros)

    fun releaseShader(shader: Shader2?, destroy: Boolean = false): Boolean = release(shader, destroy)

    fun release(shader: Shader2?, destroy: Boolean = false): Boolean {
        if (shader == null) return false
        for (i in 0..entries.size - 1) {
            val pair = entries[i]
            // Any shader with the same path and macros counts against this entry.
            if (pair.first.filePath == shader.filePath && pair.first.macros == shader.macros) {
                if (pair.second == 1) {
                    if (destroy) {
                        // Deferred to after the frame so the program stays alive while the current
                        // frame may still use it.
                        pair.first.renderer.queuePostFrame {
                            destroyShader(pair)
                        }
                    } else {
                        pair.first.release()
                    }
                    entries.removeAt(i)
                    return true
                }
                // Returns false when references remain, just as when no entry matches.
                entries[i] = pair.first to pair.second - 1
            }
        }
        return false
    }

    private fun destroyShader(pair: Pair<Shader2, Int>) {
        pair.first.release()
    }

}
