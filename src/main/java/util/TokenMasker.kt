package util

/**
 * Hides a secret for the log: its first four characters stay, the rest become asterisks.
 */
object TokenMasker {
    fun mask(token: String?): String {
        if (token == null) return "null"
        if (token.length <= 4) return "*".repeat(token.length)
        return token.substring(0, 4) + "*".repeat(token.length - 4)
    }
}
