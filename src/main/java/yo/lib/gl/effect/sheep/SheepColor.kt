package yo.lib.gl.effect.sheep

import color.ColorTransforms

/**
 * Colour of snow lying on the wool: plain white, as the snow sprites of the neighbouring firs,
 * which take their shade from the landscape light afterwards (Sheep.updateLight multiplies the
 * light in after this).
 */
const val SNOW_ON_WOOL_COLOR = 0xFFFFFF

/**
 * Tints a sheep (as ColorTransforms.tint: rgb multipliers, no offsets) with its wool colour
 * blended from the snow colour by amount: 0 = all snow, 1 = bare wool. SheepFlock passes the
 * temperature mapped from -5..2 °C onto 0..1, so a sheep is snow white at -5 °C and below and
 * shows its own wool (the dark one stays dark) from 2 °C up.
 */
fun ColorTransforms.applyColor(ct: FloatArray, woolColor: Int, amount: Float): FloatArray {
    val wool = amount.coerceIn(0f, 1f)
    val snow = 1f - wool
    ct[0] = (((woolColor shr 16) and 0xff) * wool + ((SNOW_ON_WOOL_COLOR shr 16) and 0xff) * snow) / 255f
    ct[1] = (((woolColor shr 8) and 0xff) * wool + ((SNOW_ON_WOOL_COLOR shr 8) and 0xff) * snow) / 255f
    ct[2] = ((woolColor and 0xff) * wool + (SNOW_ON_WOOL_COLOR and 0xff) * snow) / 255f
    ct[3] = 1f
    ct[4] = 0f; ct[5] = 0f; ct[6] = 0f; ct[7] = 0f
    return ct
}
