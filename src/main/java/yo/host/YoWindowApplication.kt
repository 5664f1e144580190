/*
 * Application entry point that prepares the process. It installs MultiDex, and in the main process
 * it creates the Host and starts billing. The Host is skipped when the current process name
 * contains ":Metrica". Configuration changes are forwarded to the Host only after it has been
 * created.
 */
package yo.host

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Process
import androidx.multidex.MultiDex
import app.device.info.DeviceUtils
import rs.core.p
import app.host.Host
import yo.app.AppCenterInitializer
import yo.app.R

class YoWindowApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex is installed in attachBaseContext so that later code can load classes from
        // secondary dex files.
        MultiDex.install(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!Host.isCreated) {
            return
        }
        Host.onOrientationChange(newConfig)
    }

    override fun onCreate() {
        super.onCreate()
        p("YoWindowApplication.onCreate(), isMainProcess=" + DeviceUtils.isRunningInMainProcess(this))
        // Non-main processes skip all further setup.
        if (!DeviceUtils.isRunningInMainProcess(this)) {
            return
        }
        this.setTheme(R.style.AppBaseTheme)
        // A null name, meaning no running process matched this pid, still lets the Host be
        // created.
        val processName = this.currentProcessName()
        // The AppMetrica process does not get the host attached
        if (processName == null || !processName.contains(":Metrica")) {
            Host.onCreate(this)
        }

        AppCenterInitializer.initBilling()
    }

    /**
     * Scans the running app processes for this pid. It returns null if the list is null or no
     * entry matches.
     */
    private fun currentProcessName(): String? {
        val myPid = Process.myPid()
        val am = this.getSystemService("activity") as ActivityManager
        val apps = am.runningAppProcesses
        var processName: String? = null

        if (apps != null) {
            for (info in apps) {
                if (info.pid == myPid) {
                    processName = info.processName
                    break
                }
            }
        }

        return processName
    }
}
