/*
 * Two-value enum whose entries are wrapped once in a cached ExtendedList returned by
 * getCharacters.
 */
package app.village;

import app.collections.EnumLookups;
import app.collections.ExtendedList;

public enum Character {
    GRANDPA,
    GRANDMA;

    private static final ExtendedList characters = EnumLookups.entriesOf(Character.values());

    public static ExtendedList getCharacters() {
        return characters;
    }
}
