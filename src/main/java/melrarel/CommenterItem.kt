/*
 * Holds one commenter's row state: display name, subtitle and whether a request is pending.
 */
package melrarel

class CommenterItem {
    var loading = false
    var subtitle = ""
    var name = ""
}
