/*
 * Abstract base with five public state flags; each subclass supplies its own label.
 */
package locationmenu;

public abstract class AdSource {
  public boolean highlighted;
  public boolean enabled;
  public boolean visible;
  public boolean dirty;
  public boolean running;

  public abstract String getLabel();
}
