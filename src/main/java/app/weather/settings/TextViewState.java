/*
 * Mutable holder of a title and subtitle, both empty by default, and text, which starts null.
 */
package app.weather.settings;

public final class TextViewState {
     public String title = "";

     public String subtitle = "";

     public CharSequence text;

}
