/*
 * Drives a callback-based sign-in flow. signIn asks authService for an intent and hands it to
 * signInLauncher with request code RC_SIGN_IN, and the host later passes the result to
 * onActivityResult. That result either gives a value that goes straight to tokenListener, or a
 * code that requestAccessToken exchanges on the IO dispatcher before reporting it. loadingListener
 * is called with true and false around that work. authService must be set before signIn or
 * onActivityResult, which throw IllegalStateException without it, and onCleared cancels the
 * pending exchange and drops every listener and the service.
 */
package app.comments

import android.content.Intent
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.log.CommentLogger
import app.signin.SignInService

class SignInViewModel: ViewModel() {
	var loadingListener: ((Boolean) -> Unit)? = null
	var tokenListener: ((String?) -> Unit)? = null
	var signOutListener: (() -> Unit)? = null
	var signInLauncher: ((Intent, Int) -> Unit)? = null

	var errorListener: ((String, Int) -> Unit)? = null

	var authService: SignInService? = null


	private fun onSignedOut() {
		loadingListener?.invoke(false)
		this.signOutListener?.invoke()
	}

	/**
	 * Holds the latest exchange job so that cancelTokenRequest and onCleared can stop it.
	 */
	private var tokenJob: Job? = null

	private fun requestAccessToken(serverAuthCode: String) {
		CommentLogger.logInfo("SignInViewModel", "requestAccessToken:")
		// Failures other than cancellation, including a missing authService or a throwing
		// translate, come here: the loading state is cleared and tokenListener gets null, so a
		// null token means the exchange failed.
		val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
			throwable.printStackTrace()
			loadingListener?.invoke(false)
			tokenListener?.invoke(null)
		}
		// A standalone scope on Dispatchers.Main, so the listeners run on the main thread and the
		// job lasts until cancelTokenRequest cancels it.
		tokenJob = CoroutineScope(exceptionHandler + Dispatchers.Main).launch {
			loadingListener?.invoke(true)
			val service = authService ?: throw IllegalStateException("Required value was null.")
			// The auth code is exchanged for an access token off the main thread
			val accessToken = withContext(Dispatchers.IO) {
				service.translate(serverAuthCode)
			}
			loadingListener?.invoke(false)
			tokenListener?.invoke(accessToken)
		}
	}

	/**
	 * Returns true for RC_SIGN_IN even when data is null or nothing usable came back, and false
	 * for any other code so the caller can handle it.
	 */
	fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) :Boolean{
		CommentLogger.logInfo("SignInViewModel", "onActivityResult: resultCode=$resultCode")
		when (requestCode) {
			RC_SIGN_IN -> {
				if (data == null) return true
				val authService = authService ?: throw IllegalStateException("Required value was null.")
				val signInResult = authService.getSignInResultFromIntent(data)
				val account = signInResult?.email
				CommentLogger.logInfo("SignInViewModel", "onActivityResult: received idToken ${account!=null}")

				val serverAccessToken = account
				// A non-null email ends the flow here: it is reported as the token and no exchange
				// runs.
				if (serverAccessToken != null) {
					tokenListener?.invoke(account)
					return true
				}
				// displayName is only used when there is no email; with neither, errorListener
				// gets code 1.
				val serverAuthCode = signInResult?.displayName
				if (serverAuthCode != null) {
					requestAccessToken(serverAuthCode)
					return true
				}
				errorListener?.invoke("Sign In Error!", 1)
				return true
			}
		}
		return false
	}

	fun signIn() {
		CommentLogger.logInfo("SignInViewModel", "onSignIn:")
		val authService = authService ?: throw IllegalStateException("Required value was null.")
		val intent = authService.getSignInIntent()
		this.signInLauncher?.invoke(intent, RC_SIGN_IN)
	}

	fun signOut() {
		CommentLogger.logInfo("SignInViewModel", "onSignOut:")
		loadingListener?.invoke(true)
		// The service calls onSignedOut when it is done, which turns the loading state off before
		// signOutListener runs.
		this.authService?.signOut(this::onSignedOut)
	}

	fun cancelTokenRequest() {
		tokenJob?.cancel()
		tokenJob = null;
	}

	override fun onCleared() {
		// Cancelling before the fields are nulled stops a pending exchange from resuming and
		// calling into the listeners.
		cancelTokenRequest()
		signInLauncher = null
		loadingListener = null
		tokenListener = null
		signOutListener = null
		errorListener = null
		authService = null
	}

	companion object {
		private const val RC_SIGN_IN = 111
	}
}
