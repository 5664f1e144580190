/*
 * Loads a texture in two stages inside one CompositeTask. First a thread-switched group runs an
 * optional purge timeout and then downloads the file named by serverPath and serverDate. Only when
 * that group succeeds is a bitmap task added to decode the downloaded file into the texture. The
 * download's finish callback stores the result path in bitmapPath, which addBitmapTask reads, so
 * decoding must follow a successful download. A composite error ends this task through
 * errorFinish, a cancellation ends quietly, and doInit and doRetry both rebuild the whole chain.
 */
package landscape

import rs.core.file.FileDownloadTask
import rs.core.file.FilePurgeManager
import rs.core.print
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.lib.mp.pixi.BitmapTextureLoaders
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.TextureLoadTask
import runtime.Clock
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

class AppdataTextureDownloadTask(
	private val renderer: PixiRenderer,
	private val serverPath: String,
	private val serverDate: Long
	): TextureLoadTask() {
	/**
	 * Set only while a load chain is open; both its finish callback and doCancel clear it.
	 */
	private var loadTask: CompositeTask? = null
	/**
	 * Written by the download's finish callback and read by addBitmapTask; reading it before a
	 * successful download throws, as with any lateinit.
	 */
	private lateinit var bitmapPath: String
	/** The load priority the bitmap task is requested with (as TextureAtlasLoadTask hands it on). */
	private var priority = 1

	init {
		userCanRetryAfterError = true
	}

	private fun addBitmapTask() {
		val task = BitmapTextureLoaders.createTaskForPath(renderer, bitmapPath, texture)
		task.setOptions(getQuality())
		task.setPriority(priority)
		task.setOnFinishCallbackFun(this::onBitmapLoaded)
		// This runs from mainTask's finish callback while the chain is still open, so loadTask is
		// expected to be set.
		checkNotNull(loadTask).add(task)
	}

	private fun onBitmapLoaded(it: TaskEvent) {
		val task = it.task as MpBitmapTextureLoadTask
		print("task.isSuccess=${task.isSuccess}, task.error=${task.error}")
		// Only on success is the texture replaced and given a TextureFactory carrying the same
		// path, date and quality, so the texture can later build a new load task for itself.
		if (task.isSuccess) {
			val texture: MpTexture = task.requireTexture()
			texture.listener = TextureFactory(texture, renderer, serverPath, serverDate, getQuality())
			this.texture = texture
		}
	}

	private fun setBitmapPath(task: FileDownloadTask) {
		bitmapPath =checkNotNull(task.resultFile).path
	}

	private fun createDownloadTask(): FileDownloadTask {
		val task = AppdataFileDownloadTask(serverPath, serverDate)
		task.onFinishCallback = Task2.FinishCallback { event: TaskEvent ->
			if (task.isCancelled()) return@FinishCallback
			val error = task.error
			if (error != null) return@FinishCallback
			setBitmapPath(task)
		}
		return task
	}

	private fun startLoadTask() {
		val loadTask = CompositeTask()
		this.loadTask = loadTask
		loadTask.setName("AppdataTextureDownloadTask.loadTask")
		loadTask.onFinishCallback = Task2.FinishCallback { event: TaskEvent ->
			this.loadTask = null

			val error = loadTask.error
			print("loadTask.error=${loadTask.error}, serverPath=${serverPath}, isCancelled=${loadTask.isCancelled()}")
			if (loadTask.isCancelled()) return@FinishCallback
			if (error != null) errorFinish(error)
		}
		// The download group is built by the TaskBuilder and run on Clock.getThread(); the
		// timeout, when there is one, is added before the download and both are added as
		// successive.
		val mainTask = ThreadSwitchTask(Clock.getThread(), TaskBuilder {
			val c = CompositeTask()
			c.setName("AppdataTextureDownloadTask.c")
			val timeout = FilePurgeManager.createTimeout()
			if (timeout != null) c.add(timeout, false, "successive")
			c.add(createDownloadTask(), false, "successive")
			c
		});
		mainTask.onFinishCallback = Task2.FinishCallback { event: TaskEvent ->
			print("mainTask.onFinishCallback(), mainTask.isSuccess=${mainTask.isSuccess()}, mainTask.isCancelled=${mainTask.isCancelled()}")
			// A failed or cancelled group skips decoding; the outer composite's callback handles
			// the error.
			if (!mainTask.isSuccess()) return@FinishCallback;
			addBitmapTask()
		}
		loadTask.add(mainTask)
		add(loadTask)
		loadTask.start()
	}

	fun setPriority(value: Int) {
		priority = value
	}

	/**
	 * Only a running chain is cancelled, but loadTask is dropped either way, so the next retry
	 * builds a fresh chain.
	 */
	override fun doCancel() {
		val loadTask = loadTask ?: return
		if (loadTask.isRunning()) loadTask.cancel()
		this.loadTask = null
	}

	override fun doInit() {
		startLoadTask()
	}

	override fun doRetry(retry: Boolean) {
		startLoadTask()
	}

	// Builds a new download task that loads this texture again
	class TextureFactory(
		private val texture: MpTexture,
		private var renderer: PixiRenderer,
		private val serverPath: String,
		private val timestamp: Long,
		private val zOrder: Int
	): TextureLoadTask.TextureListener() {
			/**
			 * The new task fills the same MpTexture, and its quality comes from zOrder, which
			 * holds the getQuality() value passed in by onBitmapLoaded.
			 */
			override fun createTask(): TextureLoadTask {
				val result = AppdataTextureDownloadTask(renderer, serverPath, timestamp)
				result.texture = texture
				result.quality = zOrder
				return result
			}
	}
}
