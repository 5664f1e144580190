/*
 * Lays out a text field for right-to-left display: findLineBreak finds the lines, each character
 * or Arabic-script word becomes one sprite, and each line's sprites are grouped into direction
 * runs whose order is then reversed. It writes straight into the field's own sprite list,
 * container, line lists and line range, taken at construction, and ends by setting the field's
 * width, height and dirty flag. Between placement and reordering, each sprite's scaleX holds its
 * glyph advance.
 */
package app.text2

import app.chars.CharTypeUtils
import util.MathUtil
import app.text.FontMetrics
import app.text.Glyph
import app.text.TextField
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureDisplayObject

class TextLayout(textField: TextField) {

    private val textField: TextField

    private val runs = ArrayList<Int>()// packed runs: (run type shl 16) or run length
    private val container: DisplayObjectContainer
    private val sprites: ArrayList<TextureDisplayObject>
    /**
     * Per line, the index of its first sprite; layout appends one closing entry equal to the
     * sprite total.
     */
    private val lineStarts: ArrayList<Int>
    private val lineWidths: ArrayList<Float>
    /**
     * Snapshot of the field's text taken by layout before findLineBreak reads it.
     */
    private lateinit var text: String
    /**
     * Written by findLineBreak: start inclusive, end exclusive indices into text.
     */
    private val lineRange: TextField.LineRange


    init {
        this.textField = textField
        container = textField.glyphContainer
        sprites = textField.glyphs
        lineStarts = textField.lineBreaks
        lineWidths = textField.lineWidths
        lineRange = textField.lineRange
    }

    /**
     * Ranges are half-open; Hebrew is included, so Hebrew letters also become whole-word glyphs.
     */
    private fun isArabicCodePoint(codePoint: Int): Boolean {
        if (0x0590 <= codePoint && codePoint < 0x0600) {
            return true // Hebrew
        }
        if (0x0600 <= codePoint && codePoint < 0x0700) {
            return true
        }
        if (0x0750 <= codePoint && codePoint < 0x0780) {
            return true // Arabic Extended A
        }
        if (0x08A0 <= codePoint && codePoint < 0x0900) {
            return true // Arabic Extended B
        }
        if (0xFB50 <= codePoint && codePoint < 0xFE00) {
            return true // Arabic Pres. Forms-A
        }
        if (0xFE70 <= codePoint && codePoint < 0xFF00) {
            return true // Arabic Pres. Forms-B
        }
        if (0x10A80 <= codePoint && codePoint < 0x10AA0) { // Old North Arabian
            return true
        }
        if (0x10A60 <= codePoint && codePoint < 0x10A80) { // Old South Arabian
            return true
        }
        if (0x1EE00 <= codePoint && codePoint < 0x1EF00) { // Arabic Mathematical Symbols
            return true
        }
        return 0xfb50 <= codePoint && codePoint < 0xfe00 // Arabic Pres. Forms-A
    }

    /**
     * Skips leading spaces and newlines, returns false if nothing else remains, then writes the
     * next line into range. A newline ends the line with trailing whitespace trimmed. Once the
     * summed advance exceeds maxWidth, the line ends at the last space before the overflowing
     * glyph. With a NaN maxWidth, only newlines break lines.
     */
    private fun findLineBreak(start: Int, end: Int, metrics: FontMetrics, range: TextField.LineRange): Boolean {
        var lineStart = end
        var ch: Char
        for (i in start until end) {
            ch = text[i]
            if (ch != ' ' && ch != '\n') {
                lineStart = i
                break
            }
        }
        if (lineStart >= end) {
            return false
        }
        val maxWidth = textField.maxWidth

        var lineWidth = 0f
        var i = lineStart
        while (i < end) {
            ch = text[i]
            if ('\n' == ch) {
                if (lineStart <= i) {
                    var j = i
                    // Walks back over CR, spaces and newlines: from 0 in "ab \ncd" the range is
                    // 0..2. If only CR precedes the newline, the loop stops and the newline is
                    // measured like a glyph.
                    while (true) {
                        ch = text[j]
                        if (ch == '\r' || ch == ' ' || ch == '\n') {
                            if (j == lineStart) {
                                break
                            }
                            j--
                        } else {
                            range.start = lineStart
                            range.end = j + 1
                            return true
                        }
                    }
                }
            }
            // An Arabic-script letter starts a word spanning all following Arabic-script code
            // points; one cached glyph measures it and i jumps to its last character.
            var glyph: Glyph?
            if (isArabicCodePoint(ch.code) && Character.isLetter(ch.code)) {
                glyph = null
                var j = i + 1
                while (j < end) {
                    val next = text[j]
                    if (isArabicCodePoint(next.code)) {
                        j++
                        continue
                    }
                    val word = text.substring(i, j)
                    // Only an AndroidFont built in a right-to-left locale has a cache; otherwise
                    // this throws.
                    val glyphCache = (metrics as AndroidFont).glyphCache
                    if (glyphCache == null) {
                        throw IllegalStateException("Required value was null.".toString())
                    }
                    glyph = glyphCache.getGlyph(word)
                    break
                }
                // the word runs to the end of the range
                if (j == end) {
                    // This leaves without measuring the final word, so it cannot trigger a width
                    // break.
                    break
                }
                i = j - 1
            } else glyph = metrics.getGlyph(ch)
            if (glyph != null) {
                lineWidth += glyph.advance
                if (!maxWidth.isNaN()) {
                    if (lineWidth > maxWidth) {
                        // Searches from the previous character down to lineStart+1 for a space.
                        // With every advance 10 and maxWidth 25, "aa bb" first overflows at the
                        // space and finds none before it; at the first b it ends at index 2,
                        // giving "aa". With no space the line keeps growing.
                        for (j in i - 1 downTo lineStart + 1) if (' ' == text[j]) {
                            range.start = lineStart
                            range.end = j
                            return true
                        }
                    }
                }
            }
            i++
        }
        range.start = lineStart
        range.end = end
        return true
    }

    fun layout() {
        text = textField.text
        // Rebuilds all sprites and line data; the field's font must be an AndroidFont with a glyph
        // cache, else the cast or the check throws.
        val metrics: FontMetrics = textField.fontManager.getFont(textField.style) as AndroidFont
        val glyphCache = (metrics as AndroidFont).glyphCache
        if (glyphCache == null) {
            throw IllegalStateException("Required value was null.".toString())
        }
        val textLength = text.length
        lineStarts.clear()
        lineWidths.clear()
        // Clearing sprites first makes spriteCount zero, so every glyph in this pass gets a new
        // sprite.
        sprites.clear()
        container.removeChildren()
        var sprite: TextureDisplayObject
        var spriteCount = sprites.size
        var index = 0
        var lineStart = 0
        val lineHeight = metrics.lineHeight
        var x = 0f
        var y = 0f
        var width = 0f
        // One iteration per line; the next search starts just past the previous range end.
        while (findLineBreak(lineStart, textLength, metrics, lineRange)) {
            lineStarts.add(index)
            runs.clear()
            val line = text.substring(lineRange.start, lineRange.end)
            if ("" != line) {

                // split line into monotone runs
                var i = lineRange.start
                var runLength = 0
                var type = 0
                var directionality = 0.toByte()
                var runType = 0
                var lastRunType = -1
                var prevRunLength = 0
                var prevPrevRunLength = 0
                var prevRunType = -1
                var ch:Char
                var lineWidth = 0f
                var glyph: Glyph
                while (i < lineRange.end) {
                    ch = text[i]
                    directionality = Character.getDirectionality(ch.code)
                    // Run type 0 covers strong right-to-left characters plus apostrophe and
                    // hyphen, type 1 covers everything else that is not whitespace, digits
                    // included, and type 2 covers whitespace.
                    runType = if (directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT &&
                      directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC &&
                      directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING &&
                      directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE &&
                      ch != '\'' && ch != '-') 1 else 0
                    if (CharTypeUtils.isWhitespace(ch)) {
                        runType = 2
                    }
                    // While lineWidth is still 0, as at the first character, the run adopts the
                    // current type.
                    if (lineWidth == 0f) {
                        type = runType
                    }
                    if (type != runType) {
                        // A finished type-1 run preceded by whitespace and another type-1 run
                        // absorbs both: for "ab cd" the entries 2 and 1 are removed and one run of
                        // 5 is pushed, keeping left-to-right words in order.
                        if (type == 1 && lastRunType == 2 && prevRunType == 1) {
                            // roll back
                            val lastIndex: Int = runs.size
                            runs.removeAt(lastIndex - 1)
                            runs.removeAt(lastIndex - 2)
                            runLength += prevPrevRunLength + prevRunLength
                            lastRunType = -1
                            prevPrevRunLength = -1
                        } else {
                            prevPrevRunLength = prevRunLength
                        }
                        runs.add((type shl 16) or runLength)
                        prevRunType = lastRunType
                        prevRunLength = runLength
                        lastRunType = type
                        runLength = 0
                        type = runType
                    }
                    // Run lengths count sprites, and a whole Arabic-script word is one sprite.
                    runLength++
                    if (isArabicCodePoint(ch.code) && Character.isLetter(ch.code)) {
                        // Arabic word
                        var j = i + 1
                        while (j < textLength) {
                            if (!isArabicCodePoint(text[j].code)) {
                                break
                            }
                            j++
                        }
                        val word = text.substring(i, j)
                        glyph = glyphCache.getGlyph(word)
                        i = j - 1
                    } else {
                        glyph = metrics.getGlyph(ch)
                    }

                    val newSprite = spriteCount <= index
                    if (newSprite) {
                        sprite = TextureDisplayObject(glyph.texture, true).apply {
                            name = ch.toString() + ""
                            setMode(textField.glyphScale)
                            sprites.add(this)
                            container.addChild(this)
                            spriteCount++
                        }

                    } else {
                        sprite = sprites[index]
                        if (!newSprite) sprite.setTexture(glyph.texture ?: throw IllegalStateException("Required value was null.".toString()))
                    }
                    // the advance is kept in scaleX until the runs are reordered
                    sprite.x = glyph.left
                    sprite.scaleX = glyph.advance
                    // glyph.top is the bounds top and is negative above the baseline. With ascent
                    // -12 and top -10, the first line's sprite is placed at y=2.
                    sprite.y = y - metrics.ascent + glyph.top
                    sprite.colorTransform = textField.colorTransform
                    sprite.visible = true
                    lineWidth += glyph.advance
                    index++
                    i++
                }
                // The open run is flushed with the same merge rule.
                if (runLength > 0) {
                    if (type == 1 && lastRunType == 2 && prevRunType == 1) {
                        // roll back
                        val lastIndex: Int = runs.size
                        runs.removeAt(lastIndex - 1)
                        runs.removeAt(lastIndex - 2)
                        runLength += prevPrevRunLength + prevRunLength
                    }
                    runs.add((type shl 16) or runLength)
                }
                // Runs are taken last to first and laid out from x=0, so the line's last run lands
                // leftmost; left is the index of the current run's last sprite.
                var left = index - 1
                var right = runs.size
                x = 0f
                for (j in 0 until right) {
                    val run = runs[right - j - 1]
                    val n = run and 0xffff
                    val runType = run shr 16
                    for (k in 0 until n) {
                        // Type-1 runs keep logical order and the other types are reversed. For
                        // sprites W, space, a, b, where W is an Arabic word, the runs are [W], [ ]
                        // and [ab], placed as a, b, space, W.
                        val glyphIndex = left - if (runType == 1) n - k - 1 else k
                        val glyph1 = sprites[glyphIndex]
                        val x1 = glyph1.x
                        val scaleX = glyph1.scaleX
                        // The advance stored in scaleX moves into x and the scale returns to 1.
                        glyph1.scaleX = 1f
                        glyph1.x = x1 + x
                        x += scaleX
                    }
                    left -= n
                }
            } else {
                x = 0f
            }

            y += lineHeight
            // x is the line's summed advance; width keeps the widest line.
            lineWidths.add(Math.abs(x))
            width = MathUtil.max(Math.abs(x), width)
            // The skipped character is the newline or the breaking space; past the text,
            // findLineBreak returns false.
            lineStart = lineRange.end + 1
        }
        textField.width = width
        textField.height = y
        textField.formatDirty = true
        // With this closing entry, line i owns sprites lineStarts[i] until lineStarts[i+1]; height
        // is lineHeight times the line count.
        lineStarts.add(index)
    }
}
