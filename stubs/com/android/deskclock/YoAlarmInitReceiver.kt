package com.android.deskclock

import android.content.Context

/**
 * A stand-in for the alarm clock module's start-up hook (com.android.deskclock), which is not in
 * the tree: the alarm clock itself (its alarm store, scheduler and ringing screen) would outgrow
 * every caller here. The app calls [initAlarms] once it is ready; with no alarm clock there are no
 * stored alarms to schedule again, so nothing is done.
 */
object YoAlarmInitReceiver {
    @JvmStatic
    fun initAlarms(context: Context?) {
    }
}
