package zenvaza;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * One region of a texture atlas file (a FlatBuffers table, read in place). Its fields, all
 * strings, by slot: 0 name, 1 x, 2 y, 3 width, 4 height, 5 rotated, 6 trimmed.
 */
public final class FbEntry extends Table {
    public FbEntry __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() {
        return string(4);
    }

    public String getDefault_() {
        return string(6);
    }

    public String getType() {
        return string(8);
    }

    public String getPrefix() {
        return string(10);
    }

    public String getSuffix() {
        return string(12);
    }

    public String getHint() {
        return string(14);
    }

    public String getHelp() {
        return string(16);
    }

    private String string(int slot) {
        int o = __offset(slot);
        return o != 0 ? __string(o + bb_pos) : null;
    }
}
