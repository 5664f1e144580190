package zenvaza;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A texture atlas file, the root FlatBuffers table of its .bin: slot 0 holds its regions.
 */
public final class ZenvaZaList extends Table {
    /** Reads the root table in place from the buffer's current position. */
    public static ZenvaZaList create(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ZenvaZaList list = new ZenvaZaList();
        list.__reset(bb.getInt(bb.position()) + bb.position(), bb);
        return list;
    }

    public FbEntry getItemAt(int j) {
        int o = __offset(4);
        return o != 0 ? new FbEntry().__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public int getItemsLength() {
        int o = __offset(4);
        return o != 0 ? __vector_len(o) : 0;
    }
}
