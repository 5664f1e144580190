/*
 * Exposes a private static flag through isEnabled; nothing here assigns it, so it reads false.
 */
package app.flags;

abstract public class ToggleState {
   private static boolean enabled = false;

   public static final boolean isEnabled() {
      return enabled;
   }
}
