/*
 * Callback pair notified when a Callback2 subject is added or removed.
 */
package app.listeners;

import app.functions.Callback2;

public interface ItemListener {
   void onAdded(Callback2 subject);

   void onRemoved(Callback2 subject);

}
