/*
 * Holds display options for the notification row and compares them field by field. In equals,
 * iconSet, backgroundColor and textColor are compared only when both sides are non-null, so a null
 * on either side counts as a match.
 */
package weather.notification;

public class WidgetStyle {
  public boolean showTimes = true;
  public Integer textColor;
  /**
   * Non-null by default, so the row and cell backgrounds are painted unless this is set to null.
   */
  public Integer backgroundColor = 0;
  public String iconSet;
  public boolean enabled = true;
  public int iconHeight;
  public int iconWidth;
  public int iconSizePercent = 75;
  public int textSizeSp = 12;
  public int columnColor;
  public int rowLayoutId;
  public int spacing;
  public int padding = 10;
  public int currentColor;
  public boolean dark;
  public boolean rtl;

  @Override
  public boolean equals(Object obj) {
    if (super.equals(obj)) return true;
    // Casts without a type check: a non-WidgetStyle argument throws ClassCastException, and null
    // throws NullPointerException on the next line, instead of returning false.
    WidgetStyle x = (WidgetStyle) obj;

    // The styles are equal only when every field checked below matches.
    if (x.iconSizePercent != iconSizePercent) return false;
    if (iconSet != null && x.iconSet != null && !iconSet.equals(x.iconSet)) return false;

    if (backgroundColor != null && x.backgroundColor != null) {
      if (backgroundColor.intValue() != x.backgroundColor.intValue()) return false;
    }

    if (textColor != null && x.textColor != null) {
      if (textColor.intValue() != x.textColor.intValue()) return false;
    }

    return x.showTimes == showTimes && x.enabled == enabled && x.iconHeight == iconHeight
        && x.iconWidth == iconWidth && x.textSizeSp == textSizeSp && x.columnColor == columnColor
        && x.rowLayoutId == rowLayoutId && x.spacing == spacing && x.padding == padding
        && x.currentColor == currentColor && x.dark == dark && x.rtl == rtl;
  }
}
