/*
 * Holds one timestamp in milliseconds; toString renders it through TimeUtils.format.
 */
package forecast2;

import app.time.TimeUtils;

public class ForecastCell {
    public long millis;

    public ForecastCell(long time) {
        millis = time;
    }

    @Override
    public String toString() {
        return TimeUtils.format(millis);
    }
}
