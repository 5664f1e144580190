/*
 * Queries the OpenGL ES context current on the calling thread and publishes the results in static
 * fields shared by the singleton and the static getters: major version, anisotropy limit, maximum
 * texture size, and half-float and vertex array object support. detect, or reset after a new
 * surface, must run before the getters mean anything; until then they return the field defaults.
 */
package rs.lib.mp.pixi;

import android.opengl.GLES20;

import app.render.gl.GlUtils;

import rs.core.MpLoggerKt;

public final class GlCapabilities {
    public static final GlCapabilities instance = new GlCapabilities();
    private static int glVersion = 2;
    /** The GLES major version found by detect (2 or 3), for the shader builders. */
    public static int version = 2;
    public static int maxAnisotropy = 1;
    public static int maxTextureSize;
    private static boolean supportsHalfFloat;
    private static boolean supportsVao;

    public final void detect() {
        float[] params = new float[1];
        int[] tmp = new int[1];

        GlUtils glUtils = GlUtils.INSTANCE;
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        // A null extension string stops detection with IllegalStateException before any field
        // changes.
        if (extensions == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        // Case-sensitive substring match: a version string containing "OpenGL ES 3." gives 3; null
        // or anything else gives 2.
        glVersion = (version != null ? kotlin.text.StringsKt.contains(version, "OpenGL ES 3.", false) : false) ? 3 : 2;
        GlCapabilities.version = glVersion;
        MpLoggerKt.p("glVersion=" + glVersion);
        int max;
        if (kotlin.text.StringsKt.contains(extensions, "filter_anisotropic", false)) {
            // GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT
            GLES20.glGetFloatv(34047, params, 0);
            // Capped at 8: a reported 16.0 becomes 8, 4.0 stays 4; without the extension the limit
            // is 0, not the field's initial 1.
            max  = Math.min((int)params[0], 8);
        } else {
            max = 0;
        }
        maxAnisotropy = max;
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, tmp, 0);
        maxTextureSize = tmp[0];
        // Version 3 implies both features; on version 2 they depend on extension substrings.
        supportsHalfFloat = (glVersion >= 3) || kotlin.text.StringsKt.contains(extensions, "color_buffer_half_float", false);
        supportsVao = (glVersion >= 3)
                || kotlin.text.StringsKt.contains(extensions, "OES_vertex_array_object", false)
                || kotlin.text.StringsKt.contains(extensions, "ARB_vertex_array_object", false)
                || kotlin.text.StringsKt.contains(extensions, "APPLE_vertex_array_object", false);
    }

    private GlCapabilities() {
    }

    /** Detects again for the context just made current (a new surface). */
    public static void reset() {
        instance.detect();
    }

    public static boolean isGles3Supported() {
        return glVersion >= 3;
    }

    public final int getGlVersion() {
        return glVersion;
    }

    public final int getMaxAnisotropy() {
        return maxAnisotropy;
    }

    public final int getMaxTextureSize() {
        return maxTextureSize;
    }

    public final boolean getHalfFloatSupported() {
        return supportsHalfFloat;
    }

    public final boolean getVaoSupported() {
        return supportsVao;
    }
}
