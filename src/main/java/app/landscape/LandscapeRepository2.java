package app.landscape;

import java.util.List;

import app.organizer.LandscapeViewItem;
import callback.BooleanCallback;

/**
 * Source of landscape items; canHandle decides whether process applies to a given item.
 */
public abstract class LandscapeRepository2 {

    public abstract boolean canHandle(LandscapeViewItem item);

    public abstract List getItems();

    public abstract boolean isEnabled();

    public abstract boolean hasPermission(String permissionName);

    /**
     * Result is reported through the callback rather than returned.
     */
    public abstract void process(LandscapeViewItem item, BooleanCallback callback);

}
