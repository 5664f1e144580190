package rawarmature;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * An armature file, the root table of its .bin: the armatures, their frame rate and the format version.
 * Slots: 0 version, 1 frameRate, 2 armatures.
 */
public final class RawArmatureSet extends Table {
    /** Reads the root table in place from the buffer's current position. */
    public static RawArmatureSet getRootAsFbArmature(ByteBuffer bb) {
        bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        return new RawArmatureSet().__assign(bb.getInt(bb.position()) + bb.position(), bb);
    }

    public RawArmatureSet __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getVersion() {
        int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public int getFrameRate() {
        int o = __offset(6);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public RawArmature getArmature(int j) {
        int o = __offset(8);
        return o != 0 ? new RawArmature().__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public int getCount() {
        int o = __offset(8);
        return o != 0 ? __vector_len(o) : 0;
    }
}
