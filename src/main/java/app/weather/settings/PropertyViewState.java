/*
 * ParameterItem with an extra string s that defaults to empty; both constructors pass straight to
 * the parent, and toString reports id, text and s.
 */
package app.weather.settings;

import app.ui.items.ParameterItem;

public final class PropertyViewState extends ParameterItem {
   public String s = "";

   public PropertyViewState(boolean flag, int id, String label) {
      super(flag, id, label);
   }

   public PropertyViewState(boolean flag) {
      super(flag);
   }

   @Override
   public String toString() {
      int id = this.id;
      CharSequence text = this.text;
      String s = this.s;
      return "PropertyViewState: id=" + id + ", text=" + text + ", s=" + s;
   }
}
