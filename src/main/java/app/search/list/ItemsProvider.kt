package app.search.list

/**
 * The rows a search list shows, in order.
 */
interface ItemsProvider {
    fun getItemProvider(): List<*>
}
