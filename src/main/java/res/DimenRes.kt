/*
 * Exposes dimension resource ids as constants that Java callers read as static fields, without a
 * getter. Each value is the id assigned at resource build time, not a size in pixels, so callers
 * resolve it through Resources to get a measurement.
 */
package res

import yo.app.R

/**
 * Dimension resource ids (R.dimen) under the names the code reads them by.
 */
object DimenRes {
    @JvmField
    val b = R.dimen.b

    @JvmField
    val bottom_offset = R.dimen.bottom_offset

    @JvmField
    val buttonHeight = R.dimen.buttonHeight

    @JvmField
    val cellPadding = R.dimen.cellPadding

    @JvmField
    val content_padding = R.dimen.content_padding

    @JvmField
    val cornerRadius = R.dimen.cornerRadius

    @JvmField
    val currentWeatherMargin = R.dimen.currentWeatherMargin

    @JvmField
    val dateGap = R.dimen.dateGap

    @JvmField
    val drawablePadding = R.dimen.drawablePadding

    @JvmField
    val e = R.dimen.e

    @JvmField
    val forecastGap = R.dimen.forecastGap

    @JvmField
    val forecastRowMargin = R.dimen.forecastRowMargin

    @JvmField
    val iconPadding = R.dimen.iconPadding

    @JvmField
    val l = R.dimen.l

    @JvmField
    val legendPadding = R.dimen.legendPadding

    @JvmField
    val list_item_padding_left = R.dimen.list_item_padding_left

    @JvmField
    val list_item_padding_right = R.dimen.list_item_padding_right

    @JvmField
    val list_item_padding_vertical = R.dimen.list_item_padding_vertical

    @JvmField
    val margin = R.dimen.margin

    @JvmField
    val minColumnWidth = R.dimen.minColumnWidth

    @JvmField
    val panelWidth = R.dimen.panelWidth

    @JvmField
    val previewInset = R.dimen.previewInset

    @JvmField
    val sidePadding = R.dimen.sidePadding

    @JvmField
    val titlePadding = R.dimen.titlePadding

    @JvmField
    val transformSize = R.dimen.transformSize
}
