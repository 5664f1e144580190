// A stand-in for the Google sign-in client (an outside service that can't be had here). It signs
// in the account a run names: StandInSignIn.account, or the system property "signin.account".
// The sign-in intent carries that account; the result read back from it names the account, and
// the code exchanged for an access token gives a token that names it as well, which the comments
// server stand-in (stubs/server/LocalCommentsServer.kt) turns into that commenter. Sign-out
// forgets nothing on any server; it only reports that it is done.
package app.signin

import android.app.Activity
import android.content.Intent
import app.callback.Callback2

object StandInSignIn {
    const val EXTRA_ACCOUNT = "standin.signin.account"
    const val TOKEN_PREFIX = "standin-google-token:"

    /** The account the next sign-in signs in; null falls back to the system property. */
    @JvmStatic
    var account: String? = null

    fun currentAccount(): String? = account ?: System.getProperty("signin.account")
}

class StandInSignInService(private val activity: Activity) : SignInService {
    private var listener: Callback2? = null

    override fun setListener(listener: Callback2?) {
        this.listener = listener
    }

    /** The code is the account name the sign-in gave; the token names the same account. */
    override fun translate(key: String?): String? {
        if (key.isNullOrEmpty()) return null
        return StandInSignIn.TOKEN_PREFIX + key
    }

    override fun getSignInIntent(): Intent {
        val intent = Intent("app.signin.STAND_IN_SIGN_IN")
        intent.setPackage(activity.packageName)
        val account = StandInSignIn.currentAccount()
        if (account != null) {
            intent.putExtra(StandInSignIn.EXTRA_ACCOUNT, account)
        }
        return intent
    }

    /** No account in the intent: the sign-in was cancelled, so there is no result. */
    override fun getSignInResultFromIntent(data: Intent?): SignInResult? {
        val account = data?.getStringExtra(StandInSignIn.EXTRA_ACCOUNT) ?: return null
        val result = SignInResult()
        result.displayName = account
        return result
    }

    override fun signOut(onSignedOut: Runnable) {
        onSignedOut.run()
    }
}
