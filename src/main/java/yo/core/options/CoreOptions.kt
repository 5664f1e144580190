package yo.core.options

/**
 * The options tree of the app core: the general, weather, unit system and app sections.
 */
class CoreOptions : Options() {
    init {
        addChild(GeneralOptions)
        addChild(WeatherOptions)
        addChild(UnitSystemOptions)
        addChild(AppOptions)
    }
}
