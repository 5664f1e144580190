/*
 * Holds two public, non-final int layout ids, readable and reassignable from any class.
 */
package app.natives;

public abstract class LayoutResources {
   public static int firstLayout = 2131558819;
   public static int secondLayout = 2131558820;
}
