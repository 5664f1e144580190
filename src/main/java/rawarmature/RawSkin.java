/*
 * Reads a skin table in place from a FlatBuffers buffer. __assign points it at a table, and each
 * getter finds its field through the table's vtable, giving null or 0 when the field is absent.
 */
package rawarmature;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * The skin of an armature: its displays.
 * Slots: 0 name, 1 displays.
 */
public final class RawSkin extends Table {
    public RawSkin __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() {
        int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public RawDisplay getDisplay(int j) {
        int o = __offset(6);
        // Element j is the 4-byte offset stored at the vector start plus j*4, followed to its
        // table. j is not checked here, so keep it below getDisplayCount().
        return o != 0 ? new RawDisplay().__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public int getDisplayCount() {
        int o = __offset(6);
        return o != 0 ? __vector_len(o) : 0;
    }
}
