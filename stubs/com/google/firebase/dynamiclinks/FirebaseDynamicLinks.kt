// A stand-in for Firebase Dynamic Links (an outside service that can't be had): a link is built
// from its parts as the builder is told, but there is no link server to shorten it, so
// buildShortDynamicLink() gives a task that fails and callers use their long link instead.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {

    fun createDynamicLink(): DynamicLink.Builder = DynamicLink.Builder()

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = instance
    }
}

class DynamicLink private constructor() {

    class Builder {
        private var link: Uri? = null
        private var domainUriPrefix: String? = null
        private var minimumVersion = 0
        private var iosBundleId: String? = null

        fun setLink(value: Uri): Builder {
            link = value
            return this
        }

        fun setDomainUriPrefix(value: String): Builder {
            domainUriPrefix = value
            return this
        }

        fun setAndroidParameters(parameters: AndroidParameters): Builder {
            minimumVersion = parameters.minimumVersion
            return this
        }

        fun setIosParameters(parameters: IosParameters): Builder {
            iosBundleId = parameters.bundleId
            return this
        }

        /** No link server here: the task fails with the long link it could not shorten. */
        fun buildShortDynamicLink(suffix: Int): Task<ShortDynamicLink> {
            return Tasks.forException(
                IllegalStateException("Dynamic link service not available, link=$link, prefix=$domainUriPrefix, suffix=$suffix")
            )
        }
    }

    class AndroidParameters private constructor(val minimumVersion: Int) {
        class Builder {
            private var minimumVersion = 0

            fun setMinimumVersion(value: Int): Builder {
                minimumVersion = value
                return this
            }

            fun build(): AndroidParameters = AndroidParameters(minimumVersion)
        }
    }

    class IosParameters private constructor(val bundleId: String) {
        class Builder(private val bundleId: String) {
            fun build(): IosParameters = IosParameters(bundleId)
        }
    }
}

/** A shortened link and its preview page, as the link server would give them. */
interface ShortDynamicLink {
    val shortLink: Uri?
    val previewLink: Uri?
}
