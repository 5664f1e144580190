/*
 * Holds one shared zero-length serializer array, reused instead of allocating new ones.
 */
package app.serialization;

public abstract class EmptySerializers {
    public static final w4.b_2[] emptySerializers = new w4.b_2[0];
}
