package comments.ui

import android.app.Activity
import android.content.Intent
import app.signin.Callback2
import app.signin.SignInResult
import app.signin.SignInService

/**
 * A stand-in for the Google Sign-In client (Play services auth, not served here). Its sign-in
 * intent names Google's sign-in action; the result is read from the returned intent's extras
 * ("displayName", "email"), and the auth-code exchange with Google's server is not available.
 */
class GoogleAuthClient(private val activity: Activity) : SignInService {
    private var listener: Callback2? = null

    override fun setListener(listener: Callback2?) {
        this.listener = listener
    }

    override fun translate(key: String?): String {
        throw IllegalStateException("Google sign-in server is not available")
    }

    override fun getSignInIntent(): Intent {
        return Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(activity.packageName)
    }

    override fun getSignInResultFromIntent(data: Intent?): SignInResult? {
        val name = data?.getStringExtra("displayName") ?: return null
        val result = SignInResult()
        result.displayName = name
        return result
    }
}
