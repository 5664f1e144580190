/*
 * Encoder interface joining value and structure encoding with access to a JsonTextCodec
 * descriptor.
 */
package serial;

public interface ElementHolder extends codec.ValueEncoder, codec.StructureEncoder {
    JsonTextCodec getDescriptor();
}
