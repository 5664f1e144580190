/*
 * Loads the UI texture atlas as a premultiplied atlas task and wraps the result in a UiAtlas. dpi
 * defaults to the device type, except that type 5 maps to 4. On type 5 the scale becomes the ratio
 * of the scale for 5 to the scale for 4. doInit sets the minimum height from dpi before the base
 * load starts.
 */
package rs.lib.mp.pixi

import app.dob.TextureAtlas as TextureAtlasStructure
import rs.core.pCompact
import rs.core.task.TaskEvent
import resource.ResourceLocator
import device.DeviceInfo

/**
 * Loads the UI texture atlas for the device's dpi.
 */
open class UiAtlasManager(renderer: PixiRenderer, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator) : TextureAtlasLoadTask(renderer, pngResourceLocator, binResourceLocator, 2) {
	var dpi: Int = defaultDpi

	companion object {
		val defaultDpi: Int
			get() {
				val b1 = DeviceInfo.type()
				return if (b1 == 5) 4 else b1
			}
	}

	init {
		scale = 1.0f
		if (DeviceInfo.type() == 5) {
			scale = DobContext.scaleFor(5) / DobContext.scaleFor(4)
		}
		setPremultiplied(true)
	}

	/**
	 * The cast holds because createAtlas always builds a UiAtlas.
	 */
	val uiAtlas: UiAtlas get() = requireAtlas() as UiAtlas

	override fun createAtlas(texture: MpTexture, structure: TextureAtlasStructure, subAtlasCount: Int): TextureAtlas {
		val info = "uiAtlasTexture=" + texture.width + ", " + texture.height + ", "
		pCompact(info)
		return UiAtlas(texture, structure, subAtlasCount)
	}


	override fun doFinish(event: TaskEvent) {
		super.doFinish(event)
		if (!isSuccess) return
	}

	override fun doInit() {
		DobContext.scaleFor(dpi)
		minHeight = 1024
		// dpi above 2 raises the minimum height from 1024 to 2048; dpi is read here, so it must be
		// set before doInit runs.
		if (dpi > 2) {
			minHeight = 2048
		}
		var info = "dpi=" + DobContext.describe(dpi)
		info += ", minHeight=" + minHeight
		info += ", "
		pCompact(info)
		super.doInit()
	}
}
