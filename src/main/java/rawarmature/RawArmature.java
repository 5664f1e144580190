/*
 * Reads an armature table from a FlatBuffers buffer. Bones and animations are vectors of table
 * offsets, and the skin is a single nested table. A missing field gives null or a count of 0.
 */
package rawarmature;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * An armature: its bones, skin and animations.
 * Slots: 0 name, 1 bones, 2 skin, 3 animations.
 */
public final class RawArmature extends Table {
    public RawArmature __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() {
        int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public RawBone getBone(int j) {
        int o = __offset(6);
        // Each call makes a new RawBone; j must be below getBoneCount.
        return o != 0 ? new RawBone().__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public int getBoneCount() {
        int o = __offset(6);
        return o != 0 ? __vector_len(o) : 0;
    }

    public RawSkin getSkin() {
        int o = __offset(8);
        // A nested table field holds an offset relative to itself, and __indirect turns it into
        // the skin's position.
        return o != 0 ? new RawSkin().__assign(__indirect(o + bb_pos), bb) : null;
    }

    public AnimationData getAnimation(int j) {
        int o = __offset(10);
        return o != 0 ? new AnimationData().__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public int getAnimationCount() {
        int o = __offset(10);
        return o != 0 ? __vector_len(o) : 0;
    }
}
