// A stand-in for the Google Maps SDK's SupportMapFragment (com.google.android.gms.maps), which is
// not served on Maven Central: a plain fragment whose view is an empty frame; the map it hands out
// is the stand-in GoogleMap sized to that view.
package com.google.android.gms.maps

import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

open class SupportMapFragment : Fragment() {

    private val map = GoogleMap {
        val v = view
        val metrics = resources.displayMetrics
        if (v != null && v.width > 0 && v.height > 0) Point(v.width, v.height)
        else Point(metrics.widthPixels, metrics.heightPixels)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    /** The map comes on the main thread after the call returns, as the SDK delivers it. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

object MapsInitializer {

    enum class Renderer { LEGACY, LATEST }

    fun interface OnMapsSdkInitializedCallback {
        fun onMapsSdkInitialized(renderer: Renderer)
    }

    /** The stand-in has one renderer; the callback hears it on the main thread. */
    @JvmStatic
    fun initialize(context: android.content.Context, preferredRenderer: Renderer?,
                   callback: OnMapsSdkInitializedCallback?): Int {
        Handler(Looper.getMainLooper()).post { callback?.onMapsSdkInitialized(Renderer.LATEST) }
        return 0
    }
}
