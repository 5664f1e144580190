/*
 * Opens the landscape organizer scrolled to one landscape, carrying a comment to reply to,
 * starting from either an id or a comment link. openFromUrl parses the link and hands its id and
 * comment to openLandscapeCard. openLandscapeCard stores both values, builds the launch arguments
 * and opens the organizer through the host fragment's window. The item attached to the comment
 * carries a short id and a thumbnail chosen by whether the landscape is remote or native.
 */
package app.debug

import android.net.Uri
import app.analytics.Analytics2
import app.model.StoreConfig
import app.organizer.LandscapeViewItem
import app.landscape.category.NativeLandscapeRepository
import app.analytics.Logger
import landscape.comment.LandscapeComment
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeCardController( landscapeOrganizerController: LandscapeOrganizerController) {
    private var landscapeOrganizerController: LandscapeOrganizerController = landscapeOrganizerController
    private var comment: String? = "parent 1"
    /**
     * These defaults never reach a launch, because openLandscapeCard, the only caller of
     * launchLandscapeCard, overwrites both first.
     */
    private var landscapeId: String = "http://landscape." + StoreConfig.domain + "/l/634"

    private fun buildLandscapeItem(id: String): LandscapeViewItem {
        val item = LandscapeViewItem("some other category", id)
        item.showComments = true
        // The short id is the last path segment, such as "634" for the default id; an id without a
        // path keeps the whole string.
        var shortId: String? = Uri.parse(id).lastPathSegment
        if (shortId == null) {
            shortId = id
        }
        item.shortId = (shortId)
        var thumbnailUrl: String? = null
        // An id that is neither remote nor native leaves the thumbnail null.
        if (LandscapeInfo.isRemote(id)) {
            thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(item.shortId)
        } else if (LandscapeInfo.isNative(id)) {
            thumbnailUrl = NativeLandscapeRepository.buildThumbnailUrl(id)
        }
        item.thumbnailUrl = thumbnailUrl
        return item
    }

    private fun launchLandscapeCard() {
        val item = buildLandscapeItem(this.landscapeId)
        val params = HashMap<String?, Any?>()
        val comment = LandscapeComment(this.comment, item)
        params.put("extra_scroll_to_landscape", this.landscapeId)
        params.put("extra_scroll_to_middle", true)
        val commentJson = comment.toJson()
        params.put("reply_to_comment_params", commentJson)
        val trackParams = HashMap<String, Any?>()
        trackParams.put("name", "view_landscape_card_open_landscape")
        Analytics2.logEvent("action", trackParams)
        this.landscapeOrganizerController.getHostFragment().win.openLandscapeOrganizer(this.landscapeId, params)
    }

    fun openFromUrl(url: String) {
        val params = CommentLinkParser.parseCommentLink(url)
        this.openLandscapeCard(params.getLandscapeId(), params.getComment())
    }

    fun openLandscapeCard(landscapeId: String, comment: String? = null) {
        Logger.logTagged("LandscapeCardController", "openLandscapeCard: " + landscapeId + ", comment=" + comment)
        this.landscapeId = landscapeId
        this.comment = comment
        this.launchLandscapeCard()
    }

    /**
     * Replaces the organizer controller whose host fragment's window opens later cards.
     */
    fun setLandscapeOrganizerController(landscapeOrganizerController: LandscapeOrganizerController) {
        this.landscapeOrganizerController = landscapeOrganizerController
    }
}
