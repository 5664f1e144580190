/*
 * Keeps decoded image pixels as a byte array with their width, height and bytes per pixel, and
 * converts them to and from Android Bitmaps. load decodes file bytes through BitmapFactory and
 * repacks the ARGB ints as RGBA bytes. toBitmap reverses that, expanding one-byte grey to opaque
 * ARGB. resize goes through a scaled Bitmap and back. A null data array marks the pixels as
 * released; recycle, release and dispose each set it.
 */
package bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import rs.core.RsError;

/**
 * Decoded pixels kept in memory for upload to a texture: data holds width * height *
 * bytesPerPixel bytes, RGBA (4 bytes a pixel) or grey (1 byte a pixel), rows top to bottom.
 */
public class CachedBitmap {
    private byte[] data;
    private int width;
    private int height;
    private int bytesPerPixel = 4;
    private int channels = 4;

    public CachedBitmap() {
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] value) {
        data = value;
    }

    public byte[] getPixels() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int value) {
        width = value;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int value) {
        height = value;
    }

    public int getBytesPerPixel() {
        return bytesPerPixel;
    }

    public void setBytesPerPixel(int value) {
        bytesPerPixel = value;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int value) {
        channels = value;
    }

    /** Colour components a pixel: 1 (grey) or 4 (RGBA). */
    public int getComponents() {
        return bytesPerPixel;
    }

    public boolean isRecycled() {
        return data == null;
    }

    public void load(byte[] fileData) throws RsError {
        load(fileData, 0);
    }

    /** Decodes an image file (JPEG, PNG, WebP, HEIF) into RGBA pixels. */
    public void load(byte[] fileData, int loadFlags) throws RsError {
        Bitmap bmp;
        try {
            // An OutOfMemoryError while decoding becomes an RsError. Bytes that BitmapFactory
            // cannot read give null instead, which the check below handles.
            bmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
        } catch (OutOfMemoryError e) {
            throw new RsError("outOfMemory", "Out of memory in CachedBitmap.load()");
        }
        if (bmp == null) {
            throw new RsError("decodeError", "Image data can not be decoded");
        }
        setFromBitmap(bmp);
        // The pixels have already been copied into data, so the platform bitmap can be freed at
        // once.
        bmp.recycle();
    }

    private void setFromBitmap(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // getPixels fills one ARGB int per pixel, row after row, with a stride of w.
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            // Repacks ARGB as RGBA: red from bits 16 to 23, green from 8 to 15, blue from 0 to 7,
            // and alpha from the top byte through the unsigned shift. For example, 0x80FF0000
            // becomes the bytes FF, 00, 00, 80.
            rgba[i * 4] = (byte) (p >> 16);
            rgba[i * 4 + 1] = (byte) (p >> 8);
            rgba[i * 4 + 2] = (byte) p;
            rgba[i * 4 + 3] = (byte) (p >>> 24);
        }
        data = rgba;
        width = w;
        height = h;
        // After a decode the layout is RGBA, whatever it was before.
        bytesPerPixel = 4;
        channels = 4;
    }

    public Bitmap toBitmap() {
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            // A grey byte becomes an opaque pixel with that value in red, green and blue. For
            // example, 0x40 gives 0xFF404040.
            if (bytesPerPixel == 1) {
                int g = data[i] & 0xff;
                argb[i] = 0xff000000 | (g << 16) | (g << 8) | g;
            } else {
                int o = i * 4;
                // The 0xff masks undo Java's signed bytes before each value is shifted back into
                // ARGB order.
                argb[i] = ((data[o + 3] & 0xff) << 24) | ((data[o] & 0xff) << 16) | ((data[o + 1] & 0xff) << 8) | (data[o + 2] & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Scales the pixels to w x h; filter non-zero smooths. Grey stays grey. */
    public void resize(int w, int h, int filter) {
        // Does nothing once the pixels are released, or when the size is already w by h.
        if (data == null || (w == width && h == height)) {
            return;
        }
        // Kept because setFromBitmap resets the layout to RGBA.
        int oldBytes = bytesPerPixel;
        Bitmap src = toBitmap();
        Bitmap scaled = Bitmap.createScaledBitmap(src, w, h, filter != 0);
        setFromBitmap(scaled);
        src.recycle();
        scaled.recycle();
        // Grey input comes back as RGBA with equal channels, so taking the first byte of each
        // pixel restores one byte per pixel at the new size.
        if (oldBytes == 1) {
            byte[] grey = new byte[w * h];
            for (int i = 0; i < grey.length; i++) {
                grey[i] = data[i * 4];
            }
            data = grey;
            bytesPerPixel = 1;
            channels = 1;
        }
    }

    public void recycle() {
        data = null;
    }

    public void release() {
        recycle();
    }

    public void dispose() {
        recycle();
    }

    /** An ISO-BMFF file whose brand is a HEIF one (heic, heix, hevc, mif1, msf1, ...). */
    public static boolean isHeif(byte[] fileData) {
        // The box type sits at bytes 4 to 7 and the major brand at bytes 8 to 11, so fewer than 12
        // bytes cannot hold both.
        if (fileData == null || fileData.length < 12) {
            return false;
        }
        if (fileData[4] != 'f' || fileData[5] != 't' || fileData[6] != 'y' || fileData[7] != 'p') {
            return false;
        }
        // Only the major brand is compared, as four ASCII characters.
        String brand = new String(fileData, 8, 4, java.nio.charset.StandardCharsets.US_ASCII);
        return brand.equals("heic") || brand.equals("heix") || brand.equals("hevc") || brand.equals("hevx")
                || brand.equals("mif1") || brand.equals("msf1") || brand.equals("heim") || brand.equals("heis");
    }
}
