/*
 * Obtains a sky mask for a photo from the ml server by chaining child tasks inside a composite
 * task. doInit picks the entry: with photo bytes it uploads the photo, and the reply is either the
 * mask image or a JSON task status; with task params it polls the download URL directly. Each
 * status reply schedules a delay task and then another download, looping until the mask arrives,
 * the server reports failure, or the wait limit is reached. Callers read getMaskByteArray after
 * finish, and doFinish notifies the server when both remote ids are set.
 */
package yo.lib.mp.model.server.ml

import util.MathUtil
import text.StringUtils
import runtime.Clock
import app.model.StoreConfig
import app.json.JsonUtils
import app.locale.LocaleManager
import server.ServerConfig
import app.net.BinaryDownloadTask
import app.net.BinaryTask
import app.net.ByteProcessor
import app.net.TaskFactory
import app.analytics.Analytics2
import rs.core.RsError
import rs.core.event.Event
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.DebugDelayTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.v

/**
 * Each child's finish callback drives the next step, so fields such as inferenceTaskStatus must be
 * set before the step that reads them.
 */
class SkyMaskInferenceServerTask : CompositeTask {

    companion object {
        /**
         * Response headers of the upload reply; their values become remoteTaskId and remoteFileId.
         */
        const val KEY_HEADER_TASK_ID = "X-Task-ID";
        const val KEY_HEADER_FILE_ID = "X-File-ID";

        /**
         * Error ids: inferenceError when the server reports a failed status, maskDownloadError for
         * a missing result or an exceeded wait limit.
         */
        const val ID_INFERENCE_ERROR = "inferenceError";
        const val ID_MASK_DOWNLOAD_ERROR = "maskDownloadError";
    }

    // If not null - we are going to download processed mask
    private var taskParams: InferenceTaskParams? = null;

    // If not null - we are going to upload photo and receive processed mask url
    private var photoBytes: ByteArray? = null;

    /**
     * Filled from upload response headers; doFinish sends the done notification only when both are
     * non-null, so the params-only entry sends it only if a caller sets them.
     */
    var remoteTaskId: String? = null;
    var remoteFileId: String? = null;

    private var downloadTask: BinaryDownloadTask? = null;
    private var waitTask: Task2? = null;
    private var maskByteArray: ByteArray? = null;
    private var testDelayOneTime: Boolean = false;
    private var testMaskDownloadErrorCounter: Int = 0;
    /**
     * Latest status from the server; its taskParams build the download URL, so it must be set
     * before submitDownloadMaskTask runs.
     */
    private var inferenceTaskStatus: SkyMaskInferenceTaskStatus? = null;
    private var taskStarTime: Long = 0;
    /**
     * Counts status replies to download attempts; handleTaskStatus gives up once the count passes
     * 5.
     */
    private var maskDownloadWaitResponseCount = 0;

    /**
     * Leaves both photoBytes and taskParams null, in which case doInit throws.
     */
    constructor() {
    }

    constructor(photoBytes: ByteArray) : this() {
        this.photoBytes = photoBytes;
        this.taskParams = null;
        setName("SkyMaskInferenceServerTask");
    }

    constructor(taskParams: InferenceTaskParams) : this() {
        this.photoBytes = null;
        this.taskParams = taskParams;
    }

    /**
     * Builds a JSON POST with an empty body to the done endpoint, keyed by the remote task and
     * file ids plus the client id.
     */
    private fun createDoneTask(): Task2 {
        val taskId = remoteTaskId;
        val fileId = remoteFileId;

        val serverConfig = ServerConfig;
        var urlString =
            "${serverConfig.baseProtocol}ml.${StoreConfig.getDomain()}/q_sky_mask/$taskId/$fileId/done?cid=${serverConfig.clientId}";
        return TaskFactory.createJsonPostTask(urlString, "");
    }

    /**
     * Checks the parsed download reply in order: a null result (such as after unparsable JSON)
     * fails the task, a status schedules another wait, mask bytes are stored, and a result with
     * neither also fails.
     */
    private fun handleDownloadMaskResult(result: DownloadMaskResult?) {
        v("SkyMaskInferenceServerTask", "handleDownloadMaskResult: $result");

        if (result == null) {
            val error = RsError(ID_MASK_DOWNLOAD_ERROR, null as String?, null);
            errorFinishThreadSafe(error);
            return;
        }

        val taskStatus = result.getTaskStatus();
        if (taskStatus != null) {
            maskDownloadWaitResponseCount++;
            handleTaskStatus(taskStatus);
            return;
        }

        val maskBytes = result.getMaskBytes();
        if (maskBytes != null) {
            maskByteArray = maskBytes;
            Analytics2.logEvent("server_sky_inference_success", null);
            return;
        }

        val error = RsError(ID_MASK_DOWNLOAD_ERROR, null as String?, null);
        errorFinishThreadSafe(error);
    }

    private fun handleTaskStatus(taskStatus: SkyMaskInferenceTaskStatus) {
        val clock = Clock.getThreadController();

        clock.checkThread();
        val requestCount = maskDownloadWaitResponseCount;

        v(
            "SkyMaskInferenceServerTask",
            "handleTaskStatus: status=$taskStatus, requestCount=$requestCount"
        );

        // A failed status ends the task at once with the server's error code, ignoring the retry
        // limit.
        if (taskStatus.status == "failed") {
            errorFinish(RsError(ID_INFERENCE_ERROR, taskStatus.errorCode, null))
        } else {
            // Give up after too many "still processing" responses
            if (maskDownloadWaitResponseCount > 5) {
                InferenceAnalytics.logServerInferenceError("coupons_" + 5);
                errorFinish(RsError(ID_MASK_DOWNLOAD_ERROR, null as String?, null));
            } else {
                inferenceTaskStatus = taskStatus;
                InferenceAnalytics.logServerInferenceWaitTimeInMillis(taskStatus.processingTime);
                submitWaitTask(taskStatus.processingTime);
            }
        }
    }

    /**
     * An upload reply may already carry the mask, so bytes are checked before status; the cancel
     * check only guards scheduling further work.
     */
    private fun handleUploadPhotoResult(result: DownloadMaskResult) {
        v("SkyMaskInferenceServerTask", "handleUploadPhotoResult: $result");
        val maskBytes = result.getMaskBytes();

        if (maskBytes != null) {
            maskByteArray = maskBytes;
            Analytics2.logEvent("server_sky_inference_success", null);
            return;
        }

        if (isCancelled) {
            return;
        }

        val taskStatus = result.getTaskStatus();
        // A result without a status returns with no error and no further step.
        if (taskStatus == null) {
            return;
        }

        inferenceTaskStatus = taskStatus;

        if (taskStatus.status == "failed") {
            errorFinishThreadSafe(RsError(ID_INFERENCE_ERROR, taskStatus.errorCode, null));
            return;
        }

        InferenceAnalytics.logServerInferenceWaitTimeInMillis(taskStatus.processingTime);
        submitWaitTask(taskStatus.processingTime);
    }

    /**
     * Uses the upload task's own error as this task's failure; checkNotNull throws if the upload
     * has none.
     */
    private fun onUploadPhotoError(uploadTask: BinaryTask) {
        val error = checkNotNull(uploadTask.error);
        v("SkyMaskInferenceServerTask", "onUploadPhotoError(), error...\n${error}");
        errorFinishThreadSafe(error);
    }

    /**
     * Runs once the delay ends and skips the download if this task was cancelled in the meantime.
     */
    private fun onWaitTaskFinish() {
        v("SkyMaskInferenceServerTask", "onWaitTaskFinish");
        if (isCancelled) return;
        submitDownloadMaskTask();
    }

    /**
     * Each call adds a fresh GET child for the mask; MaskDownloadProcessor parses the body while
     * the task runs, and the finish callback reads its result only on success.
     */
    private fun submitDownloadMaskTask() {
        v("SkyMaskInferenceServerTask", "submitDownloadMaskTask");
        val taskParams = checkNotNull(inferenceTaskStatus?.taskParams);
        val serverConfig = ServerConfig;
        val urlString =
            "${serverConfig.baseProtocol}ml.${StoreConfig.getDomain()}/q_sky_mask" + "/${taskParams.taskId}" + "/${taskParams.fileId}";

        val task = TaskFactory.createBytesTask(urlString);
        task.userCanRetryAfterError = true;
        val processor = MaskDownloadProcessor(task);
        task.parsedResult = processor;

        // Only records the failure in analytics.
        fun onDownloadError(e: Event) {
            InferenceAnalytics.logServerInferenceError("downloadMask")
        }

        task.onErrorSignal.connectFunction(::onDownloadError)
        task.setOnFinishCallbackFun { event ->
            task.onErrorSignal.disconnectFunction(::onDownloadError)

            // A failed download is not handled here; a successful finish with a null processor
            // result still reaches handleDownloadMaskResult and fails there.
            if (task.isSuccess) {
                val result = processor.getResult();
                handleDownloadMaskResult(result);
            }
        }

        downloadTask = task;
        add(task);

        if (testMaskDownloadErrorCounter != 0) {
            severe("Test finish download task with error");
            --testMaskDownloadErrorCounter;
            task.errorFinish(RsError("error", "Test error"));
        }
    }

    /**
     * Posts the photo as a multipart form with k_blur and s_blur set to 1 and the JPEG bytes under
     * "file"; throws if photoBytes is null.
     */
    private fun submitUploadPhotoTask() {
        v("SkyMaskInferenceServerTask", "submitUploadPhotoTask:");
        Analytics2.logEvent("server_sky_inference_upload", null);

        val serverConfig = ServerConfig;
        var urlString =
            "${serverConfig.baseProtocol}ml.${StoreConfig.getDomain()}/q_sky_mask" + "?cid=${serverConfig.clientId}";

        if (testDelayOneTime) {
            urlString += "&queued=1";
        }

        val task = TaskFactory.createBinaryTask(urlString);
        task.userCanRetryAfterError = true;

        val parts = task.parts;
        parts.put("k_blur", "1");
        parts.put("s_blur", "1");
        parts.put(
            "file", BinaryTask.FormPart(
                "photo.jpg", "image/jpeg",
                this.photoBytes ?: throw IllegalStateException("Required value was null.")
            )
        );

        fun onUploadError(e: Event) {
            severe("UploadError, error...\n${task.error}")
        }

        task.onErrorSignal.connectFunction(::onUploadError);
        task.setOnFinishCallbackFun { event ->
            InferenceAnalytics.logInferenceExecutionTime("photo upload", Clock.now() - task.startMs)
            task.onErrorSignal.disconnectFunction(::onUploadError);
            if (task.isCancelled) {
                return@setOnFinishCallbackFun;
            }

            // Read before the body check, so doFinish can send the done notification even when the
            // reply has no body.
            remoteTaskId = task.responseHeaders?.get(KEY_HEADER_TASK_ID);
            remoteFileId = task.responseHeaders?.get(KEY_HEADER_FILE_ID);

            val body = task.body;
            var result: DownloadMaskResult;

            if (body == null) {
                // A missing body means the upload failed; checkNotNull asserts an error exists
                // before it is forwarded.
                checkNotNull(task.error);
                onUploadPhotoError(task);
                return@setOnFinishCallbackFun;
            }

            val contentType = task.responseContentType;

            // Content type is matched by substring: "image" means the mask came back inline,
            // "json" means a task status, and anything else throws.
            if (contentType != null && StringUtils.contains(contentType, "image", false)) {
                // Measured from task.startMs, the same start as the upload time logged above.
                InferenceAnalytics.logInferenceExecutionTime("mask download", Clock.now() - task.startMs)

                // Optional server header, logged only when it parses as a number.
                val processingTimeHeader =
                    task.responseHeaders?.get("X-Task-Processing-Time");
                if (processingTimeHeader != null) {
                    val processingTime = StringUtils.toLongOrNull(processingTimeHeader);
                    if (processingTime != null) {
                        InferenceAnalytics.logInferenceExecutionTime(
                            "inference",
                            processingTime.toLong()
                        )
                    }
                }

                result = DownloadMaskResult();
                result.setMaskBytes(body);
            } else if (contentType != null && StringUtils.contains(contentType, "json", false)) {
                val jsonElement = JsonUtils.parseElement(StringUtils.decodeToString(body));
                val taskStatus = SkyMaskInferenceTaskStatus.parseJson(jsonElement)
                // An unparsable status fails the task with a localized generic message.
                if (taskStatus == null) {
                    InferenceAnalytics.logServerInferenceError("photoUploadJsonParse");
                    errorFinish(RsError("error", LocaleManager.getString("Error")));
                    return@setOnFinishCallbackFun;
                }
                result = DownloadMaskResult();
                result.setTaskStatus(taskStatus);
            } else {
                throw IllegalStateException("Unexpected response type=$contentType");
            }

            handleUploadPhotoResult(result);
        };

        add(task);
    }

    /**
     * Waits the larger of duration and 60000 ms before the next download: a processingTime of
     * 15000 still waits 60000, while one of 90000 waits 90000. The logged wait is the raw
     * duration.
     */
    private fun submitWaitTask(duration: Long) {
        v(
            "SkyMaskInferenceServerTask",
            "submitWaitTask: $duration (${duration / 1000L} sec)"
        );
        InferenceAnalytics.logInferenceExecutionTime("wait", duration);
        val task = DebugDelayTask(MathUtil.max(duration, 60000L));
        task.onFinishSignal.addOnce { onWaitTaskFinish() }
        waitTask = task;
        add(task);
    }

    /**
     * Logs total time since doInit and, when both remote ids are known, starts the done POST on
     * its own rather than as a child.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e);
        InferenceAnalytics.logInferenceExecutionTime("total", Clock.now() - taskStarTime);

        val taskId = remoteTaskId;
        val fileId = remoteFileId;
        if (taskId != null && fileId != null) {
            createDoneTask().start();
        }
    }

    /**
     * Records the start time for the total, then picks the entry; photo bytes take precedence over
     * task params.
     */
    override fun doInit() {
        taskStarTime = Clock.now();
        if (photoBytes != null) {
            submitUploadPhotoTask();
        } else {
            if (taskParams == null) {
                throw Error("Not implemented");
            }

            val taskParams = checkNotNull(this.taskParams);
            // Seeds a status carrying the given params so submitDownloadMaskTask can build its URL
            // without an upload.
            inferenceTaskStatus = SkyMaskInferenceTaskStatus(1, taskParams, null, null);
            submitDownloadMaskTask();
        }
    }

    /**
     * Null until a mask arrives from either the upload reply or a download reply.
     */
    fun getMaskByteArray() = maskByteArray;

    fun getInferenceTaskStatus() = inferenceTaskStatus;

    /**
     * Parses the download body using the owning task's response content type and headers, which
     * must be present when process runs.
     */
    private class MaskDownloadProcessor(val task: BinaryDownloadTask) : ByteProcessor() {
        private var result: DownloadMaskResult? = null;

        override fun process(data: ByteArray) {
            val contentType =
                task.responseContentType ?: throw IllegalStateException("Required value was null.")
            val headers = task.responseHeaders ?: throw IllegalStateException("Required value was null.");

            val jsonTaskStatus: SkyMaskInferenceTaskStatus?

            if (StringUtils.contains(contentType, "image", false)) {
                // Logs server inference time from the header when it parses as a number, then
                // keeps the image bytes as the mask.
                val processingTimeHeader =
                    headers.get("X-Task-Processing-Time");
                if (processingTimeHeader != null) {
                    val processingTime = StringUtils.toLongOrNull(processingTimeHeader)
                    if (processingTime != null) {
                        InferenceAnalytics.logInferenceExecutionTime("inference", processingTime.toLong())
                    }
                }
                result = DownloadMaskResult();
                result!!.setMaskBytes(data);
            } else if (StringUtils.contains(contentType, "json", false)) {
                val jsonElement = JsonUtils.parseElement(StringUtils.decodeToString(data))
                jsonTaskStatus = SkyMaskInferenceTaskStatus.parseJson(jsonElement)
                // Returning here leaves result unchanged, normally null, which
                // handleDownloadMaskResult treats as a failure.
                if (jsonTaskStatus == null) {
                    InferenceAnalytics.logServerInferenceError("downloadMaskJsonParse");
                    return;
                }
                result = DownloadMaskResult();
                result!!.setTaskStatus(jsonTaskStatus);
            } else {
                throw IllegalStateException("Unexpected data type: $contentType")
            }
        }

        fun getResult() = result;

        fun setResult(result: DownloadMaskResult?) {
            this.result = result;
        }
    }

}
