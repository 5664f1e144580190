/*
 * Signs a commenter in with a Google access token in three steps. It fetches a new commenter
 * token, calls the Google login URL with that token and the access token, then posts the token to
 * the profile endpoint and stores the parsed commenter. Each step is queued as a child task from
 * the previous step's finish handler, and malformed token or profile responses end the task via
 * errorFinish. doInit also connects onFinished, which only logs the final outcome.
 */
package comments

import app.analytics.Analytics2
import app.comment.model.Commenter
import app.comment.model.CommenterResponse
import app.comment.model.CommenterTokenInfo
import app.comment.model.TokenResult
import app.commento.CommentoUrls
import app.json.JsonDownloadTask
import app.json.JsonUploadTask
import app.net.HttpGetTextTask
import app.net.TaskFactory
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.print
import rs.core.task.CompositeTask

class SignWithGoogleTokenTask(private val accessToken: String): CompositeTask() {
  lateinit var commenterToken: String
  lateinit var commenter: Commenter

  private fun downloadCommenterInfo() {
    print(TAG, "downloadCommenterInfo: ...")
    val tokenInfo = CommenterTokenInfo(commenterToken)
    val json = tokenInfo.toJson()
    val task = JsonUploadTask(CommentoUrls.selfUrl(), json)
    task.onFinishSignal.connect {
      handleDownloadCommenterInfoResult(task)
    }
    task.headers = CommentoUrls.corsHeaders()
    add(task)
  }

  private fun downloadCommenterToken() {
    print(TAG, "downloadCommenterToken: ...")
    val task = JsonDownloadTask(CommentoUrls.newTokenUrl())
    task.headers = CommentoUrls.corsHeaders()
    task.onFinishSignal.connect {
      handleDownloadCommenterTokenResult(task)
    }
    task.start()
    add(task, false, "successive")

  }

  /**
   * Connected to the composite's own finish signal in doInit, so it logs whether the whole sign-in
   * succeeded.
   */
  private fun onFinished() {
    print(TAG, "onFinish: ${isSuccess()}")
  }

  private fun handleDownloadCommenterInfoResult(task: JsonUploadTask) {
    print(TAG, "handleDownloadCommenterInfoResult: ${task.isSuccess()}")
    if (task.isSuccess()) {
      val element = task.result
      if (element != null && element is JsonObject) {
        val profile = CommenterResponse.parse(element)
        if (profile.success && profile.commenter != null) {
          commenter = checkNotNull(profile.commenter)
        } else {
          errorFinish(RsError("error", "Profile missing in response"))
        }
      } else {
        errorFinish(RsError("error", "Error getting profile"))
      }
    }
  }

  private fun handleDownloadCommenterTokenResult(task: JsonDownloadTask) {
    print(TAG, "handleDownloadCommenterTokenResult: ${task.isSuccess()}")
    if (task.isSuccess()) {
      val jsonElement = task.parsedJson
      if (jsonElement != null && jsonElement is JsonObject) {
        val tr = TokenResult.parse(jsonElement)
        if (tr.commenterToken == null) {
          errorFinish(RsError("error", "No token in response"))
        } else {
          commenterToken = checkNotNull(tr.commenterToken)
          // Both tokens are passed explicitly; inside sendGoogleCallback the parameters shadow the
          // properties of the same names.
          sendGoogleCallback(commenterToken, accessToken)
        }
      } else {
        errorFinish(RsError("error", "Error getting token"))
      }
    }
  }

  /**
   * Unlike the Huawei flow, the login reply body is never parsed; any successful text response
   * moves straight on to the profile request.
   */
  private fun handleSendGoogleCallbackResult(task: HttpGetTextTask) {
    print(TAG, "handleSendGoogleCallbackResult: ${task.isSuccess()}")
    if (task.isSuccess()) {
      downloadCommenterInfo()
    }
  }

  private fun sendGoogleCallback(commenterToken: String, accessToken: String) {
    print(TAG, "sendGoogleCallback: ...")
    val url = CommentoUrls.googleLoginUrl(commenterToken, accessToken)
    // TaskFactory supplies a text GET task here, which must fit the HttpGetTextTask type that the
    // finish handler takes.
    val task = TaskFactory.createStringTask(url)
    task.start()
    task.onFinishSignal.connect {
      handleSendGoogleCallbackResult(task)
    }
    add(task, false, "successive")
  }

  override fun doInit() {
    super.doInit()
    Analytics2.checkThread()
    downloadCommenterToken()
    onFinishSignal.connect {
      onFinished()
    }
  }

  companion object {
    private val TAG = "SignWithGoogleTokenTask"
  }
}
