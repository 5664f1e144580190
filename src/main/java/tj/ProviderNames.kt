package tj

/**
 * Widget kind names by provider id.
 */
object ProviderNames {
    fun names(): Array<String> = WidgetProvider.layoutNames
}
