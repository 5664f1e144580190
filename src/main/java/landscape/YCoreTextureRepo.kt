/*
 * Groups the landscape's shared texture loads into one lazily built CompositeTask and frees them
 * again. The first read of taskGroup creates nine load tasks: one atlas, two sprite trees and six
 * bitmaps. Each is added to the group and stored in a lateinit field, so those fields can only be
 * read after taskGroup has been touched. disposeTextures depends on this and reads taskGroup
 * first. getTexture does not use the group; it reads a region from the current RenderStage
 * instead.
 */
package landscape

import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.lib.mp.pixi.BitmapTextureLoaders
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureDisplayObject
import rs.lib.mp.pixi.TextureLoadTask

class YCoreTextureRepo (private val renderer: PixiRenderer){
	lateinit var skyAtlasTask: TextureAtlasLoadTask
	lateinit var overcastTextureTask: TextureLoadTask
	lateinit var starTextureTask: TextureLoadTask
	lateinit var waveTextureTask: TextureLoadTask
	lateinit var rainTextureTask: TextureLoadTask
	lateinit var snowTextureTask: TextureLoadTask
	lateinit var landscapeShareTask: SpriteTreeLoadTask
	lateinit var rainbowTextureTask: TextureLoadTask
	lateinit var aircraftsTask: SpriteTreeLoadTask

	/**
	 * One group per repo, built on first access; Kotlin's default lazy mode synchronizes that
	 * first build.
	 */
	private val lazyTaskGroup = lazy { createTaskGroup() }

	val taskGroup: CompositeTask get() = lazyTaskGroup.value

	private fun createTaskGroup(): CompositeTask {
		val group = CompositeTask()
		group.setName("YCoreTextureRepo")
		// The typed field assignments and setOptions calls compile because Kotlin smart-casts this
		// reused local to the type it was just assigned.
		var task: Task2

		task = TextureAtlasLoadTask(renderer, "landscape/sky/sky", 4)
		group.add(task)
		skyAtlasTask = task

		task = SpriteTreeDiskLoadTask(renderer, "landscape/share/landscape_share", 4)
		group.add(task)
		landscapeShareTask = task

		task = SpriteTreeDiskLoadTask(renderer, "landscape/share/aircrafts", 4)
		group.add(task)
		aircraftsTask = task

		task = BitmapTextureLoaders.createLoadTask(renderer, "landscape/sky/oc1.png")
		task.setOptions(34)
		group.add(task)
		overcastTextureTask = task

		task = BitmapTextureLoaders.createLoadTask(renderer, "landscape/sky/star.png")
		task.setOptions(2)
		group.add(task)
		starTextureTask = task

		task = BitmapTextureLoaders.createLoadTask(renderer, "landscape/share/wave.png")
		task.setOptions(4)
		group.add(task)
		waveTextureTask = task

		task = BitmapTextureLoaders.createLoadTask(renderer, "landscape/sky/rain.png")
		task.setOptions(2)
		group.add(task)
		rainTextureTask = task

		task = BitmapTextureLoaders.createLoadTask(renderer, "landscape/sky/snow.png")
		task.setOptions(2)
		group.add(task)
		snowTextureTask = task

		task = BitmapTextureLoaders.createLoadTask(renderer, "landscape/sky/rainbow_gradient.png")
		task.setOptions(4)
		group.add(task)
		rainbowTextureTask = task
		return group
	}

	/**
	 * A new display object of the stage's UI atlas region [name] (an icon of the HUD's buttons).
	 */
	fun getTexture(name: String): TextureDisplayObject {
		// The region comes from whichever RenderStage is current, not from one tied to this repo's
		// renderer.
		return TextureDisplayObject(RenderStage.getInstance().getStateInfo().requireRegion(name))
	}

	fun disposeTextures() {
		// Reading taskGroup first creates the group if it was never used, which fills the lateinit
		// fields. A texture is freed only if its own task succeeded, so requireTexture has a
		// texture to return.
		val group = taskGroup

		// The atlas and the two sprite-tree tasks are disposed through the task alone; only the
		// six bitmap loads free a texture first.
		skyAtlasTask.dispose()

		// Each bitmap's texture is disposed before its task.
		if (overcastTextureTask.isSuccess) overcastTextureTask.requireTexture().dispose();
		overcastTextureTask.dispose()

		if (starTextureTask.isSuccess) starTextureTask.requireTexture().dispose();
		starTextureTask.dispose()

		if (waveTextureTask.isSuccess) waveTextureTask.requireTexture().dispose();
		waveTextureTask.dispose()

		if (rainTextureTask.isSuccess) rainTextureTask.requireTexture().dispose();
		rainTextureTask.dispose()

		if (snowTextureTask.isSuccess) snowTextureTask.requireTexture().dispose();
		snowTextureTask.dispose()

		landscapeShareTask.dispose()

		aircraftsTask.dispose()

		if (rainbowTextureTask.isSuccess) rainbowTextureTask.requireTexture().dispose();
		rainbowTextureTask.dispose()

		// The group itself is disposed last.
		group.dispose()
	}
}
