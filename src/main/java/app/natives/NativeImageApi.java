/*
 * Declares native image operations on raw byte pixel buffers, with dimensions or info passed as
 * int arrays; resize and loadFromMemory return a byte array, while the others return void or a
 * boolean.
 */
package app.natives;

public interface NativeImageApi {
   byte[] loadFromMemory(byte[] data, int length, int[] info);

   boolean getBasicInfo(byte[] data, int[] info);

   byte[] resize(byte[] pixels, int[] size, int newWidth, int newHeight, int channels, boolean smooth);

   void invert(byte[] pixels);

   void gaussianBlur(byte[] pixels, int[] size, int radius, int channels);

   void setTransparentColor(byte[] pixels, int channels, long color);

   void copyChannel(byte[] source, byte[] target, int sourceChannel, int targetChannel, int channels);

   void blend(byte[] source, byte[] target, int[] size, int mode);
}
