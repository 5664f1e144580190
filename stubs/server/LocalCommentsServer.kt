/*
 * A stand-in for the comments server (the Commento API at commento.<domain>/api/), which can't be
 * had. A small HTTP server on loopback, beside LocalServer, that keeps in memory, for the run, the
 * commenters that sign in and the comments posted to it:
 *
 *   GET  commenter/token/new                       a new commenter token, not yet signed in
 *   GET  oauth/acmeweather/callback?commenterToken=T&googleAccessToken=A
 *   GET  oauth/acmeweather/huawei_callback?commenterToken=T&idToken=A
 *                                                  signs T in as the account A names (the sign-in
 *                                                  stand-in's tokens: "standin-google-token:<account>")
 *   POST commenter/self {commenterToken}           the signed-in commenter
 *   POST commenter/update-name {commenterToken, name}
 *   POST comment/rootlist {commenterToken, path, page, per_page}
 *                                                  one page of top-level comments, newest first,
 *                                                  each with its replies
 *   POST comment/subtree {commenterToken, path, parentHex}   one comment with its replies
 *   POST comment/context {commentHex}              the top-level comment above it ("root" for one)
 *   POST comment/new {commenterToken, path, markdown, parentHex}   posts; empty text is refused
 *   POST comment/delete {commenterToken, commentHex}          the author's own comment
 *   POST commenter/block|unblock {commenterToken, commenterHex}, commenter/blocked {commenterToken}
 *   POST commenter/ban|unban {commenterToken, commenterHex}, commenter/banned {commenterToken}
 *                                                  (ban and unban for moderators only)
 *
 * Any other target is 404. Answers are JSON as the app's parsers read them (app.comment.model).
 * The app reaches it through the domain override (AppOptions.setDomainOverride with [domain]) and
 * the http proxy set to this server ([useAsHttpProxy]), as for LocalServer; [moderators] names the
 * accounts that moderate.
 */
package server

import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

class LocalCommentsServer @JvmOverloads constructor(port: Int = 0) : LoopbackServer("LocalCommentsServer", port) {
    private val lock = Any()

    class Commenter(val hex: String, var name: String, val account: String, val isModerator: Boolean)

    class Comment(
        val hex: String,
        val path: String,
        val commenterHex: String,
        val parentHex: String,
        val markdown: String,
        val creationDate: String
    )

    /** token -> commenter hex; a token not signed in yet maps to null */
    private val tokens = HashMap<String, String?>()
    private val commenters = LinkedHashMap<String, Commenter>()
    private val comments = ArrayList<Comment>()
    private val blocked = HashMap<String, MutableSet<String>>()
    private val banned = LinkedHashSet<String>()

    /** The accounts that sign in as moderators. */
    val moderators: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /** The comments posted so far, oldest first (deleted ones are gone). */
    val posted: List<Comment>
        get() = synchronized(lock) { ArrayList(comments) }

    fun start(): LocalCommentsServer {
        startThread()
        return this
    }

    override fun answer(method: String, target: String, headers: Map<String, String>, body: ByteArray): Answer {
        val json = answer(method, target, String(body, Charsets.UTF_8)) ?: return status(404)
        return Answer(200, "application/json; charset=utf-8", json.toString().toByteArray(Charsets.UTF_8))
    }

    /** The answer for one request, or null (404) for a target this server doesn't know. */
    fun answer(method: String, target: String, body: String): JsonElement? {
        val (fullPath, params) = split(target)
        val path = fullPath.replace(Regex("/+"), "/")
        if (!path.startsWith("/api/")) return null
        val endpoint = path.removePrefix("/api/").trimEnd('/')
        val json = if (body.isBlank()) JsonObject(emptyMap()) else try {
            Json.parseToJsonElement(body) as? JsonObject ?: JsonObject(emptyMap())
        } catch (e: Exception) {
            JsonObject(emptyMap())
        }
        synchronized(lock) {
            return when (method + " " + endpoint) {
                "GET commenter/token/new" -> newToken()
                "GET oauth/acmeweather/callback" -> signIn(params["commenterToken"], params["googleAccessToken"])
                "GET oauth/acmeweather/huawei_callback" -> signIn(params["commenterToken"], params["idToken"])
                "POST commenter/self" -> self(json)
                "POST commenter/update-name" -> updateName(json)
                "POST comment/rootlist" -> rootList(json)
                "POST comment/subtree" -> subTree(json)
                "POST comment/context" -> context(json)
                "POST comment/new" -> newComment(json)
                "POST comment/delete" -> delete(json)
                "POST commenter/block" -> block(json, true)
                "POST commenter/unblock" -> block(json, false)
                "POST commenter/blocked" -> listOf(json, "melraRel") { blocked[it.hex] ?: emptySet() }
                "POST commenter/ban" -> ban(json, true)
                "POST commenter/unban" -> ban(json, false)
                "POST commenter/banned" -> listOf(json, "bannedCommenters") { banned }
                else -> null
            }
        }
    }

    private fun newToken(): JsonElement {
        val token = hex()
        tokens[token] = null
        return obj("success" to true, "commenterToken" to token)
    }

    private fun signIn(token: String?, accessToken: String?): JsonElement {
        if (token == null || !tokens.containsKey(token) || accessToken == null) return failure("unknown token")
        val account = accessToken.removePrefix(TOKEN_PREFIX)
        if (account == accessToken || account.isEmpty()) return failure("not a signed-in account")
        val commenter = commenters.values.firstOrNull { it.account == account }
            ?: Commenter(hex(), account, account, moderators.contains(account)).also { commenters[it.hex] = it }
        tokens[token] = commenter.hex
        return obj("success" to true)
    }

    private fun commenterOf(json: JsonObject): Commenter? {
        val token = string(json, "commenterToken") ?: return null
        val hex = tokens[token] ?: return null
        return commenters[hex]
    }

    private fun self(json: JsonObject): JsonElement {
        val commenter = commenterOf(json) ?: return failure("not signed in")
        return obj("success" to true, "commenter" to commenterJson(commenter))
    }

    private fun updateName(json: JsonObject): JsonElement {
        val commenter = commenterOf(json) ?: return failure("not signed in")
        val name = string(json, "name")
        if (name.isNullOrBlank()) return failure("empty name")
        commenter.name = name
        return obj("success" to true)
    }

    /** The comments the viewer sees: not by a commenter the viewer blocked or a banned one. */
    private fun visible(viewer: Commenter?, path: String): List<Comment> {
        val hidden = viewer?.let { blocked[it.hex] } ?: emptySet<String>()
        return comments.filter {
            it.path == path && !hidden.contains(it.commenterHex) &&
                    (!banned.contains(it.commenterHex) || it.commenterHex == viewer?.hex)
        }
    }

    private fun withReplies(root: Comment, all: List<Comment>, out: MutableList<Comment>) {
        out.add(root)
        for (c in all) {
            if (c.parentHex == root.hex) withReplies(c, all, out)
        }
    }

    private fun listAnswer(viewer: Commenter?, list: List<Comment>, total: Int, page: Int): JsonElement {
        val commenterMap = LinkedHashMap<String, JsonElement>()
        for (c in list) {
            commenters[c.commenterHex]?.let { commenterMap[it.hex] = commenterJson(it) }
        }
        return obj(
            "success" to true,
            "isModerator" to (viewer?.isModerator ?: false),
            "totalComments" to total,
            "page" to page,
            "comments" to JsonArray(list.map { commentJson(it) }),
            "commenters" to JsonObject(commenterMap)
        )
    }

    private fun rootList(json: JsonObject): JsonElement {
        val viewer = commenterOf(json)
        val all = visible(viewer, string(json, "path") ?: "")
        val roots = all.filter { it.parentHex == "root" }.reversed()
        val page = int(json, "page") ?: 1
        val perPage = int(json, "per_page") ?: roots.size
        val from = ((page - 1) * perPage).coerceIn(0, roots.size)
        val to = (from + perPage).coerceIn(from, roots.size)
        val out = ArrayList<Comment>()
        for (root in roots.subList(from, to)) withReplies(root, all, out)
        return listAnswer(viewer, out, roots.size, page)
    }

    private fun subTree(json: JsonObject): JsonElement {
        val viewer = commenterOf(json)
        val all = visible(viewer, string(json, "path") ?: "")
        val parent = all.firstOrNull { it.hex == string(json, "parentHex") } ?: return failure("no such comment")
        val out = ArrayList<Comment>()
        withReplies(parent, all, out)
        return listAnswer(viewer, out, out.size, 1)
    }

    private fun context(json: JsonObject): JsonElement {
        var comment = comments.firstOrNull { it.hex == string(json, "commentHex") } ?: return failure("no such comment")
        if (comment.parentHex == "root") return obj("success" to true, "rootParentHex" to "root")
        while (comment.parentHex != "root") {
            comment = comments.firstOrNull { it.hex == comment.parentHex } ?: break
        }
        return obj("success" to true, "rootParentHex" to comment.hex)
    }

    private fun newComment(json: JsonObject): JsonElement {
        val commenter = commenterOf(json) ?: return failure("not signed in")
        val markdown = string(json, "markdown") ?: ""
        if (markdown.isBlank()) return failure("empty comment")
        val parentHex = string(json, "parentHex") ?: "root"
        if (parentHex != "root" && comments.none { it.hex == parentHex }) return failure("no such comment")
        val comment = Comment(hex(), string(json, "path") ?: "", commenter.hex, parentHex, markdown, now())
        comments.add(comment)
        return obj("success" to true, "commentHex" to comment.hex, "state" to "approved", "html" to html(markdown))
    }

    private fun delete(json: JsonObject): JsonElement {
        val commenter = commenterOf(json) ?: return failure("not signed in")
        val comment = comments.firstOrNull { it.hex == string(json, "commentHex") } ?: return failure("no such comment")
        if (comment.commenterHex != commenter.hex && !commenter.isModerator) return failure("not the author")
        val gone = ArrayList<Comment>()
        withReplies(comment, comments, gone)
        comments.removeAll(gone.toSet())
        return obj("success" to true)
    }

    private fun block(json: JsonObject, on: Boolean): JsonElement {
        val commenter = commenterOf(json) ?: return failure("not signed in")
        val hex = string(json, "commenterHex") ?: return failure("no commenter")
        val set = blocked.getOrPut(commenter.hex) { LinkedHashSet() }
        if (on) set.add(hex) else set.remove(hex)
        return obj("success" to true)
    }

    private fun ban(json: JsonObject, on: Boolean): JsonElement {
        val commenter = commenterOf(json) ?: return failure("not signed in")
        if (!commenter.isModerator) return failure("not a moderator")
        val hex = string(json, "commenterHex") ?: return failure("no commenter")
        if (on) banned.add(hex) else banned.remove(hex)
        return obj("success" to true)
    }

    private fun listOf(json: JsonObject, key: String, hexes: (Commenter) -> Set<String>): JsonElement {
        val commenter = commenterOf(json) ?: return failure("not signed in")
        val list = hexes(commenter).mapNotNull { commenters[it] }.map { commenterJson(it) }
        return obj("success" to true, key to JsonArray(list))
    }

    private fun commenterJson(c: Commenter): JsonElement =
        obj("commenterHex" to c.hex, "name" to c.name, "isModerator" to c.isModerator)

    private fun commentJson(c: Comment): JsonElement = obj(
        "commentHex" to c.hex,
        "commenterHex" to c.commenterHex,
        "parentHex" to c.parentHex,
        "markdown" to c.markdown,
        "html" to html(c.markdown),
        "creationDate" to c.creationDate,
        "repliesCount" to comments.count { it.parentHex == c.hex },
        "score" to 0,
        "direction" to 0,
        "deleted" to false
    )

    private fun failure(message: String): JsonElement = obj("success" to false, "message" to message)

    private fun obj(vararg pairs: Pair<String, Any>): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        for ((k, v) in pairs) {
            map[k] = when (v) {
                is JsonElement -> v
                is Boolean -> JsonPrimitive(v)
                is Number -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        }
        return JsonObject(map)
    }

    private fun string(json: JsonObject, key: String): String? =
        (json[key] as? JsonPrimitive)?.contentOrNull

    private fun int(json: JsonObject, key: String): Int? = (json[key] as? JsonPrimitive)?.intOrNull

    private fun hex(): String = UUID.randomUUID().toString().replace("-", "")

    private fun now(): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    private fun html(markdown: String): String =
        "<p>" + markdown.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p>"

    companion object {
        /** The sign-in stand-in's access tokens: this prefix, then the account. */
        const val TOKEN_PREFIX = "standin-google-token:"

        /** Usage: LocalCommentsServer [port] */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = LocalCommentsServer(if (args.isNotEmpty()) args[0].toInt() else 0).start()
            println("LocalCommentsServer, domain override: ${server.domain}")
            server.thread.join()
        }
    }
}
