package report

import android.os.Handler
import android.os.Looper
import app.net.ClientHolder
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response
import server.ServerConfig
import java.io.IOException

/**
 * Sends one user weather observation to the app's server: a GET of the server path with
 * request=user_weather and the observation's parameters. The callback runs on the main thread
 * with true when the server answered with a success code.
 */
class WeatherReporter {
    /**
     * The send in flight; cancel() stops it and its callback.
     */
    class Call(private val call: okhttp3.Call) {
        fun cancel() {
            call.cancel()
        }
    }

    private var callback: ((Boolean) -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setCallback(callback: (Boolean) -> Unit) {
        this.callback = callback
    }

    fun send(params: Map<String, String>): Call {
        val url = ServerConfig.buildServerPath(null).toHttpUrl().newBuilder()
        url.addQueryParameter("request", "user_weather")
        for ((name, value) in params) {
            url.addQueryParameter(name, value)
        }
        val request = Request.Builder().url(url.build()).build()
        val call = ClientHolder.client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                if (call.isCanceled()) return
                finish(call, false)
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                val success = response.use { it.isSuccessful }
                if (call.isCanceled()) return
                finish(call, success)
            }
        })
        return Call(call)
    }

    private fun finish(call: okhttp3.Call, success: Boolean) {
        handler.post {
            if (!call.isCanceled()) callback?.invoke(success)
        }
    }
}
