package yo.lib.mp.window.edit

import app.locale.LocaleManager
import app.analytics.Logger
import photo.PhotoInfo
import rs.core.print
import rs.core.task.CompositeTask
import rs.core.task.NoopTask
import rs.core.task.SingleTaskRunner
import rs.lib.mp.ui.ButtonSpec
import app.window.ScreenPresenter
import yo.lib.mp.model.YoModel

class NativePickPhotoPage(val source: ScreenPresenter.PhotoSource) : NativePage() {
    private fun onImagePicked(photo: PhotoInfo?) {
        host.photoJpg = photo
        val photoBytes = photo?.getBytes()
        print("photoJpg=" + photoBytes)
        // A null photo or one with no bytes counts as a cancelled pick, so the wizard steps back
        // instead of creating files.
        if (photoBytes == null) {
            host.onBackAction()
            return
        }
        val createFilesTask = CompositeTask()
        createFilesTask.name = "NativePickPhotoPage, create files"
        val task = checkNotNull(YoModel.landscapeManager.diskRepo.acquireNewId())
        // The save task is added to the composite only after an id exists, so the composite's
        // finish covers both the id request and the save.
        task.onFinishSignal.addOnce {
            val id = task.id
            if (id == null) {
                Logger.reportException(IllegalStateException("acquireNewId() failed"))
                // Cancelling the composite makes its finish handler return early, so the page is
                // not marked done without an id.
                createFilesTask.cancel()
                val dialog = host.win.nativeUi.createDialog()
                dialog.setTitle(LocaleManager.getString("Error"))
                dialog.setMessage("acquireNewId()")
                dialog.setPositiveButton(ButtonSpec("OK"))
                dialog.setOnPositiveClick({
                    // Confirming the error reopens the picker so the user can try again.
                    pickImage()
                })
                dialog.show()
                return@addOnce
            }
            host.landscapeId = id
            print("landscapeIdTask.onFinish(), landscapeId=" + id)
            val saveTask = host.requestPendingSaveTask()
            saveTask.includeNomediaFile = true
            // host.photoJpg was set at the top of onImagePicked, so this throws only if something
            // cleared it while the id was being acquired.
            val photoJpg = host.photoJpg ?: throw IllegalStateException("Required value was null.")
            saveTask.photoJpg = photoJpg.getBytes()
            createFilesTask.add(SingleTaskRunner(saveTask).apply { watcher = true })
            host.checkNextDiskOperation()
        }
        createFilesTask.add(task)
        createFilesTask.onFinishSignal.addOnce {
            print("NativePickPhotoPage.onFinish saving")
            if (createFilesTask.isCancelled) return@addOnce
            // The page may have been cancelled or finished while the files were written; done()
            // throws if it is not running.
            if (isRunning) {
                host.requireLandscapeId()
                done()
            }
        }
        createFilesTask.start()
    }

    private fun pickImage() {
        host.win.nativeUi.openSharePanel(source, PhotoInfo.Type.JPEG) {
            print("AuthorLandscape.Wizard", "received image from $source")
            onImagePicked(it)
        }
    }


    override fun doStart() {
        host.maskPng = null
        // Wait-screen calls are posted to the GL thread; the stuck check is turned off because the
        // native picker can hold the screen open for an unbounded time.
        glThreadController.post {
            val waitScreen = host.win.getWaitScreen().getController()
            waitScreen.setStuckCheckEnabled(false)
            waitScreen.getView().setState(waitScreen.getView().getState())
        }
        // One manual task holds the wait screen across the native pages; it is created only once
        // and is completed and cleared in NativeCalveDorPage after the landscape opens.
        if (host.waitScreenManualTask == null) {
            val task = NoopTask()
            host.waitScreenManualTask = task
            glThreadController.post {
                val waitScreen = host.win.getWaitScreen().getController()
                print("NativePickPhotoPage.doStart(), before toCheckStuck=false")
                waitScreen.addTask(task, true)
            }
        }
        pickImage()
    }

    override fun doFinish() {

    }

}

/** A message dialog of the platform (ScreenPresenter.getView). */
private fun ScreenPresenter.createDialog(): rs.lib.mp.ui.MessageDialog = getView()

private fun rs.lib.mp.ui.MessageDialog.setMessage(text: String?) {
    message = text
}

private fun rs.lib.mp.ui.MessageDialog.setPositiveButton(button: ButtonSpec?) {
    positiveButton = button
}

/** The positive button runs [action] when pressed (an "OK" button is made when there is none). */
private fun rs.lib.mp.ui.MessageDialog.setOnPositiveClick(action: () -> Unit) {
    positiveButton = ButtonSpec(positiveButton?.text ?: "OK", action)
}

/** The window's wait screen, held by its GL view. */
private fun app.window.AppWindow.getWaitScreen(): xd.YoGlView = glView

private fun xd.YoGlView.getController(): app.waitscreen.WaitScreenController = waitScreenController

/** The wait screen's state is the task it shows. */
private fun app.waitscreen.WaitScreen.getState(): rs.core.task.Task2? = getTask()

/** Sets the task shown and lays the screen out again (so a changed stuck check shows at once). */
private fun app.waitscreen.WaitScreen.setState(value: rs.core.task.Task2?) {
    setTask(value)
    invalidate()
}
