/*
 * Lays out a string as one sprite per character, using the metrics the font manager returns for
 * the current style, with optional wrapping, line limit, letter spacing and alignment. Every
 * setter that changes layout only sets a dirty flag. The layout runs later, from getWidth,
 * getHeight or the per-frame update. A layout reuses glyph sprites from a pool, records where each
 * line starts and how wide it is, and then sets formatDirty. The next frame update then redraws
 * the format copies behind the glyphs. Frame updates are driven by a ticker callback that is
 * registered only while the field is on stage.
 */
package app.text

import app.analytics.Logger
import app.track.TextFormat
import app.time2.NameHashes
import rs.lib.mp.pixi.FloatMath
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sized
import rs.lib.mp.pixi.TextureDisplayObject

abstract class TextField(
    internal val fontManager: FontManager,
    text: String,
    style: FontStyle
) : DisplayObjectContainer(), Sized {
    private var myText: String = text
    private var myStyle: FontStyle = style

    // Text and style as properties, for callers that read and set them so; a set goes through
    // the setter, which marks the layout dirty.

    var text: String
        @JvmName("textValue") get() = myText
        @JvmName("textValue") set(value) = setText(value)

    var style: FontStyle
        @JvmName("styleValue") get() = myStyle
        @JvmName("styleValue") set(value) = setStyle(value)

    /**
     * Set by markLayoutDirty. It is cleared right after each layoutLines call made by getWidth,
     * getHeight or doFrameUpdate.
     */
    private var layoutDirty = false

    /**
     * When true, the next doFrameUpdate rebuilds the format copies. Every layout and every format
     * change sets it.
     */
    @JvmField
    var formatDirty: Boolean = false

    /**
     * Null means no format copies are shown.
     */
    private var format: TextFormat? = null

    /**
     * Results of the last layout, which overwrites them. getWidth and getHeight relayout first if
     * the layout is dirty.
     */
    private var measuredWidth = 0f

    private var measuredHeight = 0f

    override fun getWidth(): Float {
        if (this.layoutDirty) {
            this.layoutLines()
            this.layoutDirty = false
        }
        return this.measuredWidth
    }

    /**
     * The value holds only until the next layout replaces it with the measured line width.
     */
    override fun setWidth(value: Float) {
        if (this.measuredWidth == value) return
        this.measuredWidth = value
    }

    override fun getHeight(): Float {
        if (this.layoutDirty) {
            this.layoutLines()
            this.layoutDirty = false
        }
        return this.measuredHeight
    }

    override fun setHeight(value: Float) {
        if (this.measuredHeight == value) return
        this.measuredHeight = value
    }

    /**
     * Created lazily by applyFormat and inserted at child index 0, so its copies draw beneath
     * glyphContainer.
     */
    private var linesContainer: DisplayObjectContainer? = null

    private var letterSpacing = 0.0f

    /**
     * -1 and 0 leave lines where they are, 2 moves each line left by its own width, and any other
     * value centers each line within the widest line.
     */
    @JvmField
    var alignment: Int = -1

    /**
     * Pool of glyph sprites, reused in order. After a layout the used glyphs form a prefix of the
     * list and all the rest are hidden.
     */
    internal val glyphs = ArrayList<TextureDisplayObject>()

    /**
     * Glyph index where each line starts. Non-zero alignment appends one extra entry, the total
     * glyph count, as an end marker.
     */
    internal val lineBreaks = ArrayList<Int>()

    /**
     * Right edge of each line's last glyph, or 0 for a line with no glyphs, in line order.
     */
    internal val lineWidths = ArrayList<Float>()

    /**
     * Pool of format copies, index-matched to glyphs.
     */
    private val spareGlyphs = ArrayList<TextureDisplayObject>()

    /**
     * Scratch range that findLineBreak fills with the start and exclusive end of the next line.
     */
    internal val lineRange = LineRange()

    /**
     * -1 means no limit on the number of lines.
     */
    private var maxLines = -1

    /**
     * Passed to setMode only when a glyph sprite is created. Sprites already in the pool keep
     * their mode, and changing this value does not mark the layout dirty.
     */
    @JvmField
    var glyphScale = 1

    /**
     * NaN disables width-based wrapping, so only newlines break lines.
     */
    internal var maxWidth = Float.NaN

    /**
     * Kept in a field so that the same function instance can be removed from the ticker again.
     */
    private val frameCallback: () -> Unit = { markLayoutDirty() }

    internal val glyphContainer: DisplayObjectContainer = DisplayObjectContainer()

    init {
        this.isFrameUpdateEnabled = true
        // Glyphs live in their own child container, so format copies can be placed under them.
        this.addChild(this.glyphContainer)
    }

    // Mirrors the visible glyphs into copies drawn with the format's offset, color and alpha.
    private fun applyFormat() {
        val tf = this.format
        if (tf == null) {
            var i = 0
            val n = this.spareGlyphs.size
            while (i < n) {
                this.spareGlyphs[i].isVisible = false
                i++
            }
        } else {
            val n = this.glyphs.size
            var visibleCount = 0
            // Layout hides only a trailing run of glyphs, so the visible ones form a prefix and
            // counting stops at the first hidden one.
            while (visibleCount < n && this.glyphs[visibleCount].isVisible) {
                visibleCount++
            }

            val k = this.spareGlyphs.size
            var i = 0
            while (i < visibleCount) {
                val source = this.glyphs[i]
                val texture = source.getTexture()
                val isNew = i >= k
                if (isNew) {
                    val spare = TextureDisplayObject(texture)
                    this.spareGlyphs.add(spare)
                    // Index 0 puts the copies behind glyphContainer, which was added in init.
                    val linesContainer = this.linesContainer ?: DisplayObjectContainer().apply {
                        this@TextField.addChildAt(this, 0)
                        this@TextField.linesContainer = this
                    }
                    linesContainer.addChild(spare)
                }
                val spare = this.spareGlyphs[i]
                if (!isNew) {
                    spare.setTexture(texture)
                }
                spare.x = source.x + tf.offsetX
                spare.y = source.y + tf.offsetY
                spare.scaleX = source.scaleX
                spare.scaleY = source.scaleY
                spare.setColor(tf.color())
                spare.setAlpha(tf.alpha())
                spare.isVisible = true
                i++
            }
            // Copies left over from a longer earlier text are hidden, not removed, so they can be
            // reused.
            if (k > visibleCount) {
                i = visibleCount
                while (i < k) {
                    this.spareGlyphs[i].isVisible = false
                    i++
                }
            }
        }
    }

    fun setStyle(style: FontStyle) {
        // Equal values return early, so the layout is not redone for nothing.
        if (this.style == style) return
        this.myStyle = style
        this.markLayoutDirty()
    }

    fun setFontStyle(style: FontStyle) {
        setStyle(style)
    }

    fun getFontStyle(): FontStyle = getStyle()

    fun setText(text: String) {
        if (this.text == text) return
        this.myText = text
        this.markLayoutDirty()
    }

    /**
     * Breaks the text into lines one after another until findLineBreak finds no more content,
     * places the glyphs, hides unused glyphs, applies alignment and stores the measured size. For
     * example, three lines with lineHeight 20 give a height of 60, and the first line's baseline
     * sits at y 0.
     */
    open fun layoutLines() {
        val textLength = this.text.length
        this.lineBreaks.clear()
        this.lineWidths.clear()
        val glyphCount = this.glyphs.size
        val lineHeight = this.getFont().lineHeight()
        var startCursor = 0
        var lastGlyphVisited = 0
        var y = 0f
        var maxLineWidth = 0f
        while (this.findLineBreak(
                startCursor,
                textLength,
                this.getFont(),
                this.lineRange
            )
        ) {
            // Records the glyph index where this line begins, before its glyphs are placed.
            this.lineBreaks.add(lastGlyphVisited)
            var charIndex = this.lineRange.start
            val endCursor = this.lineRange.end
            var lineEnd = 0f
            var startX = 0f
            while (charIndex < endCursor) {
                val char = this.text[charIndex]
                val glyph = this.getFont().glyph(char)
                // Creates a sprite only once the pool runs out. Existing sprites just get their
                // texture replaced.
                if (lastGlyphVisited >= glyphCount) {
                    val currentGlyph = TextureDisplayObject(glyph.texture, true)
                    currentGlyph.setMode(this.glyphScale)
                    this.glyphs.add(currentGlyph)
                    this.glyphContainer.addChild(currentGlyph)
                }
                val currentGlyph = this.glyphs[lastGlyphVisited]
                if (lastGlyphVisited < glyphCount) {
                    currentGlyph.setTexture(glyph.texture ?: error("Required value was null."))
                }
                currentGlyph.x = startX + glyph.offsetX
                // Baseline positioning: ascent is subtracted, so y is the baseline of the current
                // line.
                currentGlyph.y = -this.getFont().ascent() + y + glyph.offsetY
                currentGlyph.isVisible = true
                // Letter spacing is added after every glyph, including the last glyph on a line.
                startX += glyph.advance + this.letterSpacing
                // The line width is the right edge of the last glyph, not the summed advances.
                lineEnd = currentGlyph.x + currentGlyph.width
                lastGlyphVisited += 1
                charIndex++
            }
            y += lineHeight
            try {
                this.lineWidths.add(lineEnd)
            } catch (e: Exception) {
                Logger.setFloatKey("posY", y);
                Logger.putString("textToMeasure", this.text);
                Logger.recordException(IllegalStateException("TextField.OutOfMemoryError"));
            }
            // A runaway guard: after 1000 lines the text and position are logged and layout stops.
            if (this.lineWidths.size > 1000) {
                Logger.setFloatKey("posY", y);
                Logger.putString("textToMeasure", this.text);
                Logger.recordException(IllegalStateException("LineWidths.size() is too long"));
                break;
            }
            maxLineWidth = maxOf(lineEnd, maxLineWidth)
            startCursor = this.lineRange.end
            // Drops one space at the break. findLineBreak also skips any further leading spaces
            // and newlines.
            if (startCursor < this.text.length && this.text[startCursor] == ' ') {
                ++startCursor
            }

            // Counts lines by lineBreaks entries. With maxLines 2, layout stops after the second
            // line and the rest of the text gets no glyphs.
            if (this.maxLines != -1 && this.lineBreaks.size >= this.maxLines) {
                break
            }
        }

        // Hides the pool glyphs beyond this layout, which keeps the visible glyphs a prefix of the
        // pool.
        if (glyphCount > lastGlyphVisited) {
            var glyphIndex = lastGlyphVisited
            while (glyphIndex < glyphCount) {
                this.glyphs[glyphIndex].isVisible = false
                ++glyphIndex
            }
        }

        // Glyph positions may have moved, so the format copies must follow on the next frame.
        this.formatDirty = true
        var align = this.alignment
        if (align == -1) {
            align = 0
        }

        if (align != 0) {
            // End marker, so that lineBreaks[line + 1] gives each line's end, including the last
            // line's.
            this.lineBreaks.add(lastGlyphVisited)
            val lineCount = this.lineBreaks.size - 1

            for (line in 0 until lineCount) {
                var glyphIndex = this.lineBreaks[line]
                val lineGlyphEnd = this.lineBreaks[line + 1]
                val lineWidth = this.lineWidths[line]
                // Centering example: with the widest line at 100 and this line at 60, the shift is
                // 50 - 30 = 20. With alignment 2, the same line shifts by -60 and ends at x 0.
                val v = if (align == 2) -lineWidth else maxLineWidth / 2.0F - lineWidth / 2.0F

                while (glyphIndex < lineGlyphEnd) {
                    val glyph = this.glyphs[glyphIndex]
                    glyph.x = glyph.x + v
                    glyphIndex++
                }
            }
        }

        if (this.measuredWidth != maxLineWidth || this.measuredHeight != y) {
            this.measuredWidth = maxLineWidth
            this.measuredHeight = y
        }
    }

    // Finds the next line, breaking at newlines or, when a maximum width is set, at a space, '-', '/' or '.'.
    private fun findLineBreak(start: Int, e: Int, manager: FontMetrics, range: LineRange): Boolean {
        // If only spaces and newlines remain from start, first stays at e and no line is returned.
        var first = e

        for (s in start until e) {
            val char = this.text[s]
            if (char != ' ' && char != '\n') {
                first = s
                break
            }
        }

        if (first >= e) {
            return false
        } else {
            val limit = this.maxWidth
            var lineWidth = 0.0F

            for (s in first until e) {
                var char = this.text[s]
                // At a newline, the line ends after the last character before it that is not '\r',
                // space or newline.
                if (char == '\n' && first <= s) {
                    var back = s

                    while (true) {
                        char = this.text[back]
                        if (char != '\r' && char != ' ' && char != '\n') {
                            range.start = first
                            range.end = back + 1
                            return true
                        }

                        if (back == first) {
                            break
                        }

                        back -= 1
                    }
                }

                val glpyh = manager.glyph(char)
                lineWidth += glpyh.advance
                // Wrapping compares summed advances, which do not include letter spacing, against
                // maxWidth.
                if (!java.lang.Float.isNaN(limit) && lineWidth > limit) {
                    if (NameHashes.isBreakableChar(char)) {
                        range.start = first
                        range.end = s
                        // A first character that already overflows still takes the line by itself,
                        // so each call moves forward.
                        if (first == s) {
                            range.end = s + 1
                        }

                        return true
                    }

                    // Otherwise the code looks back for a space, '-', '/' or '.' after the first
                    // character. The line ends before that character, which then starts the next
                    // line unless it is a space. If none is found, scanning goes on and the line
                    // grows past the limit.
                    var back = s - 1
                    if (first + 1 <= back) {
                        while (true) {
                            val subChar = this.text[back]
                            if (' ' == subChar || '-' == subChar || '/' == subChar || '.' == subChar) {
                                range.start = first
                                range.end = back
                                return true
                            }

                            if (back == first + 1) {
                                break
                            }

                            back -= 1
                        }
                    }
                }
            }

            // No break was needed, so the rest of the text forms the last line.
            range.start = first
            range.end = e
            return true
        }
    }

    /**
     * Layout runs before format, because layout sets formatDirty and applyFormat reads the new
     * glyph positions.
     */
    override fun doFrameUpdate() {
        if (this.layoutDirty) {
            this.layoutLines()
            this.layoutDirty = false
        }
        if (this.formatDirty) {
            this.applyFormat()
            this.formatDirty = false
        }
    }

    /**
     * The callback marks the layout dirty on every tick of the manager's frame ticker while the
     * field is on stage.
     */
    override fun doStageAdded() {
        this.fontManager.frameTicker().addCallback(this.frameCallback)
    }

    override fun doStageRemoved() {
        this.fontManager.frameTicker().removeCallback(this.frameCallback)
    }

    fun getFont() = this.fontManager.metricsOf(this.style)

    fun getFontManager() = this.fontManager

    fun getLineRange() = this.lineRange

    fun getLineWidths() = this.lineWidths

    fun getLineBreaks() = this.lineBreaks

    fun getMaxWidth() = this.maxWidth

    fun getGlyphs() = this.glyphs

    fun getGlyphContainer() = this.glyphContainer

    fun getStyle(): FontStyle = this.style

    fun getText() = this.text

    fun setGlyphScale(scale: Int) {
        this.glyphScale = scale
    }

    fun setLetterSpacing(value: Float) {
        if (this.letterSpacing == value) return
        this.letterSpacing = value
        this.markLayoutDirty()
    }

    fun setMaxLines(value: Int) {
        if (this.maxLines == value) return
        this.maxLines = value
        this.markLayoutDirty()
    }

    fun setMaxWidth(value: Float) {
        if (FloatMath.isEqual(this.maxWidth, value)) return
        this.maxWidth = value
        this.markLayoutDirty()
    }

    private fun markLayoutDirty() {
        this.layoutDirty = true
    }

    /**
     * Only sets formatDirty, because the copies can be rebuilt without running layout again.
     */
    fun setFormat(value: TextFormat?) {
        if (this.format == value) return
        this.format = value
        this.formatDirty = true
    }

    /**
     * Start and exclusive end character indices into the text.
     */
    class LineRange {
        var start: Int = 0
        var end: Int = 0
    }

    companion object
}
