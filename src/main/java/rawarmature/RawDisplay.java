/*
 * Reads a skin display's name, type and slot from a FlatBuffers buffer; a field that is absent
 * gives null.
 */
package rawarmature;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * A display of a skin.
 * Slots: 0 name, 1 type, 2 slot.
 */
public final class RawDisplay extends Table {
    public RawDisplay __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() {
        int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getType() {
        int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public RawSlot getSlot() {
        int o = __offset(8);
        // The slot is a nested table, so each call wraps it in a new RawSlot.
        return o != 0 ? new RawSlot().__assign(__indirect(o + bb_pos), bb) : null;
    }
}
