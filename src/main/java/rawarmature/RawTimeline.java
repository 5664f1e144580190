/*
 * Reads a timeline table in place from a FlatBuffers buffer. __assign points it at a table, and
 * each getter finds its field through the vtable, where slot n sits at offset 4 + 2n (slot 5,
 * frames, is 14). Absent fields fall back to defaults instead of failing.
 */
package rawarmature;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * A timeline of an animation.
 * Slots: 0 name, 1 opacity, 2 fontSize, 3 layoutX, 4 layoutY, 5 frames.
 */
public final class RawTimeline extends Table {
    public RawTimeline __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() {
        int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public float getOpacity() {
        int o = __offset(6);
        // An absent opacity reads as 1, fully opaque, while the other floats default to 0.
        return o != 0 ? bb.getFloat(o + bb_pos) : 1f;
    }

    public float getFontSize() {
        int o = __offset(8);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0f;
    }

    public float getLayoutX() {
        int o = __offset(10);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0f;
    }

    public float getLayoutY() {
        int o = __offset(12);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0f;
    }

    public RawFrame getFrame(int j) {
        int o = __offset(14);
        return o != 0 ? new RawFrame().__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public int getFrameCount() {
        int o = __offset(14);
        return o != 0 ? __vector_len(o) : 0;
    }
}
