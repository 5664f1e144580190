/*
 * Loads a landscape thumbnail straight into an ImageView: the placeholder resource is set on the
 * view, the Picasso request draws into it with the given callback, and cancelling drops Picasso's
 * pending request for that view.
 */
package app.image

import android.content.Context
import android.widget.ImageView
import app.organizer.LandscapeViewItem
import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator

class ThumbnailLoaderImpl(context: Context) : LandscapeThumbnailLoader(context) {

    fun loadInto(position: Int, item: LandscapeViewItem, targetView: ImageView) {
        requestThumbnail(position, item, object : ImageLoader {
            override fun setPlaceholder(resId: Int) {
                targetView.setImageResource(resId)
            }

            override fun loadInto(request: RequestCreator, callback: Callback) {
                request.into(targetView, callback)
            }

            override fun cancelLoad() {
                getPicasso().cancelRequest(targetView)
            }

        })
    }
}
