/*
 * Decoder interface joining value and structure decoding and exposing a JsonElement and a
 * JsonTextCodec descriptor.
 */
package serial;

import kotlinx.serialization.json.JsonElement;

public interface JsonCodec extends codec.ValueDecoder, codec.StructureDecoder {
    JsonElement toJsonElement();

    JsonTextCodec getDescriptor();
}
