/*
 * Returns a new empty Intent with no action, data or extras; the context argument is ignored.
 */
package app.intent2;

import android.content.Context;
import android.content.Intent;

public abstract class IntentFactory {

  public static Intent createIntent(Context context) {
    return new Intent();
  }
}
