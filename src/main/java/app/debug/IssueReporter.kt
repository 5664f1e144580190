package app.debug

import android.content.Intent
import androidx.fragment.app.Fragment
import app.locale.LocaleManager
import device.DeviceInfo

/**
 * The help screen's "report an issue": opens the system's send sheet with a plain report (the app
 * version, the system and the window's details), for the user to send where they choose.
 */
class IssueReporter(private val fragment: Fragment, private val windowDetails: String) {

    fun open() {
        val text = "version=" + DeviceInfo.getAppVersion() + "\n" + DeviceInfo.getSystemInfo() + "\n" + windowDetails
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, LocaleManager.getString("Report an issue"))
        intent.putExtra(Intent.EXTRA_TEXT, text)
        fragment.startActivity(Intent.createChooser(intent, LocaleManager.getString("Report an issue")))
    }
}
