/*
 * Chooses which frame times a radar animation shows for each RadarApi. It turns the server's
 * available time strings and current index into RadarTimestamps, with the current one flagged
 * isNow. buildTimesFromCapabilities takes the layer's TimesData out of CapabilitiesData and either
 * calls buildTimes, which dispatches by API to one builder, or, for the regional radars, calls
 * buildCapabilitiesTimes. That builder joins observed frames with forecast frames from the
 * 15-minute precipitation layer. Each builder walks outward from the current index, keeps times on
 * half-hour or whole-hour marks with limited gaps, and stops at a fixed list size.
 */
package radar.tile

import app.duration.TimeSpan
import app.time.TimeUtils
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.radar.TimesData

object TileRequestFactory {
    /**
     * Returns null for any API not listed; for the precipitation APIs, a missing layer or times
     * entry throws from checkNotNull.
     */
    fun buildTimesFromCapabilities(requestApi: RadarApi, data: CapabilitiesData): List<RadarTimestamp>? {
        return when (requestApi) {
            RadarApi.RALLELIX_PRECIP_FORECAST,
            RadarApi.RALLELIX_PRECIP_FORECAST_15MIN -> {
                val imageData = checkNotNull(data.getImageData(requestApi.layerId))
                val times = checkNotNull(imageData.times)
                buildTimes(requestApi, times)
            }
            RadarApi.RALLELIX_EASTERN_ASIA_RADAR,
            RadarApi.RALLELIX_AUSTRALIA_RADAR,
            RadarApi.RALLELIX_EU_RADAR,
            RadarApi.RALLELIX_NA_RADAR -> buildCapabilitiesTimes(requestApi, data)
            else -> null
        }
    }

    private fun buildDefaultTimes(api: RadarApi, data: TimesData): List<RadarTimestamp> {
        val out = ArrayList<RadarTimestamp>()
        val currentIndex = data.current
        var startIndex = (currentIndex - 2).coerceAtLeast(0)
        var spread = 4
        if (api == RadarApi.RALLELIX_EU_RADAR ||
            api == RadarApi.RALLELIX_NA_RADAR ||
            api == RadarApi.RALLELIX_AUSTRALIA_RADAR ||
            api == RadarApi.RALLELIX_EASTERN_ASIA_RADAR
        ) {
            spread = 6
            startIndex = (currentIndex - spread).coerceAtLeast(0)
        }
        if (startIndex == currentIndex && currentIndex > 0) {
            startIndex = currentIndex - 1
        }
        val available = checkNotNull(data.available)
        // Takes a contiguous window around the current index. Example: current 5 with 20 entries
        // gives start 3 and end min(9, 19)=9, so indices 3 to 9 become frames with index 5 as
        // isNow; current 18 gives 16 to 19.
        val endLimit = currentIndex + spread
        var endIndex = endLimit.coerceAtMost(available.lastIndex)
        if (startIndex < 0) {
            while (startIndex < 0) {
                spread = spread shr 1
                startIndex = currentIndex - spread
            }
            endIndex = (endLimit + (currentIndex - startIndex)).coerceAtMost(available.lastIndex)
        }
        // An empty available list gives lastIndex -1, so start 0 exceeds end and the result is
        // empty.
        if (startIndex <= endIndex) {
            var index = startIndex
            while (true) {
                // Entries here are parsed with a "Z" suffix appended, unlike in the other
                // builders.
                val epochMillis = TimeUtils.parseDateTime(available[index] + "Z")
                val item = RadarTimestamp(epochMillis, api, isNow = false)
                if (index == currentIndex) {
                    item.isNow = true
                }
                out.add(item)
                if (index == endIndex) break
                index++
            }
        }
        return out
    }

    private fun buildPrecipTimes(api: RadarApi, data: TimesData): List<RadarTimestamp> {
        val out = ArrayList<RadarTimestamp>()
        val available = checkNotNull(data.available)
        val currentIndex = data.current
        // The current entry always comes first and is marked isNow.
        val now = RadarTimestamp(TimeUtils.parseDateTime(available[currentIndex]), api, true)
        out.add(now)
        var previousTime = now.epochMillis
        var nowIndex = currentIndex
        var index = currentIndex
        // First pass, up to 13 frames: scanning from current, it keeps whole-hour times after now
        // whose gap to the preceding entry, kept or not, is at most one hour. nowIndex ends on the
        // last one kept. Example: now 10:15 with entries every 15 minutes keeps 11:00, 12:00 and
        // so on.
        while (index < available.size && out.size < 13) {
            val time = TimeUtils.parseDateTime(available[index])
            if (time > now.epochMillis
                && TimeSpan.ofMillis(time - previousTime).hours <= 1L
                && TimeUtils.getMinute(time) == 0
                && TimeUtils.getSecond(time) == 0
            ) {
                out.add(RadarTimestamp(time, api, false))
                nowIndex = index
            }
            previousTime = time
            index++
        }

        // If the first pass kept nothing, this is now itself.
        var lastIncluded = out[out.size - 1].epochMillis
        var lastTime = lastIncluded
        // Second pass restarts at nowIndex, looks only at whole-hour entries and measures from the
        // last frame added. Example: last frame 12:00 with hourly entries adds 15:00, then 18:00;
        // a jump from 13:00 to 18:00 adds both 13:00 and 18:00.
        while (nowIndex < available.size && out.size < 17) {
            val time = TimeUtils.parseDateTime(available[nowIndex])
            if (TimeUtils.getMinute(time) == 0) {
                val delta = time - lastIncluded
                val hours = TimeSpan.ofMillis(delta).hours
                when {
                    hours == 3L -> {
                        out.add(RadarTimestamp(time, api, false))
                        lastIncluded = time
                    }
                    // On a gap over 3 hours, the previous whole hour is added before this one unless
                    // it is already included, so 2 frames can be added at once and the list can reach 18.
                    hours > 3L -> {
                        if (lastTime != lastIncluded) out.add(RadarTimestamp(lastTime, api, false))
                        out.add(RadarTimestamp(time, api, false))
                        lastIncluded = time
                    }
                }
                lastTime = time
            }
            nowIndex++
        }
        return out
    }

    private fun buildEasternAsiaTimes(api: RadarApi, data: TimesData): List<RadarTimestamp> {
        val out = ArrayList<RadarTimestamp>()
        val available = checkNotNull(data.available)
        val currentIndex = data.current
        val now = RadarTimestamp(TimeUtils.parseDateTime(available[currentIndex]), api, false)
        now.isNow = true
        out.add(now)
        // Walks backward, inserting each half-hour-aligned entry at the front, until 6 earlier
        // frames sit before now.
        var index = currentIndex - 1
        while (index >= 0 && out.size < 7) {
            val time = TimeUtils.parseDateTime(available[index])
            if ((TimeUtils.getMinute(time) == 0 || TimeUtils.getMinute(time) == 30) && TimeUtils.getSecond(time) == 0) {
                out.add(0, RadarTimestamp(time, api, false))
            }
            index--
        }
        index = currentIndex + 1
        // Forward pass to at most 10 frames: an aligned entry is kept only within 30 minutes of
        // the last frame kept, so with ascending entries a larger gap stops further additions.
        while (index < available.size && out.size < 10) {
            val time = TimeUtils.parseDateTime(available[index])
            val isHalfHour = TimeUtils.getMinute(time) == 0 || TimeUtils.getMinute(time) == 30
            val prev = out[out.size - 1]
            val withinThirtyMinutes =
                TimeSpan.ofMillis(time - prev.epochMillis).minutes <= 30L && isHalfHour && TimeUtils.getSecond(time) == 0
            if (withinThirtyMinutes) {
                out.add(RadarTimestamp(time, api, false))
            }
            index++
        }
        return out
    }

    private fun buildCapabilitiesTimes(api: RadarApi, data: CapabilitiesData): List<RadarTimestamp> {
        val out = ArrayList<RadarTimestamp>()
        val imageData = checkNotNull(data.getImageData(api.layerId))
        val times = checkNotNull(imageData.times)
        val available = checkNotNull(times.available)
        val currentIndex = times.current

        // The observed part comes from the requested layer; up to 6 half-hour-aligned earlier
        // frames are prepended, so now stays last.
        val now = RadarTimestamp(TimeUtils.parseDateTime(available[currentIndex]), api, false)
        now.isNow = true
        out.add(now)

        val backHalfHours = ArrayList<RadarTimestamp>()
        var index = currentIndex - 1
        while (index >= 0 && out.size < 21 && backHalfHours.size < 6) {
            val time = TimeUtils.parseDateTime(available[index])
            if ((TimeUtils.getMinute(time) == 0 || TimeUtils.getMinute(time) == 30) && TimeUtils.getSecond(time) == 0) {
                val item = RadarTimestamp(time, api, false)
                out.add(0, item)
                backHalfHours.add(item)
            }
            index--
        }

        // Forecast frames follow the observed ones
        val precipApi = RadarApi.RALLELIX_PRECIP_FORECAST_15MIN
        val precipData = checkNotNull(data.getImageData(precipApi.layerId))
        val precipTimes = checkNotNull(precipData.times)
        val precipAvailable = checkNotNull(precipTimes.available)

        // From here on backHalfHours only counts the frames added in each forecast pass, capped at
        // 12.
        backHalfHours.clear()
        // Starts just after the forecast layer's own current index and measures from now, the last
        // frame so far; frames added from here carry precipApi, so their tiles come from the
        // forecast layer.
        index = precipTimes.current + 1
        var previousEpoch = out[out.size - 1].epochMillis
        while (index < precipAvailable.size && out.size < 21 && backHalfHours.size < 12) {
            val time = TimeUtils.parseDateTime(precipAvailable[index])
            // Stops at the first step longer than 15 minutes, leaving index on that entry; only
            // whole-hour entries within the unbroken run are added.
            if (TimeSpan.ofMillis(time - previousEpoch).minutes <= 15L) {
                if (TimeUtils.getMinute(time) == 0) {
                    val item = RadarTimestamp(time, precipApi, false)
                    out.add(item)
                    backHalfHours.add(item)
                }
                previousEpoch = time
                index++
            } else {
                break
            }
        }

        backHalfHours.clear()
        // Third pass resumes at the entry that broke the run and adds whole-hour times at least 2
        // hours after the last frame, while that frame is within 24 hours of now. The check comes
        // before each entry, so the final frame can pass 24 hours. Example: last frame 14:00 skips
        // 15:00 and adds 16:00.
        var nowIndex = index
        while (nowIndex < precipAvailable.size && out.size < 21 && backHalfHours.size < 12 &&
            TimeSpan.ofMillis(out[out.size - 1].epochMillis - now.epochMillis).hours <= 24L
        ) {
            val time = TimeUtils.parseDateTime(precipAvailable[nowIndex])
            if (TimeUtils.getMinute(time) == 0) {
                val delta = time - out[out.size - 1].epochMillis
                if (TimeSpan.ofMillis(delta).hours >= 2L) {
                    val item = RadarTimestamp(time, precipApi, false)
                    out.add(item)
                    backHalfHours.add(item)
                }
            }
            nowIndex++
        }

        return out
    }

    private fun buildRegionalTimes(api: RadarApi, data: TimesData): List<RadarTimestamp> {
        val out = ArrayList<RadarTimestamp>()
        val available = checkNotNull(data.available)
        val currentIndex = data.current
        val now = RadarTimestamp(TimeUtils.parseDateTime(available[currentIndex]), api, false)
        now.isNow = true
        out.add(now)
        // The first two passes match buildEasternAsiaTimes: up to 6 earlier aligned frames, then
        // forward frames within 30 minutes until there are 10.
        var index = currentIndex - 1
        while (index >= 0 && out.size < 7) {
            val time = TimeUtils.parseDateTime(available[index])
            if ((TimeUtils.getMinute(time) == 0 || TimeUtils.getMinute(time) == 30) && TimeUtils.getSecond(time) == 0) {
                out.add(0, RadarTimestamp(time, api, false))
            }
            index--
        }
        index = currentIndex + 1
        while (index < available.size && out.size < 10) {
            val time = TimeUtils.parseDateTime(available[index])
            val isHalfHour = TimeUtils.getMinute(time) == 0 || TimeUtils.getMinute(time) == 30
            val prev = out[out.size - 1]
            val withinThirtyMinutes =
                TimeSpan.ofMillis(time - prev.epochMillis).minutes <= 30L && isHalfHour && TimeUtils.getSecond(time) == 0
            if (withinThirtyMinutes) {
                out.add(RadarTimestamp(time, api, false))
            }
            index++
        }
        // The third pass rescans from current+4 wherever the second stopped; requiring more than
        // one hour after the last frame keeps already-added times from repeating. Example: last
        // frame 12:00 skips 13:00 and adds 14:00, up to 17 frames.
        index = currentIndex + 4
        while (index < available.size && out.size < 17) {
            val time = TimeUtils.parseDateTime(available[index])
            val isFullHour = TimeUtils.getMinute(time) == 0
            val prev = out[out.size - 1]
            val moreThanAnHour = TimeSpan.ofMillis(time - prev.epochMillis).hours > 1L
            if (isFullHour && moreThanAnHour && TimeUtils.getSecond(time) == 0) {
                out.add(RadarTimestamp(time, api, false))
            }
            index++
        }
        return out
    }



    @JvmStatic
    fun buildTimes(requestApi: RadarApi, data: TimesData): List<RadarTimestamp> {
        // Dispatch order is Eastern Asia, then the three regional radars, then the 15-minute
        // precipitation layer; every other API, RALLELIX_PRECIP_FORECAST included, uses
        // buildDefaultTimes.
        if (requestApi == RadarApi.RALLELIX_EASTERN_ASIA_RADAR) return buildEasternAsiaTimes(requestApi, data)
        if (requestApi == RadarApi.RALLELIX_AUSTRALIA_RADAR || requestApi == RadarApi.RALLELIX_EU_RADAR || requestApi == RadarApi.RALLELIX_NA_RADAR) {
            return buildRegionalTimes(requestApi, data)
        }
        return if (requestApi == RadarApi.RALLELIX_PRECIP_FORECAST_15MIN) {
            buildPrecipTimes(requestApi, data)
        } else {
            buildDefaultTimes(requestApi, data)
        }
    }
}
