package app.landscape;

import java.util.List;

import app.organizer.LandscapeViewItem;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Source of landscape items; canDelete decides whether an item may be deleted (and deletes it).
 */
public abstract class LandscapeRepository2 {

    public abstract boolean canDelete(LandscapeViewItem item);

    public abstract List<LandscapeViewItem> loadItems();

    public abstract boolean isReady();

    public abstract boolean containsLandscape(String landscapeId);

    /**
     * Result is reported through the callback rather than returned.
     */
    public abstract void loadItemInfoAsync(LandscapeViewItem item, Function1<LandscapeViewItem, Unit> callback);

}
