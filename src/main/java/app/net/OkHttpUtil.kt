/*
 * Configures OkHttp clients and opens a blocking stream for a URI. createBuilder gives each client
 * the shared timeouts, a User-Agent that carries the app version and, when log is true, a logging
 * interceptor. openStream uses the client stored in ClientHolder, which must be assigned first.
 */
package app.net

import android.net.Uri
import debug.DebugFlags
import device.DeviceInfo
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import rs.core.print
import rs.core.severe
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.TimeUnit

object OkHttpUtil {
    @JvmStatic
    fun createBuilder(log: Boolean = true): OkHttpClient.Builder {
        val b = OkHttpClient.Builder()
        b.connectTimeout(TimeoutSettings.defaultTimeoutMs, TimeUnit.MILLISECONDS);
        b.callTimeout(TimeoutSettings.callTimeoutMs, TimeUnit.MILLISECONDS);
        b.readTimeout(TimeoutSettings.readTimeoutMs, TimeUnit.MILLISECONDS)
        b.writeTimeout(TimeoutSettings.writeTimeoutMs, TimeUnit.MILLISECONDS)
        b.addInterceptor(UserAgentInterceptor("YoWindow ${DeviceInfo.getAppVersion()} Android"))
        if (log) {
            val loggingInterceptor = HttpLoggingInterceptor()
            // Headers are logged only in debug builds; otherwise the interceptor is installed at
            // level NONE and logs nothing.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS.takeIf { DebugFlags.isDebug } ?: HttpLoggingInterceptor.Level.NONE
            b.addInterceptor(loggingInterceptor)
        }
        return b
    }

    private fun logMessage(msg: String, vararg args: Any?){
        val message = "OkHttpUtil: " + msg
        // msg is used as a format string, so a literal percent sign in it must be written as %%.
        val s = String.format(message, *args)
        print(s)

    }

    /**
     * Blocks the calling thread until the response headers arrive. It returns null when access is
     * locked, when the status is not 2xx, or when the URL or the connection fails. On success the
     * caller owns the body stream and must close it to release the connection.
     */
    fun openStream(uri: Uri): InputStream?{
        logMessage("fromOKHttp: uri=%s", uri)
        try {
            val client = ClientHolder.client
            val url = URL(uri.toString())

            val request = Request.Builder()
                    .url(url)
                    .build()

            if (InternetAccess.isLocked) return null
            val response: Response? = client.newCall(request).execute()
            if (response == null) {
                logMessage("fromOKHttp: response null")
                return null
            }
            if (!response.isSuccessful) {
                logMessage("fromOKHttp: response code=%d, success=%b", response.code, response.isSuccessful)
                response.close()
                return null
            }
            return response.body!!.byteStream()
        } catch (e: MalformedURLException) {
            severe(e)
        } catch (e: IOException) {
            severe(e)
        }
        return null
    }
}
