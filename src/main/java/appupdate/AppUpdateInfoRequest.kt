package appupdate

import rs.core.task.Task2

/**
 * Asks the store for the update info; the info is set before the task finishes.
 */
abstract class AppUpdateInfoRequest : Task2() {
    private var info: UpdateInfo? = null

    fun getInfo(): UpdateInfo? = info

    fun setInfo(value: UpdateInfo) {
        info = value
    }
}
