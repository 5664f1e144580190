/*
 * Holds the shared OkHttp client, which must be assigned before any read, because an unset
 * lateinit throws.
 */
package app.net

import okhttp3.OkHttpClient

object ClientHolder {
    @JvmStatic
    lateinit var client: OkHttpClient
}
