/*
 * Serializer interface that also reports child and type-parameter serializers; Defaults supplies
 * the shared empty array.
 */
package app.serialization;

public interface CompositeSerializer extends w4.b_2 {
    w4.b_2[] childSerializers();

    w4.b_2[] typeParametersSerializers();

    // Fallback for typeParametersSerializers(): no type parameter serializers.
    public static abstract class Defaults {
        /**
         * Ignores its argument and returns the same shared instance on every call.
         */
        public static w4.b_2[] defaultChildSerializers(CompositeSerializer serializer) {
            return EmptySerializers.emptySerializers;
        }
    }
}
