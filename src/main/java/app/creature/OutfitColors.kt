package app.creature

import color.ColorTransform
import color.ColorUtils

// The outfits shade a colour through its HSL form (color.ColorTransform): brightness is the
// lightness, contrast the saturation.

/** Fills [out] with the HSL form of the 0xRRGGBB colour and returns it. */
internal fun ColorUtils.fillTransform(rgb: Int, out: ColorTransform): ColorTransform = toHsl(rgb, out)

/** The 0xRRGGBB colour of an HSL form. */
internal fun ColorUtils.toColor(hsl: ColorTransform): Int = toRgb(hsl)

internal fun ColorTransform.brightness(): Float = getLightness()

internal fun ColorTransform.setBrightness(value: Float) = setLightness(value.coerceIn(0f, 1f))

internal fun ColorTransform.contrast(): Float = getSaturation()

internal fun ColorTransform.setContrast(value: Float) = setSaturation(value.coerceIn(0f, 1f))
