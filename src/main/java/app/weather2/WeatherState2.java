/*
 * Mutable state of a text weather load: the text, loading and failed flags, a timestamp and an
 * error.
 */
package app.weather2;

import rs.core.RsError;

public final class WeatherState2 {

    public String text;

    public boolean loading;

    public boolean failed;

    public long timestamp;

    public RsError error;

    /**
     * Returns every field to its default: null references, false flags and a zero timestamp.
     */
    public final void reset() {
        this.text = null;
        this.loading = false;
        this.failed = false;
        this.timestamp = 0L;
        this.error = null;
    }

    /**
     * Builds a new instance field by field without super.clone; the text and error references are
     * shared with the copy.
     */
    @Override
    public final Object clone() {
        WeatherState2 result = new WeatherState2();
        result.text = this.text;
        result.loading = this.loading;
        result.failed = this.failed;
        result.timestamp = this.timestamp;
        result.error = this.error;
        return result;
    }
}
