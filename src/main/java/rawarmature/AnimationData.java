/*
 * Reads an animation's fields straight from a FlatBuffers buffer. __assign points the table at a
 * position, and each getter looks up its field in the vtable and falls back to a default when the
 * field is absent. Frames and timelines are vectors of table offsets, read one at a time through
 * the getters and their counts.
 */
package rawarmature;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * An animation of an armature; duration in frames.
 * Slots: 0 name, 1 duration, 2 loop, 3 opacity, 4 frames, 5 timelines.
 */
public final class AnimationData extends Table {
    public AnimationData __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        // Returns this, so a fresh object can be assigned and used in one expression.
        return this;
    }

    public String getName() {
        // Vtable offset 4 is slot 0, and each later slot adds 2 bytes, so slot 5 sits at 14.
        int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public float getDuration() {
        int o = __offset(6);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0f;
    }

    public int getLoop() {
        int o = __offset(8);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public float getOpacity() {
        int o = __offset(10);
        // An absent opacity reads as 1, fully opaque, not 0.
        return o != 0 ? bb.getFloat(o + bb_pos) : 1f;
    }

    public RawFrame getFrame(int j) {
        int o = __offset(12);
        // Each vector element is a 4-byte offset; j is not range-checked, so it must stay below
        // getFrameCount.
        return o != 0 ? new RawFrame().__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public int getFrameCount() {
        int o = __offset(12);
        return o != 0 ? __vector_len(o) : 0;
    }

    public RawTimeline getTimeline(int j) {
        int o = __offset(14);
        return o != 0 ? new RawTimeline().__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public int getTimelineCount() {
        int o = __offset(14);
        return o != 0 ? __vector_len(o) : 0;
    }
}
