/*
 * Mutable text and icon int pair; toString appends both to Object's default form.
 */
package app.weather.settings;

public final class LabeledIcon {
     public String text;

     public int icon;

     @Override
     public String toString() {
          return super.toString() + " t=" + this.text + " ic=" + this.icon;
     }
}
