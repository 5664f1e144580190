package subscription

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the store's page where the user manages the app's subscription. */
object SubscriptionNavigator {
    @JvmStatic
    fun getIntent(context: Context): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/account/subscriptions?package=" + context.packageName)
        return intent
    }
}
