/*
 * Signs a commenter in with a Huawei ID token through a chain of three child requests, each
 * started from the previous one's finish handler. doInit fetches a fresh commenter token, and the
 * token handler stores it and calls the Huawei login URL with both tokens. A successful login
 * reply triggers a profile request whose parsed commenter is stored. Malformed or unsuccessful
 * responses end the composite task through errorFinish, while handlers do nothing when their child
 * task itself failed.
 */
package comments

import app.comment.model.Commenter
import app.comment.model.CommenterResponse
import app.comment.model.CommenterTokenInfo
import app.comment.model.MessageResult
import app.comment.model.TokenResult
import app.commento.CommentoUrls
import app.json.JsonDownloadTask
import app.json.JsonUploadTask
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.print
import rs.core.task.CompositeTask

class SignInWithHuaweiTokenTask(
  private val huaweiIdToken: String
) : CompositeTask() {
  /**
   * Assigned only once the token response parses, and read afterwards to build the login URL and
   * the profile request, so those steps must run after it.
   */
  lateinit var commenterToken: String
  /**
   * Set only when the profile response reports success with a commenter; reading it earlier throws
   * UninitializedPropertyAccessException.
   */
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
          sendHuaweiCallback()
        }
      } else {
        errorFinish(RsError("error", "Error getting token"))
      }
    }
  }

  private fun handleSendHuaweiCallbackResult(task: JsonDownloadTask) {
    print(TAG, "handleSendHuaweiCallbackResult: ${task.isSuccess()}")
    if (task.isSuccess()) {
      val resp = task.getJsonObject()
      if (resp == null){
        errorFinish(RsError("error", "Not json response"))
      } else {
        val msg = MessageResult.parse(resp)
        // The login endpoint answers with a JSON message; success false ends the task with the
        // server's message, or "Error response" when it has none.
        if (!msg.success) {
          errorFinish(RsError("error", msg.message ?: "Error response"))
        } else {
          downloadCommenterInfo()
        }
      }
    }
  }

  private fun sendHuaweiCallback() {
    print(TAG, "sendHuaweiCallback: ...")
    // The commenter token from the first step and the Huawei ID token both go into the login URL,
    // so this runs only after commenterToken is assigned.
    val url = CommentoUrls.huaweiLoginUrl(commenterToken, huaweiIdToken)
    val task = JsonDownloadTask(url)
    task.start()
    task.onFinishSignal.connect {
      handleSendHuaweiCallbackResult(task)
    }
    add(task, false, "successive")
  }

  override fun doInit() {
    super.doInit()
    downloadCommenterToken()
  }

  companion object {
    private const val TAG = "SignInWithHuaweiToken"
  }
}
