/*
 * Builds a plain-text report of the current OpenGL ES renderer and matches the renderer name
 * against built-in tables of per-model figures. describe() reads the GL strings, picks a version-2
 * or version-3 feature list from the extension string, adds the maximum texture size, and appends
 * the matched figures. findSpec is the matching step: it tests the name for one of four marker
 * substrings, trims the name down to a model key, and looks that key up. All GL queries run on the
 * calling thread at the moment of the call, and nothing is cached between calls.
 */
package app.gpu

import android.opengl.GLES20.GL_EXTENSIONS
import android.opengl.GLES20.GL_MAX_TEXTURE_SIZE
import android.opengl.GLES20.GL_RENDERER
import android.opengl.GLES20.GL_SHADING_LANGUAGE_VERSION
import android.opengl.GLES20.GL_VENDOR
import android.opengl.GLES20.GL_VERSION
import android.opengl.GLES20.glGetIntegerv
import android.opengl.GLES20.glGetString

import device.DeviceInfo

import app.time.TimeUtils

/**
 * A Kotlin object holds no per-caller state, so each call to describe, gpuSpec or findSpec builds
 * its result again from the GL calls and fresh maps.
 */
object GpuInfo {
    /** The one instance, as the callers name it. */
    val shared: GpuInfo get() = this

    /**
     * A mutable holder filled only by findSpec; a fresh instance keeps "" and zeros until apply
     * sets the fields.
     */
    class GpuSpec {
        var gpuName: String = ""
        var year = 0
        var fillRate = 0f
        var gflops = 0f

    }

    /**
     * Appends lines to one StringBuilder inside with(), so each bare append and toString() refers
     * to that builder.
     */
    fun describe(): String {
        // The renderer is read once here and used both in the GPU line and in the final lookup.
        val renderer = glGetString(GL_RENDERER)

        return with(StringBuilder()) {
            append("============= App =============\n")
            append("Version: ${DeviceInfo.versionName}\n")
            append("System time: ${TimeUtils.format(TimeUtils.now())}\n")
            append("========= Render info =========\n")
            append("GPU: ${glGetString(GL_VENDOR)} $renderer\n")
            append("${glGetString(GL_VERSION)}\n")
            append("${glGetString(GL_SHADING_LANGUAGE_VERSION)}\n")

            // GL_VERSION is queried a second time for the version test; if it is null, the elvis
            // return ends the report after the header lines already appended.
            val versionString = glGetString(GL_VERSION)
                ?: return toString()

            // Only a version string containing "OpenGL ES 3." counts as 3, so anything else,
            // including an unrecognised format, takes the version-2 list.
            val version = if (versionString.contains("OpenGL ES 3.")) 3 else 2
            // If the extension string is null, the report ends here and skips the feature lines,
            // texture size and spec block.
            val extensions = glGetString(GL_EXTENSIONS)
                ?: return toString()

            // Each feature line is a plain substring test on the space-separated extension list,
            // so a name that appears inside a longer extension name also counts as present.
            if (version == 2) {
                // `or` is Kotlin's non-short-circuit boolean or, so both spellings are always
                // checked; either one gives "yes".
                append("3D textures: ${if (extensions.contains("texture3D") or
                                       extensions.contains("texture_3D")) "yes" else "no"}\n")
                append("F16 attribs: ${if (extensions.contains("OES_vertex_half_float")) "yes" else "no"}\n")
                append("F16 support: ${if (extensions.contains("OES_texture_half_float")) "yes" else "no"}\n")
                append("F32 textures: ${if (extensions.contains("OES_texture_float")) "yes" else "no"}\n")
                append("Instancing: ${if (extensions.contains("EXT_draw_instanced")) "yes" else "no"}\n")
                append("VAO: ${if (extensions.contains("OES_vertex_array_object")) "yes" else "no"}\n")
            }
            else {
                // The version-3 list prints only these three checks; the 3D-texture, F32,
                // instancing and VAO lines appear only for version 2.
                append("F16 attribs: ${ if (extensions.contains("OES_vertex_half_float")) "yes" else "no" }\n")
                append("Render to float: ${ if (extensions.contains("color_buffer_float")) "yes" else "no" }\n")
                append("Render to half float: ${ if (extensions.contains("color_buffer_half_float")) "yes" else "no" }\n")
            }

            // glGetIntegerv writes into a Java int array at the given offset, so a one-element
            // array receives the single value.
            val buffer = IntArray(1)
            glGetIntegerv(GL_MAX_TEXTURE_SIZE, buffer, 0)
            append("Max texture size: ${buffer[0]}\n")

            // The spec block is added only when the renderer string exists and findSpec knows the
            // model; otherwise the report ends after the texture size.
            if (renderer != null) {
                findSpec(renderer)?.let {
                    append("========= GPU info =========\n")
                    append("Year: ${it.year}\n")
                    append("GP/s: ${it.fillRate}\n")
                    append("GFLOPS: ${it.gflops}\n")
                }
            }
            toString()
        }
    }

    /**
     * A computed property: each read queries GL_RENDERER again and returns null when there is no
     * renderer string or no table match.
     */
    val gpuSpec: GpuSpec?
        get() {
            val renderer = glGetString(GL_RENDERER)
            return if (renderer != null) findSpec(renderer) else null
        }

    /**
     * The branches are tested in order, so a name containing more than one marker uses the first
     * matching branch. Each table maps a model key to [year, fill rate, GFLOPS], which are read
     * back by position at the end.
     */
    fun findSpec(gpuName: String): GpuSpec? {
        // Every branch that finds a marker assigns a new map here, so the tables are rebuilt on
        // every call.
        var specs: Map<String, List<Number>>? = null
        val result: List<Number>?
        if (gpuName.contains("Mali-") || gpuName.contains("Immortalis-")) {
            // replaceBefore returns the string unchanged when the delimiter is absent, so only
            // whichever prefix is present gets cut. For example, "Vendor <prefix>T760" becomes
            // "T760". Text after the first ')' is dropped, and a trailing " MP" is removed only
            // when it ends the string.
            var s = gpuName
                .replaceBefore("Mali-", "")
                .replaceBefore("Immortalis-", "")
                .removePrefix("Mali-")
                .removePrefix("Immortalis-")
                .replaceAfter(')', "")
                .removeSuffix(" MP")

            specs = mapOf(
                "55" to listOf(2005, 0.1f, 5.0f),
                "110" to listOf(2005, 0.1f, 5.0f),
                "200" to listOf(2007, 0.2f, 5.0f),
                "300" to listOf(2010, 0.5f, 5.0f),
                "400" to listOf(2008, 0.5f, 5.4f),
                "450" to listOf(2012, 2.6f, 11.9f),
                "470" to listOf(2015, 0.65f, 20.8f),
                "T604" to listOf(2010, 0.533f, 17.0f),
                "T658" to listOf(2011, 0.533f, 17.0f),
                "T622" to listOf(2013, 0.533f, 8.5f),
                "T624" to listOf(2012, 0.533f, 19.2f),
                "T628" to listOf(2012, 0.533f, 23.7f),
                "T678" to listOf(2012, 0.533f, 23.7f),
                "T720" to listOf(2013, 5.2f, 11.9f),
                "T760" to listOf(2013, 10.4f, 26.2f),
                "T820" to listOf(2015, 2.6f, 10.2f),
                "T830" to listOf(2015, 2.6f, 32.3f),
                "T860" to listOf(2015, 10.4f, 23.8f),
                "T880" to listOf(2016, 13.6f, 34.0f),
                "G31" to listOf(2018, 1.3f, 10.4f),
                "G51" to listOf(2016, 3.9f, 10.4f),
                "G71" to listOf(2016, 27.2f, 28.9f),
                "G52" to listOf(2018, 6.8f, 40.8f),
                "G72" to listOf(2017, 27.2f, 37.72f),
                "G76" to listOf(2018, 27.2f, 57.6f),
                "G57" to listOf(2019, 92.0f, 121.6f),
                "G77" to listOf(2019, 92.0f, 108.76f),
                "G68" to listOf(2020, 92.0f, 97.15f),
                "G78" to listOf(2020, 92.0f, 97.15f),
                "G310" to listOf(2021, 92.0f, 97.15f),
                "G510" to listOf(2021, 92.0f, 97.15f),
                "G610" to listOf(2021, 92.0f, 97.15f),
                "G710" to listOf(2021, 92.0f, 164.8f),
                "G615" to listOf(2022, 92.0f, 164.8f),
                "G715" to listOf(2022, 92.0f, 164.8f)
            )

            // A map lookup is an exact match, so any leftover text, such as a core count after the
            // key, gives null.
            result = specs[s]
        } else if (gpuName.contains("Adreno ")) {
            // This cuts everything before the marker and then the marker itself, drops an optional
            // "(TM) " prefix, then drops a trailing "L", so "<marker>(TM) 530" or "<marker>530L"
            // both yield "530".
            val s = gpuName
                .replaceBefore("Adreno ", "")
                .removePrefix("Adreno ")
                .removePrefix("(TM) ")
                .replaceAfter(')', "")
                .removeSuffix("L")

            specs = mapOf(
                "100" to listOf(2006, 0.133f, 1.2f),
                "110" to listOf(2006, 0.133f, 1.2f),
                "120" to listOf(2006, 0.133f, 1.2f),
                "130" to listOf(2006, 0.133f, 1.2f),
                "200" to listOf(2009, 0.245f, 3.92f),
                "203" to listOf(2012, 0.294f, 9.4f),
                "205" to listOf(2011, 0.266f, 8.51f),
                "220" to listOf(2011, 0.532f, 17.0f),
                "225" to listOf(2012, 0.8f, 25.6f),
                "304" to listOf(2014, 0.8f, 19.2f),
                "305" to listOf(2012, 0.8f, 21.6f),
                "306" to listOf(2013, 0.8f, 19.2f),
                "308" to listOf(2016, 1.0f, 24.0f),
                "320" to listOf(2012, 2.7f, 86.4f),
                "330" to listOf(2013, 4.624f, 147.9f),
                "405" to listOf(2015, 4.6f, 52.8f),
                "418" to listOf(2014, 4.6f, 153.6f),
                "420" to listOf(2013, 4.8f, 153.6f),
                "430" to listOf(2014, 6.6f, 332.8f),
                "504" to listOf(2018, 6.7f, 43.2f),
                "505" to listOf(2015, 6.7f, 43.2f),
                "506" to listOf(2017, 6.7f, 124.8f),
                "508" to listOf(2017, 6.7f, 166.4f),
                "509" to listOf(2017, 6.7f, 184.3f),
                "510" to listOf(2015, 6.7f, 153.6f),
                "512" to listOf(2017, 6.7f, 217.6f),
                "530" to listOf(2016, 8.1f, 334.3f),
                "540" to listOf(2016, 8.1f, 567.5f),
                "605" to listOf(2020, 8.1f, 273.0f),
                "608" to listOf(2019, 8.1f, 273.0f),
                "610" to listOf(2019, 8.1f, 273.0f),
                "612" to listOf(2019, 8.1f, 216.3f),
                "615" to listOf(2019, 8.1f, 358.4f),
                "616" to listOf(2019, 8.1f, 384.0f),
                "618" to listOf(2019, 8.1f, 422.4f),
                "619" to listOf(2019, 8.1f, 536.0f),
                "620" to listOf(2019, 8.1f, 576.0f),
                "630" to listOf(2019, 8.1f, 727.0f),
                "640" to listOf(2019, 9.4f, 1036.8f),
                "642" to listOf(2019, 9.4f, 906.6f),
                "643" to listOf(2019, 9.4f, 906.6f),
                "650" to listOf(2019, 14.0f, 1202.1f),
                "660" to listOf(2019, 14.0f, 1853.4f),
                "675" to listOf(2019, 14.0f, 1585.9f),
                "680" to listOf(2019, 14.0f, 1843.2f),
                "685" to listOf(2019, 14.0f, 1812.4f),
                "690" to listOf(2019, 14.0f, 2088.9f),
                "702" to listOf(2021, 22.0f, 2764.8f),
                "730" to listOf(2022, 22.0f, 2764.8f)
            )

            result = specs[s]
        } else if (gpuName.contains("PowerVR")) {
            // removePrefix only strips the marker when the name starts with it, and trim() then
            // removes the separating space.
            val step1 = gpuName.removePrefix("PowerVR").trim()
            // An optional second word is stripped the same way, so "<marker> <word> GE8320"
            // reduces to the key "GE8320".
            val step2 = step1.removePrefix("Rogue").trim()
            specs = mapOf(
                "SGX520" to listOf(2005, 0.1f, 0.8f),
                "SGX530" to listOf(2005, 0.2f, 1.6f),
                "SGX531" to listOf(2006, 0.2f, 1.6f),
                "SGX535" to listOf(2007, 0.4f, 1.6f),
                "SGX540" to listOf(2007, 0.4f, 3.2f),
                "SGX545" to listOf(2010, 0.4f, 3.2f),
                "GE8100" to listOf(2017, 0.65f, 10.4f),
                "GE8200" to listOf(2016, 1.3f, 10.4f),
                "GE8300" to listOf(2016, 2.6f, 20.8f),
                "GE8310" to listOf(2016, 2.6f, 20.8f),
                "GE8430" to listOf(2017, 5.2f, 83.2f),
                "GE8320" to listOf(2017, 2.6f, 41.6f),
                "GE8325" to listOf(2017, 2.6f, 41.6f),
                "GE8340" to listOf(2017, 2.6f, 83.2f),
                "GE9000" to listOf(2017, 0.65f, 10.4f),
                "GE9100" to listOf(2017, 1.3f, 10.4f),
                "GE9115" to listOf(2018, 1.3f, 20.8f),
                "GE9210" to listOf(2017, 2.6f, 20.8f),
                "GE9215" to listOf(2018, 2.6f, 20.8f),
                "GE9420" to listOf(2017, 2.6f, 20.8f),
                "GM9220" to listOf(2017, 2.6f, 41.6f),
                "GM9240" to listOf(2017, 2.6f, 83.2f)
            )
            result = specs[step2]
        } else if (gpuName.contains("NVIDIA Tegra")) {
            // Everything up to and including the marker word is cut, leaving the text that
            // follows, such as " K1 (...)".
            val step1 = gpuName.replaceBefore("Tegra", "").removePrefix("Tegra")
            // Text after the first "(" is removed before the trim, and the result must equal a
            // table key exactly for a match.
            val step2 = step1.replaceAfter("(", "").trim()
            specs = mapOf(
                "2" to listOf(2010, 1.6f, 4.8f),
                "3" to listOf(2011, 4.16f, 4.8f),
                "4" to listOf(2013, 2.688f, 97.0f),
                "K1" to listOf(2014, 3.8f, 365.0f),
                "X1" to listOf(2015, 16.0f, 512.0f),
                "X2" to listOf(2016, 23.4f, 750.0f),
                "Xavier" to listOf(2018, 22.0f, 845.0f),
                "Orin" to listOf(2022, 128.0f, 5320.0f)
            )
            result = specs[step2]
        } else {
            // 未知 GPU，返回 null
            result = null
        }

        // Unknown families and unknown keys both end here with null rather than an empty spec.
        if (result == null) {
            return null
        }

        // Year, fill rate and GFLOPS come from positions 0, 1 and 2. The Number type lets Int
        // years and Float figures share one list, and toInt() and toFloat() convert them back.
        val spec = GpuSpec().apply {
            this.gpuName = gpuName
            this.year = result[0].toInt()
            this.fillRate = result[1].toFloat()
            this.gflops = result[2].toFloat()
        }

        return spec
    }
}
