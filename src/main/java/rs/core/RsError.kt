/*
 * Exception carrying an error id, a user-facing message, a developer message and an optional link,
 * plus a stack captured when it is built. Every constructor ends in either the copying one or the
 * (id, cause, message) one, and both set constructionStack, so the lateinit field is set once
 * construction finishes. The shorter constructors fill in defaults: id "error", and for a bare
 * message a localized "Error" as the user message with the given text as the internal one.
 */
package rs.core

import app.locale.LocaleManager

open class RsError : Exception {

    lateinit var constructionStack: Exception
    private var mErrorId: String? = null
    private var mErrorMessage: String? = null
    private var mInternalMessage: String? = null
    private var mLinkText: String? = null
    private var mLinkUrl: String? = null

    fun getErrorId(): String? {
        return mErrorId
    }

    val errorId: String?
        @JvmName("errorId") get() = getErrorId()

    // a descriptive message for devs
    fun getInternalMessage(): String? {
        return mInternalMessage
    }

    var internalMessage: String?
        @JvmName("internalMessage") get() = getInternalMessage()
        @JvmName("internalMessage") set(value) = setInternalMessage(value)

    // should be user friendly
    fun getErrorMessage(): String? {
        return mErrorMessage
    }


    // ========== ========== ========== ========== ==========

    constructor(error: RsError) : super(error.message, error.cause) {
        // The Exception message and cause come from the other error; copyFrom then takes the id
        // and both messages but not the link.
        copyFrom(error)
        constructionStack = Exception()
    }

    constructor(id: String, message: String?) : this(id, message, null)

    constructor(id: String, cause: Throwable?, message: String? = null) : super(message, cause) {
        this.mErrorId = id
        this.mErrorMessage = message

        constructionStack = Exception()
    }

    /**
     * The cast picks the cause overload; a bare null would leave this call ambiguous with this
     * constructor itself.
     */
    constructor(id: String, message: String?, internalMessage: String?) : this(id, null as Throwable?, message) {
        mInternalMessage = internalMessage
    }

    constructor(message: String?) : this("error", LocaleManager.getString("Error"), message)

    // create a new error ...
    constructor(exception: Throwable, message: String?) : this("error", exception, message)

    fun copyFrom(error: RsError) {
        mErrorId = error.mErrorId
        mErrorMessage = error.mErrorMessage
        mInternalMessage = error.mInternalMessage
    }

    fun setInternalMessage(internalMessage: String?) {
        this.mInternalMessage = internalMessage
    }

    fun setLink(linkText: String, linkUrl: String) {
        this.mLinkText = linkText
        this.mLinkUrl = linkUrl
    }

    override fun toString(): String {
        val s = "id=" + mErrorId + ", message=" + mErrorMessage + "\""

        val internalMessage = mInternalMessage
        return if (internalMessage != null) s + "\ninternal...\n" + internalMessage else s
    }

    companion object {
    }
}
