/*
 * Produces PNG byte arrays for map tiles. redrawAsPng re-encodes an image through a
 * half-transparent copy, and createDebugTile draws a labelled 256-pixel tile. mergeTiles scales a
 * square grid of tiles down onto one tile-sized canvas, and cropTile cuts one cell from a tile and
 * scales it up to tile size. Each path decodes or creates bitmaps, draws on a Canvas, encodes, and
 * recycles the bitmaps it made before returning. The half-alpha Paint is built lazily and shared
 * by every copyBitmap call.
 */
package app.tiles.render

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.analytics.Logger
import tiles.TileData
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Bitmap helpers for map tiles: redrawing, merging, cropping and debug tiles.
 */
object TileBitmaps {
    private val sharedPaint: Paint by lazy { createPaint() }

    private fun createPaint(): Paint {
        val paint = Paint()
        // 127.5 rounds to 128, so copies are drawn at about half opacity.
        paint.setAlpha(127.5f.roundToInt())
        return paint
    }

    /**
     * The copy is always ARGB_8888 at the source's size, and its pixels are about half as opaque
     * as the source's.
     */
    private fun copyBitmap(bitmap: Bitmap): Bitmap {
        val copy = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(copy)
        canvas.drawBitmap(bitmap, 0f, 0f, sharedPaint)
        return copy
    }

    fun redrawAsPng(bitmapBytes: ByteArray): ByteArray {
        // decodeByteArray returns null for undecodable bytes, which throws NullPointerException
        // here.
        val bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.size)!!
        val original = copyBitmap(bitmap)
        bitmap.recycle()

        // The encoded image is the half-alpha copy, not the decoded one.
        val pngBuffer = toPngBuffer(original)
        original.recycle()
        return pngBuffer
    }


    /**
     * Creates a simple debugging tile.
     */
    fun createDebugTile(x: Int, y: Int, z: Int): ByteArray {
        val width = 256
        val height = 256

        val bitmap = Bitmap.createBitmap(
            width,
            height,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)

        bitmap.eraseColor(Color.WHITE)

        val paint = Paint()
        paint.setColor(Color.RED)
        paint.setAlpha(255)
        paint.setTextSize(20f)

        val text = "$x, $y, $z"
        // Baseline at (100, 100), reading for example "3, 5, 12" for x=3, y=5, z=12.
        canvas.drawText(text, 100f, 100f, paint)

        // Draw border
        paint.setColor(Color.BLACK)
        paint.setAlpha(255)
        paint.setStrokeWidth(2f)
        paint.setStyle(Paint.Style.STROKE)
        // A 2px stroke is centred on the edges, so about one pixel of the border lands inside the
        // tile.
        canvas.drawRect(0f, 0f, 256f, 256f, paint)

        val outputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 70 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 70, outputStream)
        val imageBytes = outputStream.toByteArray()
        bitmap.recycle()

        return imageBytes
    }

    fun mergeTiles(tileDataList: List<TileData>): ByteArray {
        // An empty list gives null here and checkNotNull throws IllegalStateException; the
        // smallest x and y become the grid origin.
        val offsetX = checkNotNull(tileDataList.minByOrNull { it.coord.x }).coord.x

        val offsetY = checkNotNull(tileDataList.minByOrNull { it.coord.y }).coord.y

        // The grid is taken as square: 4 tiles give 2, 9 give 3, and 5 truncate to 2.
        val scale =
            sqrt(tileDataList.size.toDouble()).toInt()

        val canvas: Canvas
        val bitmap = Bitmap.createBitmap(
            TileData.tileSize,
            TileData.tileSize,
            Bitmap.Config.ARGB_8888
        )
        canvas = Canvas(bitmap)

        val options = BitmapFactory.Options()
        // Decodes may reuse this tile-sized bitmap as their pixel buffer, so each tile is drawn
        // before the next decode.
        options.inBitmap =
            Bitmap.createBitmap(TileData.tileSize, TileData.tileSize, Bitmap.Config.ARGB_8888)
        options.inSampleSize = 1
        options.inPreferredConfig = Bitmap.Config.ARGB_8888

        val paint = Paint()
        val matrix = Matrix()
        val tileScale = 1f / scale

        for (tile in tileDataList) {
            val tx = tile.coord.x
            val ty = tile.coord.y

            val b = tile.bytes
            val tileBitmap = BitmapFactory.decodeByteArray(b, 0, b.size, options)

            matrix.reset()
            matrix.setTranslate(
                (tx - offsetX).toFloat() * TileData.tileSize,
                (ty - offsetY).toFloat() * TileData.tileSize
            )
            // The scale also applies to the translation: with 4 tiles at x 10..11, y 20..21 and
            // tileSize 256, tile (11, 21) is moved to (256, 256), then scaled by 0.5 to (128,
            // 128), filling the lower-right quadrant.
            matrix.postScale(tileScale, tileScale)

            canvas.drawBitmap(tileBitmap, matrix, paint)

            // A decode that could not reuse inBitmap returns a new bitmap, recycled here; the
            // shared one is recycled once after the loop.
            if (tileBitmap != options.inBitmap) {
                tileBitmap.recycle()
            }
        }
        options.inBitmap.recycle()

        val outputStream = ByteArrayOutputStream()
        val success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        check(success)
        bitmap.recycle()
        return outputStream.toByteArray()
    }


    fun cropTile(
        tileImage: ByteArray,
        column: Int,
        row: Int,
        cellSize: Int
    ): ByteArray {
        val bitmap = checkNotNull(BitmapFactory.decodeByteArray(tileImage, 0, tileImage.size, null))

        // Cell origin in source pixels: column 2, row 1, cellSize 128 gives (256, 128).
        var x = column * cellSize
        var y = row * cellSize

        // An overflowing cell is shifted back to end at the edge and logged instead of thrown:
        // x=384 with width 512 and cellSize 256 becomes 256.
        if (x + cellSize > bitmap.width) {
            Logger.logValue("x", x)
            x = bitmap.width - cellSize
            Logger.logValue("bitmap.width", bitmap.width)
            Logger.recordException(IllegalStateException("x + width must be <= bitmap.width()"))
        }
        if (y + cellSize > bitmap.height) {
            Logger.logValue("y", y)
            y = bitmap.height - cellSize
            Logger.logValue("bitmap.height", bitmap.height)
            Logger.recordException(IllegalStateException("y + height must be <= bitmap.height()"))
        }

        val cropped = Bitmap.createBitmap(bitmap, x, y, cellSize, cellSize)

        // The crop is upscaled with filtering to TileData.tileSize, so a 128px cell with a 256px
        // tile size is doubled.
        val scaled = Bitmap.createScaledBitmap(cropped, TileData.tileSize, TileData.tileSize, true)
        cropped.recycle()

        val buffer = toPngBuffer(scaled)
        scaled.recycle()
        bitmap.recycle()

        return buffer
    }
}
