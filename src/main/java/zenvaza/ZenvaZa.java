package zenvaza;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A display object node of a sprite tree file (a FlatBuffers table; the root of its .bin). Slots:
 * 0 name, 1 type, 2 label, 3 key, 4 tag, 5 defaultValue, 6 unit, 7 comment, 8 source (strings),
 * 9 meta (FbProperty), 10 properties ([FbProperty]), 11 children ([ZenvaZa]).
 */
public final class ZenvaZa extends Table {
    /** Reads the root table in place from the buffer's current position. */
    public static ZenvaZa create(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return new ZenvaZa().__assign(bb.getInt(bb.position()) + bb.position(), bb);
    }

    public ZenvaZa __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() {
        return string(4);
    }

    public String getType() {
        return string(6);
    }

    public String getLabel() {
        return string(8);
    }

    public String getKey() {
        return string(10);
    }

    public String getTag() {
        return string(12);
    }

    public String getDefaultValue() {
        return string(14);
    }

    public String getUnit() {
        return string(16);
    }

    public String getComment() {
        return string(18);
    }

    public String getSource() {
        return string(20);
    }

    public FbProperty getMeta() {
        int o = __offset(22);
        return o != 0 ? new FbProperty().__assign(__indirect(o + bb_pos), bb) : null;
    }

    public FbProperty getPropertiesAt(int j) {
        int o = __offset(24);
        return o != 0 ? new FbProperty().__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public int getPropertiesLength() {
        int o = __offset(24);
        return o != 0 ? __vector_len(o) : 0;
    }

    public ZenvaZa getChildAt(int j) {
        int o = __offset(26);
        return o != 0 ? new ZenvaZa().__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public int getChildrenLength() {
        int o = __offset(26);
        return o != 0 ? __vector_len(o) : 0;
    }

    private String string(int slot) {
        int o = __offset(slot);
        return o != 0 ? __string(o + bb_pos) : null;
    }
}
