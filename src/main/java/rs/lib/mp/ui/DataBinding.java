/*
 * Abstract binding whose subclasses implement refresh; it also holds start and end
 * BooleanCallbacks, both null until set, which the code here only stores and returns.
 */
package rs.lib.mp.ui;

import callback.BooleanCallback;

abstract public class DataBinding {
    private BooleanCallback end;
    private BooleanCallback start;

    abstract public void refresh();

    public DataBinding() {
    }

    public final BooleanCallback getEnd() {
        return this.end;
    }

    public final BooleanCallback getStart() {
        return this.start;
    }

    public final void setEnd(BooleanCallback value) {
        this.end = value;
    }

    public final void setStart(BooleanCallback value) {
        this.start = value;
    }
}
