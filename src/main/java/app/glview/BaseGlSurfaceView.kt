/*
 * Abstract GLSurfaceView base that takes a Context and adds no members.
 */
package app.glview

import android.content.Context
import android.opengl.GLSurfaceView

abstract class BaseGlSurfaceView(context: Context) : GLSurfaceView(context) {
}
