/*
 * Creates the loader task, always a ZenvaZaLoadTask for the given locator and builder id.
 */
package app.dob

import zenvaza.ZenvaZaLoadTask
import resource.ResourceLocator

object LoaderTaskFactory {
    fun create(locator: ResourceLocator, builderId: String): LoaderTask {
        return ZenvaZaLoadTask(locator, builderId)
    }
}
