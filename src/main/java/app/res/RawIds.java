/*
 * Holds raw resource ids as literal ints in public, non-final static fields.
 */
package app.res;

public abstract class RawIds {

    public static int rule_special_character = 2131689472;
    public static int rule_double_vowel = 2131689485;



}
