/*
 * A photo-editor screen that shows the landscape photo rotated by its default view's angle and
 * lets the user turn it left or right by 90 degrees. Each turn edits a copy of the landscape
 * manifest, stores it back and redraws the preview, which builds a rotated bitmap and fits it to
 * the ImageView with a matrix. The Next button, the forward menu item and the home button either
 * switch the view model into rotate mode or flag pending changes. Leaving goes through back
 * handling, a discard dialog for camera photos, or the end of a landscape update, which finishes
 * with or without saving.
 */
package app.landscape.editor

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.locale.LocaleManager
import photo.PhotoData
import valdero.ValdeRoType
import res.IdRes
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest

class RotateFragment : BasePhotoFragment("RotateFragment") {
	/**
	 * Rotated copy of the photo shown in the preview. It is recycled when replaced or when the
	 * view is destroyed, unless it is the photo itself.
	 */
	private var rotatedBitmap: Bitmap? = null
	/**
	 * Set by markChanged; makes hideProgressAfterUpdate finish with saving.
	 */
	private var changesPending = false
	/**
	 * Last configuration orientation seen; -1 until onCreate reads the real one.
	 */
	private var orientation = -1
	private val imageView: ImageView?
		private get() = view?.findViewById(R.id.image)


	private fun markChanged() {
		checkStoragePermission(true)
		changesPending = true
	}

	private fun startRotateMode() {
		viewModel.setMode(ValdeRoType.ROTATE)
	}

	private fun onOrientationChanged() {
	}

	/**
	 * Direction 0 turns by -90 degrees and 1 by +90; any other value applies a rotation of 0,
	 * which still resets the horizon level and display mode parameters.
	 */
	private fun rotateDefaultView(direction: Int) {
		var amount = 0
		when (direction) {
			0 -> amount = -90
			1 -> amount = 90
			else -> {}
		}
		// Works on a copy of the manifest and hands the result back through setManifest, rather
		// than changing the current manifest in place.
		val manifest: LandscapeManifest = landscapeInfo2.manifest.copy()
		val defaultView: LandscapeViewManifest = manifest.getDefaultView()
		defaultView.rotate(amount)
		defaultView.resetHorizonLevel()
		manifest.resetDisplayModeParams()
		landscapeInfo2.setManifest(manifest)
		updatePreview()
	}

	/**
	 * Returns true only when saving on exit is enabled and the landscape has been updated, and
	 * requests storage permission in that case; callers treat false as nothing to save.
	 */
	private fun trySave(): Boolean {
		if (isSaveOnExit && isLandscapeUpdated) {
			checkStoragePermission(true)
			return true
		}
		return false
	}

	private fun showDiscardWarning() {
		val activity: FragmentActivity = requireActivity()
		val builder = AlertDialog.Builder(activity)
		builder.setTitle(LocaleManager.getString("Warning"))
		builder.setMessage(LocaleManager.getString("Your changes will be lost"))
		// OK saves if possible; otherwise it reverts the landscape and closes the editor. Cancel
		// only closes the dialog.
		builder.setPositiveButton("OK") { dialog, id ->
			if (!trySave()) {
				viewModel.finishWithoutSaving()
			}
		}
		builder.setNegativeButton(LocaleManager.getString("Cancel")) { dialog, id -> }
		builder.setCancelable(false)
		val dialog: AlertDialog = builder.create()
		dialog.show()
	}

	private fun updatePreview() {
		val defaultView: LandscapeViewManifest = landscapeInfo2.manifest.getDefaultView()
		val view: ImageView = imageView ?: return
		var bitmap = checkNotNull(photoData2.photo)
		view.scaleType = ImageView.ScaleType.MATRIX
		val rotation: Int = defaultView.rotation
		val matrix = Matrix()
		// Frees the previous rotated bitmap before a new one is made, but never the source photo.
		if (rotatedBitmap != null && bitmap != rotatedBitmap) {
			rotatedBitmap!!.recycle()
		}
		rotatedBitmap = null
		if (rotation != 0) {
			val m = Matrix()
			m.setRotate(rotation.toFloat())
			// Rotating by 90 or -90 swaps width and height, so the fit below uses the rotated
			// bitmap's size.
			rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, false)
			view.setImageBitmap(rotatedBitmap)
			bitmap = checkNotNull(rotatedBitmap)
		} else {
			view.setImageBitmap(bitmap)
		}
		val imageWidth = bitmap.width
		val imageHeight = bitmap.height
		var scale: Float = view.width.toFloat() / imageWidth
		var dx = 0f
		var dy = (view.height.toFloat() - scale * imageHeight) / 2
		// Fits by width only when neither the image nor the view is portrait; otherwise it fits by
		// height and centres horizontally. For a 1080x1920 view and a 4000x3000 image: scale =
		// 1920/3000 = 0.64, dx = (1080 - 2560)/2 = -740, so the sides are cropped.
		if (!(imageHeight > imageWidth) && !(view.height > view.width)) {
			// width scale
		} else {
			// height scale
			scale = view.height.toFloat() / imageHeight
			dx = (view.width.toFloat() - scale * imageWidth) / 2
			dy = 0f
		}
		matrix.setScale(scale, scale)
		matrix.postTranslate(dx, dy)
		view.imageMatrix = matrix
	}

	override fun getToolbarTitle(): String {
		return LocaleManager.getString("New landscape")
	}

	/**
	 * The base class gets the first chance to handle back. After that, camera photos flagged by
	 * extra_is_camera_photo get the discard dialog, and otherwise the result of trySave decides
	 * whether back is consumed.
	 */
	override fun onBackPressed(): Boolean {
		if (super.onBackPressed()) return true
		if (photoData2.isCameraPhoto && getParamsStore().getBoolean("extra_is_camera_photo", false)) {
			showDiscardWarning()
			return true
		}
		return trySave()
	}

	override fun hideProgressAfterUpdate() {
		// Drops the edits only if the screen neither finishes on exit nor has pending changes.
		if (!isFinishOnExit && !changesPending) {
			viewModel.finishWithoutSaving()
		} else {
			viewModel.finishWithSaving()
		}
		super.hideProgressAfterUpdate()
	}

	override fun onPhotoDataLoaded(newValue: PhotoData) {
		updatePreview()
		super.onPhotoDataLoaded(newValue)
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		val newOrientation: Int = newConfig.orientation
		if (newOrientation != orientation) {
			orientation = newOrientation
			onOrientationChanged()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		// The options menu is requested before super.onCreate runs.
		setHasOptionsMenu(true)
		super.onCreate(savedInstanceState)
		orientation = resources.configuration.orientation
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.sky_eraser_forward, menu)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val rootView: View = inflater.inflate(R.layout.rotate_fragment, container, false)
		rootView.findViewById<View>(R.id.rotate_left)
			.setOnClickListener { rotateDefaultView(0) }
		rootView.findViewById<View>(R.id.rotate_right)
			.setOnClickListener { rotateDefaultView(1) }
		val button: Button = rootView.findViewById(R.id.button)
		// Does nothing while no photo data is loaded; camera photos go on to rotate mode, and
		// other photos are flagged as changed.
		button.setOnClickListener(View.OnClickListener {
			val data: PhotoData? = photoData2
			if (data != null) {
				if (data.isCameraPhoto) {
					startRotateMode()
				} else {
					markChanged()
				}
			}
		})
		button.text = LocaleManager.getString("Next")
		return rootView
	}

	override fun onDestroyView() {
		if (rotatedBitmap != null && rotatedBitmap != photoData2.photo) {
			rotatedBitmap!!.recycle()
		}
		rotatedBitmap = null
		super.onDestroyView()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == R.id.forward) {
			startRotateMode()
			return true
		}
		if (item.itemId == android.R.id.home) {
			markChanged()
			return true
		}
		return false
	}

	override fun isPhotoDataRequired(): Boolean {
		return false
	}

	companion object
}

/*
 * The eraser view model's calls in the forms this fragment writes them; kept here while
 * ui.EraserViewModel is outside the build.
 */

/** Announces the editor screen now shown, as the view model's status. */
private fun ui.EraserViewModel.setMode(mode: ValdeRoType) {
	// The mode is published as statusEvent's value.
	statusEvent.value = mode
}

/** Leaves the editor dropping the edits: the landscape goes back to its source, then the editor closes. */
private fun ui.EraserViewModel.finishWithoutSaving() {
	revertToSource()
	dismiss()
}

/** Leaves the editor keeping the saved landscape; a save still running is watched to its end. */
private fun ui.EraserViewModel.finishWithSaving() {
	// The save task is watched only while a save is still running.
	if (isSaving()) {
		watchSaveTask()
	}
	dismiss()
}
