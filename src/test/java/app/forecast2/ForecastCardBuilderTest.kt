package app.forecast2

import android.graphics.Color
import app.locale.LocaleManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.app.R

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ForecastCardBuilderTest {

    @Test
    fun aFrostAfterAMildDayIsShownAsCooling() {
        val builder = ForecastCardBuilder()
        builder.forecast = DailyForecast(2 * 86400000L, -5f, 86400000L, 4f)
        val card = builder.build()
        assertEquals(LocaleManager.getString("Cooling expected tomorrow"), card.topText)
        assertEquals(R.drawable.ic_tem_fall_notification, card.iconRes)
        assertEquals(Color.parseColor("#54a0c7"), card.color)
    }

    @Test
    fun aHotDayAfterACoolOneIsShownAsWarming() {
        val builder = ForecastCardBuilder()
        builder.forecast = DailyForecast(2 * 86400000L, 27f, 86400000L, 15f)
        val card = builder.build()
        assertEquals(LocaleManager.getString("Warming expected tomorrow"), card.topText)
        assertEquals(R.drawable.ic_tem_rise_notification, card.iconRes)
        assertEquals(Color.parseColor("#e88f5f"), card.color)
    }
}
