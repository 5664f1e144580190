/*
 * Reports whether the running package name matches the sample app's package, ignoring case.
 */
package ui.touch;

import android.content.Context;

public abstract class SampleAppCheck {

    public static boolean isSampleApp(Context context) {
        String packageName = context.getPackageName();
        return packageName.equalsIgnoreCase("yo.valdero.sample");
    }
}
