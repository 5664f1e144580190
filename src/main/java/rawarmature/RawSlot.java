/*
 * Reads a slot table in place from a FlatBuffers buffer. An absent name or type gives null, and
 * getTransform follows the stored offset to a new RawTransform over the same buffer, or gives null
 * when the field is absent.
 */
package rawarmature;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * The slot a display is drawn in.
 * Slots: 0 name, 1 type, 2 transform.
 */
public final class RawSlot extends Table {
    public RawSlot __assign(int i, ByteBuffer bb) {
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

    public RawTransform getTransform() {
        int o = __offset(8);
        return o != 0 ? new RawTransform().__assign(__indirect(o + bb_pos), bb) : null;
    }
}
