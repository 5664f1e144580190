/*
 * Abstract factory producing a SignInService for an Activity; subclasses implement it.
 */
package app.platform;

import android.app.Activity;

import app.signin.SignInService;

public abstract class PresenterFactory {
    public abstract SignInService createPresenter(Activity activity);
}
