/*
 * Holds two public, non-final int ids that any class can read or reassign.
 */
package app.natives;

public abstract class IdResources {
   public static int firstId = 2131362435;
   public static int secondId = 2131362801;
}
