/*
 * Reads a key frame from a FlatBuffers buffer; each getter looks up its slot in the vtable and
 * returns null, false, 0 or 0f when the field is absent.
 */
package rawarmature;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * A key frame; time in frames (text).
 * Slots: 0 time, 1 label, 2 tag, 3 hidden, 4 weight, 5 transform, 6 anchorX, 7 anchorY.
 */
public final class RawFrame extends Table {
    public RawFrame __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getTime() {
        int o = __offset(4);
        // Time is stored as a string, so it must be parsed before any arithmetic; it is null when
        // absent.
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getLabel() {
        int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getTag() {
        int o = __offset(8);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public boolean getHidden() {
        int o = __offset(10);
        return o != 0 && bb.get(o + bb_pos) != 0;
    }

    public int getWeight() {
        int o = __offset(12);
        // An absent weight reads as 0.
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public RawTransform getTransform() {
        int o = __offset(14);
        return o != 0 ? new RawTransform().__assign(__indirect(o + bb_pos), bb) : null;
    }

    public float getAnchorX() {
        // Anchor slots 6 and 7 sit at vtable offsets 16 and 18, that is 4 plus 2 bytes per slot.
        int o = __offset(16);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0f;
    }

    public float getAnchorY() {
        int o = __offset(18);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0f;
    }
}
