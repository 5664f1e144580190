/*
 * A Glyph whose bitmap is always given; otherwise the same as Glyph.
 */
package app.text2

import android.graphics.Bitmap
import app.text.Glyph

class AndroidGlyph(bitmap: Bitmap) : Glyph(bitmap)
