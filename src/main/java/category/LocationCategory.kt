package category

/**
 * What a category row's action buttons do: restore the category's landscapes or add one to it.
 */
interface LocationCategory {
    fun onRestore()

    fun onAdd()
}
