/*
 * Error subtype whose protected constructor hands a null RsError to the superclass; the cast
 * selects that constructor overload.
 */
package rs.lib.android.util;

import rs.core.RsError;

public class RsAndroidError extends RsError {
    protected RsAndroidError() {
        super((RsError) null);
    }
}
