/*
 * Sign-in provider contract: build the sign-in Intent, decode its returned data, translate keys,
 * and sign out with a completion callback.
 */
package app.signin;

import android.content.Intent;

import app.callback.Callback2;

public interface SignInService {

    void setListener(Callback2 listener);

    String translate(String key);

    Intent getSignInIntent();

    SignInResult getSignInResultFromIntent(Intent data);

    void signOut(Runnable onSignedOut);
}
