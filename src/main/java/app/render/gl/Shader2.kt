/*
 * Loads a shader asset whose vertex and fragment stages are split by a "[FS]" marker, expands
 * #include directives, then builds and links a GLES program. applyMacros is the build entry point:
 * it prefixes both sources with version, compatibility and macro defines, then calls recompile,
 * which releases any previous program first. The renderer's glFrameCount field holds the id of the
 * program last put in use, so bind can skip redundant glUseProgram calls; recompile and release
 * reset it to 0. Uniform setters act on whichever program GL has in use, so bind must come first.
 */
package app.render.gl

import android.opengl.GLES20
import app.gpu.GpuInfo
import debug.DebugFlags
import app.analytics.Logger
import rs.core.file.FileLoader
import rs.core.severe
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.PixiRenderer

class Shader2(val renderer: PixiRenderer, val filePath: String, macros: Set<String>) {
    var macros = macros
        private set

    private var programId = 0

    /**
     * Vertex attributes are bound to locations 0..7 under the names attrib0..attrib7.
     */
    private val maxAttribs = 8
    /**
     * Sampler uniforms tex0..tex7 are set to texture units 0..7.
     */
    private val maxTextures = 8
    /**
     * Set true only after a successful link in which both stages compiled.
     */
    private var linked = false

    /**
     * Both sources stay empty when the file is missing or has no "[FS]" marker, and no program is
     * built in that case.
     */
    private var fragmentSource: String = ""
    private var vertexSource: String = ""
    /**
     * Holds the info log of the last failed stage compile.
     */
    private var errorLog: String? = null

    // Locations of uMVMatrix, uColor and uData, in that order
    private val uniformLocations = IntArray(3)

    val isLinked: Boolean get() = linked

    init {
        var source = FileLoader.read("assets://$filePath")
        if (source != null) {
            // Splits at the first "[FS]" only; text before it is the vertex stage, text after it
            // the fragment stage.
            val shaders = Regex("""\[FS]""").split(source, 2)
            if (shaders.size == 2) {
                // Includes are resolved against the directory of this top-level file, even for
                // nested includes.
                val dir = filePath.substringBeforeLast('/')
                vertexSource = preprocess(shaders[0], dir)
                fragmentSource = preprocess(shaders[1], dir)
                applyMacros(macros)
            }
        } else {
            severe("Can't find shader file: $filePath")
            Logger.putString("fileName", filePath)
            Logger.recordException(IllegalStateException("Can't find shader file"))
        }
    }

    /**
     * Replaces the first "#include <name>" with the named file's text and rescans from the start,
     * so included files can include others; on a missing file it logs and returns the text with
     * that directive still in place.
     */
    private fun preprocess(source: String, dir: String): String {
        var source = source
        var filename = ""
        do {
            val i = source.indexOf("#include")
            if (i == -1) {
                return source
            }
            val s = source.indexOf('<', i) + 1
            val e = source.indexOf('>', s)
            filename = resolveIncludePath(dir, source.substring(s, e))
            val included = FileLoader.read("assets://$filename")
            if (included != null) {
                source = source.replaceRange(i, e + 1, included)
            } else break
        } while (true)
        // Reached only through the break when an included file can't be read.
        severe("Preprocessor: Can't find shader file: $filename")
        Logger.putString("fileName", filename)
        Logger.recordException(IllegalStateException("Preprocessor: Can't find shader file"))
        return source
    }

    // Joins the include path to the base directory, stepping one directory up for each leading "../"
    private fun resolveIncludePath(basePath: String, incPath: String): String {
        var dir = basePath.trimEnd('/')
        var rel = incPath.trimStart('/')

        // Example: dir "shaders/sky" with "../common/n.glsl" drops one segment, giving
        // "shaders/common/n.glsl"; when dir has no slash left it becomes empty and the result
        // starts with "/".
        while (rel.substring(0, 3) == "../") {
            rel = rel.substring(3)
            val slash = dir.lastIndexOf('/')
            dir = if (slash == -1) "" else dir.substring(0, slash)
        }
        return "$dir/$rel"
    }

    private fun getUniformLocation2(name: String): Int {
        val loc = GLES20.glGetUniformLocation(programId, name)
        // Returns -1 for an unknown name, and GL ignores uniform calls at location -1, so this is
        // only reported when debug flags are on.
        if (DebugFlags.enableAll && loc < 0) {
            severe("getUniformLocation(): Uniform \"$name\" isn't valid for \"$filePath\"")
        }
        return loc
    }

    private fun compileShader(type: Int, source: String): Boolean {
        var result = true
        val status = IntArray(1)

        // The shader is attached even on failure, then deleted; GL keeps an attached shader alive
        // until its program is deleted.
        val sid = GLES20.glCreateShader(type)
        GLES20.glShaderSource(sid, source)
        GLES20.glCompileShader(sid)
        GLES20.glGetShaderiv(sid, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            errorLog = GLES20.glGetShaderInfoLog(sid)

            severe((if (type == GLES20.GL_VERTEX_SHADER) "Vertex" else "Fragment") + " shader \"$filePath\" compilation failed:")
            severe(errorLog!!)

            Logger.setBoolKey("isGlContextBound", renderer.isReady)
            Logger.putString("fileName", filePath)
            Logger.putString("macros", joinMacros())
            Logger.putString("errorLog", errorLog!!)
            Logger.recordException(IllegalStateException("Shader compilation failed"))
            result = false
        }
        GLES20.glAttachShader(programId, sid)
        GLES20.glDeleteShader(sid)
        return result
    }

    private fun recompile(vss: String, fss: String) {

        // Without a bound GL context the old program is kept and nothing is rebuilt.
        if (!renderer.isReady) {
            severe("Shader.recompile() - gl context not bound")
            return
        }
        if (DebugFlags.enableAll) {
            GlUtils.checkError("before Shader.recompile()")
        }

        release()
        programId = GLES20.glCreateProgram()

        // A failed vertex compile doesn't stop the fragment compile, so errors from both stages
        // get logged.
        var failed = !compileShader(GLES20.GL_VERTEX_SHADER, vss)

        // Attribute bindings take effect at the next link, so they must come before glLinkProgram.
        for (i in 0..maxAttribs - 1) {
            GLES20.glBindAttribLocation(programId, i, "attrib" + i)
        }
        if (!compileShader(GLES20.GL_FRAGMENT_SHADER, fss)) {
            failed = true
        }
        val linkStatus = IntArray(1)

        GLES20.glLinkProgram(programId)
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] != GLES20.GL_TRUE) {
            // Link errors are reported only when both stages compiled, since compile failures were
            // already logged.
            if (!failed) {
                val errorLog = GLES20.glGetProgramInfoLog(programId)
                severe("Shader $filePath linkage failed:")
                severe(errorLog)

                Logger.putString("fileName", filePath)
                Logger.putString("macros", joinMacros())
                Logger.recordException(IllegalStateException(errorLog!!))
            }
            // On link failure the program is deleted and linked stays false from the earlier
            // release.
            GLES20.glDeleteProgram(programId)
            programId = 0
            return
        }

        // The program must be in use for the glUniform1i sampler assignments below to apply to it.
        bind()

        for (i in 0..maxTextures - 1) {
            val loc = GLES20.glGetUniformLocation(programId, "tex$i")
            if (loc >= 0) {
                GLES20.glUniform1i(loc, i)
            }
        }

        // These cached slots 0, 1 and 2 are read by setMatrix4At and setVector4At.
        uniformLocations[0] = GLES20.glGetUniformLocation(programId, "uMVMatrix")
        uniformLocations[1] = GLES20.glGetUniformLocation(programId, "uColor")
        uniformLocations[2] = GLES20.glGetUniformLocation(programId, "uData")

        // Unbinding and zeroing the counter makes the next bind call glUseProgram for real.
        GLES20.glUseProgram(0)
        renderer.glFrameCount = 0

        linked = !failed
        if (DebugFlags.enableAll) {
            GlUtils.checkError("Shader.recompile()")
        }
    }

    /**
     * Skips the GL call when the counter already holds this program id, including when both are 0.
     */
    fun bind() {
        if (renderer.glFrameCount == programId) return
        GLES20.glUseProgram(programId)
        renderer.glFrameCount = programId
        if (DebugFlags.enableAll) {
            GlUtils.checkError("Shader.bind()")
        }
    }

    /**
     * Space-separated with a trailing space, e.g. {"A", "B"} gives "A B ".
     */
    fun joinMacros(): String {
        var strMacros = ""
        for (macro in macros) {
            strMacros += "$macro "
        }
        return strMacros
    }

    fun applyMacros(macros: Set<String>) {
        this.macros = macros

        // Reassigning the array slots leaves the stored sources unprefixed, so applyMacros can run
        // again without stacking defines.
        val all = arrayOf(vertexSource, fragmentSource)

        var macrosStr = ""
        for (macro in macros) {
            macrosStr += "#define $macro\n"
        }
        // Let the shader know year of the GPU it is running on
        val gpuSpec = GpuInfo.gpuSpec
        // GPU_YEAR is defined only when a GPU spec is known and its year is above 1950.
        if (gpuSpec != null && gpuSpec.year > 1950) {
            val gpuYear = gpuSpec.year
            macrosStr += "#define GPU_YEAR ${gpuYear}\n"
        }

        all[0] = macrosStr + all[0]
        all[1] = macrosStr + all[1]
        // For GLSL ES 3.00 the legacy attribute, varying and gl_FragColor names are mapped by
        // defines; for 1.00 texture and textureLod map to texture2D; #version is prepended last
        // because it must be the first line.
        if (GlCapabilities.version == 3) {
            all[0] = "#define attribute in\n#define varying out\n" + all[0]
            all[1] = "#define varying in\n#define gl_FragColor fragData_0\n" + all[1]
            all[0] = "#version 300 es\n" + all[0]
            all[1] = "#version 300 es\n" + all[1]
        } else {
            all[1] = "#define texture texture2D\n#define textureLod texture2D\n" + all[1]
            all[0] = "#version 100\n" + all[0]
            all[1] = "#version 100\n" + all[1]
        }
        recompile(all[0], all[1])
    }

    fun release() {
        // The GL delete needs a bound context; the id and bind counter are cleared either way.
        if (programId != 0 && renderer.isReady) {
            GLES20.glDeleteProgram(programId)
        }
        programId = 0
        renderer.glFrameCount = 0

        linked = false
    }

    // Uniform setters

    fun setFloat(name: String, value: Float) {
        // Named setters query the location on every call.
        GLES20.glUniform1f(getUniformLocation2(name), value)
    }

    fun setInt(name: String, value: Int) {
        GLES20.glUniform1i(getUniformLocation2(name), value)
    }

    fun setMatrix2(name: String, value: FloatArray, transpose: Int) {
        GLES20.glUniformMatrix2fv(getUniformLocation2(name), transpose, false, value, 0)
    }

    fun setMatrix4At(idx: Int, value: FloatArray, transpose: Int) {
        // Matrices are passed with GL's transpose flag false, so value must be column-major; idx 0
        // is uMVMatrix.
        GLES20.glUniformMatrix4fv(uniformLocations[idx], transpose, false, value, 0)
    }

    fun setMatrix4(name: String, value: FloatArray, transpose: Int) {
        GLES20.glUniformMatrix4fv(getUniformLocation2(name), transpose, false, value, 0)
    }

    fun setVector2Array(name: String, value: FloatArray, count: Int) {
        // count is the number of vec2 elements, so value needs at least 2 * count floats.
        GLES20.glUniform2fv(getUniformLocation2(name), count, value, 0)
    }

    fun setVector3Array(name: String, value: FloatArray, count: Int) {
        GLES20.glUniform3fv(getUniformLocation2(name), count, value, 0)
    }

    fun setVector4At(idx: Int, value: FloatArray, count: Int) {
        // idx 1 is uColor and idx 2 is uData, as cached by recompile.
        val loc = uniformLocations[idx]
        GLES20.glUniform4fv(loc, count, value, 0)
    }

    fun setVector4Array(name: String, value: FloatArray, count: Int) {
        GLES20.glUniform4fv(getUniformLocation2(name), count, value, 0)
    }

    companion object {
    }
}
