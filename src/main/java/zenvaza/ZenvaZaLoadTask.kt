package zenvaza

import app.dob.DobFactories
import app.dob.LoaderTask
import app.file.FileReadTask
import resource.AndroidResourceLocator
import resource.PathResourceLocator
import resource.ResourceLocator
import rs.core.task.Task2
import java.nio.ByteBuffer

/**
 * Reads a FlatBuffers file (an asset path, a file path or a raw resource) and wraps its root with
 * the factory of the builder id (DobFactories); the wrapper is the task's native value.
 */
class ZenvaZaLoadTask(private val locator: ResourceLocator, private val builderId: String) : LoaderTask() {
    private var readTask: FileReadTask? = null

    init {
        name = "ZenvaZaLoadTask, $builderId, $locator"
    }

    override fun doStart() {
        val factory = checkNotNull(DobFactories.factories[builderId]) { "No factory for \"$builderId\"" }
        when (locator) {
            is PathResourceLocator -> {
                // A relative path names an asset, as for the atlas bitmaps.
                var path = locator.getPath()
                if (!path.contains("://") && !path.startsWith("/")) {
                    path = "assets://$path"
                }
                val task = FileReadTask(path)
                readTask = task
                task.onFinishCallback = Task2.FinishCallback {
                    readTask = null
                    if (isCancelled) return@FinishCallback
                    val error = task.error
                    if (error != null) {
                        errorFinish(error)
                        return@FinishCallback
                    }
                    setNative(factory.create(ByteBuffer.wrap(checkNotNull(task.data))))
                    done()
                }
                task.start()
            }
            is AndroidResourceLocator -> {
                val bytes = locator.getContext().resources.openRawResource(locator.getResource()).use { it.readBytes() }
                setNative(factory.create(ByteBuffer.wrap(bytes)))
                threadController.post { if (!isCancelled) done() }
            }
            else -> throw IllegalStateException("Unexpected locator $locator")
        }
    }

    override fun doCancel() {
        readTask?.cancel()
        readTask = null
    }
}
