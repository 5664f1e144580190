package yo.lib.mp.model.landscape.author;

import rs.core.event.FunctionSignal;

/**
 * A provider of landscape storage change notifications.
 */
public final class LandscapeStorageNotifier {
    public static final LandscapeStorageNotifier INSTANCE = new LandscapeStorageNotifier();

    /**
     * Use to respond to major changes in the landscapes storage.
     */
    private static final FunctionSignal onMajorChange = new FunctionSignal(false);

    private LandscapeStorageNotifier() {
    }

    public final FunctionSignal getOnMajorChange() {
        return onMajorChange;
    }

    /**
     * Use to notify listeners about major changes in the landscapes storage.
     */
    public final void dispatchMajorChange() {
        onMajorChange.emit(null);
    }
}
