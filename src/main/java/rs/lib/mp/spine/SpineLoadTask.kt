/*
 * Loads a Spine object from an atlas file, skeleton files and a PNG texture, sharing work between
 * loads with the same key. On the renderer thread, doInit looks up the key from
 * SpineObject.getHash in the companion map and copies from a live matching task, either now or
 * once that task finishes; otherwise a child composite reads the files and onFinishCallbackF
 * builds the object. Successful entries stay mapped, so later loads copy from them until remove
 * drops them.
 */
package rs.lib.mp.spine

import runtime.Clock
import debug.DebugFlags
import app.analytics.Logger
import rs.core.task.CompositeTask
import rs.core.task.NoopTask
import platform.AppContext
import app.file.FileReadTask
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.PixiRenderer

class SpineLoadTask(
    var renderer: PixiRenderer,
    private val spineManager: Long,
    var folder: String,
    var atlasPath: String,
    var skelPaths: Array<String>): CompositeTask() {

    var obj: SpineObject? = null

    /**
     * Leaves obj untouched when the other task produced none; after copy(), the texture is set
     * from the source object.
     */
    private fun copyObject(task: SpineLoadTask) {
        val obj = task.obj
        if (obj != null) {
            this.obj = obj.copy()
            this.obj?.texture = obj.texture
        }
    }

    private fun onFinishCallbackF(composite: CompositeTask, hash: UInt, task: SpineLoadTask, textureTask: MpBitmapTextureLoadTask) {
        // Cancelled or failed loads leave the map, so the next load with this key starts afresh
        // instead of copying a broken result.
        if (composite.isCancelled) {
            loadingObjects.remove(hash)
            task.cancel()
            return
        }
        if (!composite.isSuccess) {
            loadingObjects.remove(hash)
            return
        }

        if (!composite.isFinished) {
            Logger.recordException(IllegalStateException("Spine task is not finished"))
            task.cancel()
            return
        }

        if (task.renderer.threadController.isDisposed) {
            Logger.recordException(IllegalStateException("Renderer disposed already unexpectedly"))
            task.cancel()
            return
        }

        // Child 0 is the atlas and the following children are the skeleton files in skelPaths
        // order, so child i maps to skelPaths[i - 1]. The loop stops at the first child that is
        // not a FileReadTask; with two paths, for example, the children are atlas, s1, s2 and then
        // the texture task added last.
        val atlasBytes = (composite.children[0] as FileReadTask).data
        val skelBytesArray = mutableListOf<ByteArray>()
        for (i in 1 until composite.children.size) {
            val skelChild = (composite.children[i] as? FileReadTask) ?: break
            val skelBytes = skelChild.data
            if (skelBytes == null) {
                rs.core.severe("SpineLoadTask.doInit() Data read failed for: ${task.skelPaths[i - 1]}")
                task.cancel()
                return
            }
            // Skeleton data of 16 bytes or fewer is rejected as too small and cancels the whole
            // load.
            if (skelBytes.size <= 16) {
                rs.core.severe("SpineLoadTask.doInit() Data is too small for: ${task.skelPaths[i - 1]}")
                task.cancel()
                return
            }
            skelBytesArray.add(skelBytes)
        }

        val obj = SpineObject(task.renderer, task.spineManager, task.atlasPath, task.skelPaths.toList(), atlasBytes, skelBytesArray)
        obj.texture = textureTask.texture
        task.obj = obj

        if (DebugFlags.isEnabled) {
            var s = ""
            task.skelPaths.forEach { s += "$it " }
        }
    }

    override fun doInit() {
        val task = this
        // The loads are added on the renderer thread, later: this keeps the composite open until
        // then, as a shared load waits for the other task.
        val rendererTurn = NoopTask()
        add(rendererTurn)
        rendererTurn.start()

        renderer.threadController.post {
            renderer.threadController.checkThread()

            val hash = SpineObject.getHash(spineManager, atlasPath, skelPaths.toList())
            // A cancelled matching task is ignored and replaced by a fresh load below.
            if (loadingObjects.containsKey(hash)) {
                val existingObjTask = loadingObjects[hash] ?: throw IllegalStateException("Required value was null.")
                if (!existingObjTask.isCancelled) {
                    if (existingObjTask.isFinished) {
                        copyObject(existingObjTask)
                    } else {
                        // Holds this composite open until the other task finishes and its object
                        // has been copied.
                        val taskDependsOnAnotherTask = NoopTask()

                        add(taskDependsOnAnotherTask)
                        if (!taskDependsOnAnotherTask.isStarted) taskDependsOnAnotherTask.start()

                        existingObjTask.onFinishSignal.add {
                            copyObject(existingObjTask)
                            taskDependsOnAnotherTask.done()
                        }
                    }
                    rendererTurn.done()
                    return@post
                }
            }

            // Zip archives take a colon before the inner path and folders take a slash: folder
            // "a.zip" with atlasPath "x" opens "a.zip:x.atlas", while folder "a" opens "a/x.atlas"
            // and "a/x.png".
            val finalFolder = if (folder.endsWith(".zip")) {
                "$folder:"
            } else {
                "$folder/"
            }
            val composite = CompositeTask()
            composite.add(AppContext.openFile("$finalFolder${atlasPath}.atlas"))
            for (skePath in skelPaths) {
                composite.add(AppContext.openFile(finalFolder + skePath))
            }
            val textureTask = renderer.textureManager.loadBitmapTexture(renderer, "$finalFolder${atlasPath}.png", 12)
            composite.add(textureTask)
            composite.setOnFinishCallbackFun {
                onFinishCallbackF(composite, hash, task, textureTask)
            }

            // Registered before the composite starts, so a later load with the same key waits on
            // this task.
            loadingObjects[hash] = task

            add(composite)
            // add() starts it at once when on this task's thread
            if (!composite.isStarted) composite.start()
            rendererTurn.done()
        }
    }

    companion object {
        internal var loadingObjects: MutableMap<UInt, SpineLoadTask> = mutableMapOf()

        fun remove(ob: SpineObject) {
            ob.renderer.threadController.post {
                SpineLoadTask.loadingObjects.remove(ob.hash)
            }
        }
    }
}
