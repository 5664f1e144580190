package comments

/**
 * The comments' paging and moderation state for a page: [level] is the total number of comments
 * the server reports, [enabled] whether the signed-in commenter moderates the page.
 */
class SaveState {
    var level = 0
    var enabled = false
}
