package rs.core.event

/**
 * consumed is not checked by Signal or EventDispatcher.
 */
open class Event {
    open var target: Any? = null

    var type: String? = null
        protected set
    protected var myIsDispatched: Boolean = false

    @JvmField
    var consumed: Boolean = false

    constructor(type: String? = null) {
        this.type = type
    }

    // ========== implementation ==========

    fun dispatchComplete() {
        // Marked before the subclass hook, so doDispatchComplete sees the event as dispatched.
        myIsDispatched = true

        doDispatchComplete()
    }

    protected open fun doDispatchComplete(): Unit {}

    companion object {
        private var typeCounter = 0

        /**
         * A type name no other call returns, for event classes that have no named type.
         */
        @JvmStatic
        fun newType(): String {
            typeCounter++
            return "type$typeCounter"
        }

        val ADDED = "added"
        val CHANGE = "change"
        val RESIZE = "resize"

        val RENDER = "render"

        /**
         * The type of a change event.
         */
        @JvmStatic
        fun changeType(): String = CHANGE

        @JvmStatic
        fun create(): String = CHANGE

        @JvmStatic
        fun empty(): String = CHANGE
    }
} // class
