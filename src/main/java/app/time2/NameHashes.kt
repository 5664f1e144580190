package app.time2

/**
 * Names of display objects and sounds: 32-bit name hashes (FNV-1a over the UTF-16 chars) and the
 * small formats used to build numbered names.
 */
object NameHashes {

    /**
     * Whether a line of text may break at c when it overflows: white space or a hyphen.
     */
    @JvmStatic
    fun isBreakableChar(c: Char): Boolean = Character.isWhitespace(c) || c == '-'

    object NameHasher {
        private const val FNV_OFFSET = 0x811C9DC5u
        private const val FNV_PRIME = 0x01000193u

        @JvmStatic
        fun hash(name: String): UInt {
            var h = FNV_OFFSET
            for (c in name) {
                h = (h xor c.code.toUInt()) * FNV_PRIME
            }
            return h
        }

        @JvmStatic
        fun hasText(s: String?): Boolean = !s.isNullOrBlank()

        /** The same animation for the other hand: "left" and "right" swapped in the name. */
        @JvmStatic
        fun mirror(name: String): String =
            name.split("left").joinToString("right") { it.replace("right", "left") }

        /** Text in a script where one character is already a word (Chinese, Japanese, Korean). */
        @JvmStatic
        fun matchesName(text: String): Boolean = isHashed(text)

        /**
         * A nested object's dump set in under its owner's (see indent).
         */
        @JvmStatic
        fun format(text: String): String = indent(text)
    }

    @JvmStatic
    val hasher: NameHasher
        get() = NameHasher

    @JvmStatic
    fun hash(name: String): UInt = NameHasher.hash(name)

    @JvmStatic
    fun format(text: String): String = NameHasher.format(text)

    /** Text in a script where one character is already a word (Chinese, Japanese, Korean). */
    @JvmStatic
    fun isHashed(text: String): Boolean = text.codePoints().anyMatch { cp ->
        when (Character.UnicodeScript.of(cp)) {
            Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA,
            Character.UnicodeScript.KATAKANA, Character.UnicodeScript.HANGUL -> true
            else -> false
        }
    }

    private var lastGenerated = 0L

    /** A value no earlier call gave in this run (a request's no_cache value). */
    @JvmStatic
    fun generate(): String {
        lastGenerated = maxOf(lastGenerated + 1, System.currentTimeMillis())
        return lastGenerated.toString(36)
    }

    @JvmStatic
    fun of(name: String): UInt = NameHasher.hash(name)

    @JvmStatic
    fun hashOf(name: String): UInt = NameHasher.hash(name)

    /**
     * The number in a numbered name, two digits at least: 1 gives "01".
     */
    @JvmStatic
    fun formatIndex(index: Int): String = index.toString().padStart(2, '0')

    @JvmStatic
    fun hashOf(index: Int): String = formatIndex(index)

    /**
     * count numbered names from first on: ("idle_", 3, 1) gives idle_01, idle_02, idle_03.
     */
    @JvmStatic
    fun frameNames(prefix: String, count: Int, first: Int): List<String> =
        (first until first + count).map { prefix + formatIndex(it) }

    @JvmStatic
    fun nameFor(index: Int): String = formatIndex(index)

    /**
     * A short name for a hash code in log lines (its hex digits).
     */
    @JvmStatic
    fun nameOf(hash: Int): String = Integer.toHexString(hash)

    @JvmStatic
    fun indexToString(index: Int): String = formatIndex(index)

    /**
     * A name as the second word of a symbol name, capitalized: "pizza" gives "Pizza".
     */
    @JvmStatic
    fun formatName(name: String): String = name.replaceFirstChar { it.uppercaseChar() }

    @JvmStatic
    fun twoDigits(index: Int): String = formatIndex(index)

    /**
     * Each line of the text set in by two spaces.
     */
    @JvmStatic
    fun indent(text: String): String = text.lines().joinToString("\n") { "  $it" }

    /**
     * A child's dump set in under its owner's, so a nested dump reads as a tree (see indent).
     */
    @JvmStatic
    fun setMeaningful(text: String): String = indent(text)

    @JvmStatic
    fun fromBoolean(value: Boolean): String = if (value) "yes" else "no"

    /** A json flag read as text: set when it says "true". */
    @JvmStatic
    fun isFlagSet(value: String?): Boolean = value == "true"

    @JvmStatic
    fun contains(names: Collection<String>, hash: UInt): Boolean = names.any { NameHasher.hash(it) == hash }
}
