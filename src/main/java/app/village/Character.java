package app.village;

import app.collections.a_2;
import app.collections.b_2;

/**
 * The village characters; getCharacters holds them in declaration order.
 */
public enum Character {
    GRANDPA,
    GRANDMA;

    private static final a_2 characters = b_2.a(Character.values());

    public static a_2 getCharacters() {
        return characters;
    }
}
