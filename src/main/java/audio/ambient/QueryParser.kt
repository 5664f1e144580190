package audio.ambient

/**
 * Reads a simple selection such as "alarm_id=5 OR alarm_state<3": its clauses are split at OR and
 * AND, and a clause is key, operator, value. Indexes of keys and values match clause by clause.
 */
internal object QueryParser {
    private val separator = Regex("\\s+(?i:or|and)\\s+")

    private fun clauses(selection: String): List<String> =
        selection.split(separator).map { it.trim().removePrefix("(").removeSuffix(")").trim() }

    /** The index of the clause whose key, before the operator, is key; -1 when none is. */
    fun findKeyIndex(selection: String, key: String, operator: String): Int =
        clauses(selection).indexOfFirst {
            val i = it.indexOf(operator)
            i > 0 && it.substring(0, i).trim() == key
        }

    /** Each clause's value after the operator (quotes dropped), "" where it has no operator. */
    fun splitValues(selection: String, operator: String): List<String> =
        clauses(selection).map {
            val i = it.indexOf(operator)
            if (i < 0) "" else it.substring(i + operator.length).trim().trim('\'', '"')
        }
}
