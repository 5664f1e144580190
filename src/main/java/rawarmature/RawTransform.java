package rawarmature;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * A transform of the armature file: position, rotation and skew in degrees, scale, and the display offset as text.
 * Slots: 0 x, 1 y, 2 rotation, 3 skew, 4 scaleX, 5 scaleY, 6 translateX, 7 translateY.
 */
public final class RawTransform extends Table {
    public RawTransform __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public float getX() {
        int o = __offset(4);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0f;
    }

    public float getY() {
        int o = __offset(6);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0f;
    }

    public float getRotation() {
        int o = __offset(8);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0f;
    }

    public float getSkew() {
        int o = __offset(10);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0f;
    }

    public float getScaleX() {
        int o = __offset(12);
        return o != 0 ? bb.getFloat(o + bb_pos) : 1f;
    }

    public float getScaleY() {
        int o = __offset(14);
        return o != 0 ? bb.getFloat(o + bb_pos) : 1f;
    }

    public String getTranslateX() {
        int o = __offset(16);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getTranslateY() {
        int o = __offset(18);
        return o != 0 ? __string(o + bb_pos) : null;
    }
}
