/*
 * A provider list entry; the three-argument constructor fixes the type to TYPE_PROVIDER and passes
 * the rest to BaseWeatherItem.
 */
package app.weather.settings

open class ProviderItem : BaseWeatherItem {
    constructor(id: String, name: String, text: String?) : this(WeatherItemType.TYPE_PROVIDER, id, name, text)

    constructor(type: WeatherItemType, id: String, name: String, text: String?) : super(type, id, name, text)
}
