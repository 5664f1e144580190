package landscape

import platform.AppContext
import resource.AndroidResourceLocator
import resource.ResourceLocator
import rs.lib.mp.pixi.DobContext

/**
 * Where the UI atlas of a density class (DeviceInfo.type()) stands: the raw resources
 * `<folder>_ui_png` and `<folder>_ui_bin`, e.g. xhdpi_ui_bin, the name the host checks for.
 */
object UiAtlasLocator {
    fun pngLocator(dpi: Int): ResourceLocator = locator(dpi, "png")

    fun binLocator(dpi: Int): ResourceLocator = locator(dpi, "bin")

    private fun locator(dpi: Int, kind: String): ResourceLocator {
        val context = AppContext.getContext()
        val name = DobContext.folders[dpi] + "_ui_" + kind
        return AndroidResourceLocator(context, context.resources.getIdentifier(name, "raw", context.packageName))
    }
}
