package zenvaza;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * The atlas rectangle of a display object node (a FlatBuffers table, read in place). Its fields,
 * all strings, by slot: 0 x, 1 y, 2 width, 3 height.
 */
public final class FbProperty extends Table {
    public FbProperty __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getRole() {
        return string(4);
    }

    public String getFormat() {
        return string(6);
    }

    public String getKey() {
        return string(8);
    }

    public String getDataSource() {
        return string(10);
    }

    private String string(int slot) {
        int o = __offset(slot);
        return o != 0 ? __string(o + bb_pos) : null;
    }
}
