/*
 * Fetches an auth token and radar capabilities as child tasks of a CompositeTask, reusing the
 * cached token and capabilities in YoModel.radar while they are still usable. doInit takes either
 * the cached token or requestAuthToken, and both paths end in requestCapabilitiesIfNeeded. That
 * step either copies the cached capabilities or adds an authorized GET. The auth step creates
 * result and the capabilities step fills result.capabilities. Failures only log and return,
 * leaving result null or its capabilities unset, so callers must check both.
 */
package yo.lib.mp.model.radar

import runtime.Clock
import device.DeviceInfo
import app.json.JsonUtils
import app.net.HttpGetTextTask
import app.net.JsonPostTask
import app.net.TaskFactory
import kotlinx.serialization.json.JsonElement
import rs.core.p
import rs.core.task.CompositeTask
import yo.lib.mp.model.YoModel

/**
 * Load capabilities from the server.
 */
class CapabilitiesLoadTask(private val baseUrl: String,
                           private val user: String,
                           private val password: String) : CompositeTask() {
    /**
     * Null until a token is available; its capabilities stay null until cached or fetched
     * capabilities are attached.
     */
    var result: CapabilitiesLoadTaskResult? = null
        private set

    override fun doInit() {
        check(baseUrl.length > 0)
        val radar = YoModel.radar
        if (radar.isAuthenticationDatValid()) {
            p("YoRadar", "using cached token ...")
            // The cached auth data must carry authHeaderValue, because requestCapabilities
            // requires it to be non-null.
            result = CapabilitiesLoadTaskResult(radar.authenticationData, null)
            requestCapabilitiesIfNeeded()
        } else {
            requestAuthToken()
        }
    }

    private fun requestAuthToken() {
        p("YoRadar", "requestAuthToken")
        check(baseUrl.length > 0)
        var url = RadarServer.buildAuthUrl(baseUrl, user, password)
        val deviceInfo = DeviceInfo.instance
        // Below SDK 21, the URL built from user and password is replaced by a fixed endpoint, so
        // the credentials are not part of that request.
        if (deviceInfo.isAndroid() && deviceInfo.sdkVersion() < 21) {
            // Android versions below 21 use a separate endpoint
            url = "https://radar.weather.example/authorize/hlep"
        }
        val task: JsonPostTask = TaskFactory.instance.createJsonPostTask(url, "")

        task.onFinishSignal.listen { handleAuthTaskFinish(task) }
        add(task)
    }

    private fun handleAuthTaskFinish(task: JsonPostTask) {
        val error = task.error
        val responseText: String? = task.responseText
        val isResponseEmpty = responseText == null || responseText.length == 0
        p("YoRadar", "handleAuthTaskFinish error=" + error
                + ", response empty=" + isResponseEmpty)
        if (task.error != null) {
            return
        }

        val text: String? = task.responseText
        if (text == null || text.length == 0) {
            return
        }

        val responseJson: JsonElement = JsonUtils.parseElement(text)
        val authData: AuthenticationData? = AuthenticationData.parseJson(responseJson)
        val accessToken: String? = authData?.accessToken
        // A missing or empty token ends the task with result still null, and no capabilities
        // request is made.
        if (authData == null || accessToken == null || accessToken.length == 0) {
            p("YoRadar", "auth token missing")
            return
        }
        authData.timestamp = Clock.now()
        // The header value becomes "Bearer <token>", which requestCapabilities sends as the
        // Authorization header.
        authData.authHeaderValue = "Bearer " + authData.accessToken
        result = CapabilitiesLoadTaskResult(authData, null)
        requestCapabilitiesIfNeeded()
    }

    private fun requestCapabilities() {
        p("YoRadar", "requestCapabilities")
        val url = RadarServer.buildCapabilitiesUrl(baseUrl)
        val capsTask: HttpGetTextTask = TaskFactory.instance.createStringTask(url)

        // checkNotNull throws IllegalStateException if result or its header value is missing; this
        // is reached only after result has been set with auth data.
        val authHeaderValue = checkNotNull(result?.authenticationData?.authHeaderValue)
        capsTask.headers = mapOf("Authorization" to authHeaderValue)
        capsTask.onFinishSignal.listenOnce { handleCapsTaskFinish(capsTask) }
        add(capsTask)
    }

    private fun handleCapsTaskFinish(task: HttpGetTextTask) {
        val error = task.error
        val responseText = task.responseText
        val isResponseEmpty = responseText == null || responseText.length == 0
        p("YoRadar", "handleCapsTaskFinish error=" + error
                + ", response empty=" + isResponseEmpty)
        if (task.error != null) {
            return
        }

        val responseText2 = task.responseText
        if (responseText2 == null || responseText2.length == 0) {
            p("YoRadar", "handleCapsTaskFinish response null or empty")
            return
        }

        val responseJson: JsonElement = JsonUtils.parseElement(responseText2)
        val capabilitiesData: CapabilitiesData? = CapabilitiesData.parseJson(responseJson)
        if (capabilitiesData == null) {
            p("YoRadar", "handleCapsTaskFinish invalid json")
            return
        }
        val capabilities = Capabilities(capabilitiesData, Clock.now())
        // Attaches the capabilities to the result created by the auth step, keeping its
        // authentication data.
        result?.capabilities = capabilities
    }

    private fun requestCapabilitiesIfNeeded() {
        val radar = YoModel.radar
        radar.getCapabilities()?.let { cachedCapabilities ->
            val now = Clock.now()
            // Cached capabilities are reused while younger than the timeout. With a 600000 ms
            // timeout, capabilities stamped 300000 ms ago are reused, while capabilities stamped
            // 700000 ms ago trigger a new request.
            if (now - cachedCapabilities.timestamp < radar.capabilitiesExpiredTimeoutMs) {
                p("YoRadar", "using cached capabilities ...")
                // Keeps the auth data already in result, which may be a token that was just fetched.
                result?.capabilities = cachedCapabilities
                return
            }
        }
        requestCapabilities()
    }
}
