/*
 * Plain mutable holder of refresh flags, all false by default, plus optional pending weather
 * changes; toString prints one field per line.
 */
package app.location2

import app.weather.PendingChanges

class RefreshFlags {
    var allChanged = false
    var switched = false
    var infoChanged = false
    var homeChanged = false
    var weatherChanged: PendingChanges? = null
    override fun toString(): String = "all=" + this.allChanged + "\ninfo=" + this.infoChanged + "\nweather=" + this.weatherChanged + "\nhome=" + this.homeChanged + "\nswitched=" + this.switched
}
