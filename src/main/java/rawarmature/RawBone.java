/*
 * Reads a bone's fields from a FlatBuffers buffer; each getter looks up its slot and returns a
 * default when the field was not written.
 */
package rawarmature;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * A bone of an armature.
 * Slots: 0 name, 1 label, 2 scale, 3 enabled, 4 selected, 5 transform.
 */
public final class RawBone extends Table {
    public RawBone __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() {
        int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getLabel() {
        int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public float getScale() {
        int o = __offset(8);
        // A missing scale reads as 1, so the bone keeps its size.
        return o != 0 ? bb.getFloat(o + bb_pos) : 1f;
    }

    public boolean getEnabled() {
        int o = __offset(10);
        // Booleans are stored as one byte; a missing field reads as false.
        return o != 0 && bb.get(o + bb_pos) != 0;
    }

    public boolean getSelected() {
        int o = __offset(12);
        return o != 0 && bb.get(o + bb_pos) != 0;
    }

    public RawTransform getTransform() {
        int o = __offset(14);
        // Returns null when no transform was written.
        return o != 0 ? new RawTransform().__assign(__indirect(o + bb_pos), bb) : null;
    }
}
