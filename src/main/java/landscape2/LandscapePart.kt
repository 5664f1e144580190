package landscape2

import app.task.SoundManager
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import graphics.math.Vec2
import geometry.eq
import app.time2.NameHashes.NameHasher
import landscape.YoStage
import app.analytics.Logger
import rs.core.event.FunctionSignal
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TimeoutTask
import rs.lib.mp.gl.actor.ZOrderUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.RenderStage
import app.text.TextField
/**
 * A base class of composed landscape part
 * @param parget landscape
 * @param path relative path to the view part
 */
open class LandscapePart(
    parget: Landscape?,
    @JvmField protected var path: String?,
    private val anchor: String? = null
) {
    lateinit var landscape: Landscape

    @JvmField
    var parent: LandscapePart? = null

    lateinit var context: LandscapeContext

    fun getContext2(): LandscapeContext = context

    val context2: LandscapeContext
        @JvmName("context2Value") get() = context

    /**
     * displayobject
     */
    @JvmField
    var dob: DisplayObject? = null

    /** The part's display object, [dob], under the name some parts use. */
    var contentDob: DisplayObject
        get() = checkNotNull(dob)
        set(value) {
            dob = value
        }

    /**
     * If set, then this is the primary container for the children parts
     */
    @JvmField
    protected var ownContainer: DisplayObjectContainer? = null

    /** The container the children parts are added to, see [getContainer]. */
    val container: DisplayObjectContainer
        @JvmName("containerValue") get() = getContainer()

    @JvmField
    protected var fallbackDob: DisplayObject? = null

    @JvmField
    var name: String? = null

    constructor(path: String? = null, anchor: String? = null) : this(null, path, anchor)

    private val parentViewLazy = lazy {
        parent?.getParentViewOrNull()
    }
    private val viewLazy: Lazy<LandscapeView> = lazy {
        checkNotNull(parentView)
    }

    internal var preloadTask: Task2? = null
    private var preloadPriority = -1L
    var noPreloadTask = false
        internal set

    @JvmField
    var disposed: Boolean = false

    /**
     * Part initialized flag
     */
    var initialized: Boolean = false
        private set

    /**
     * Part started flag
     */
    @JvmField
    var started = false

    /**
     * Part attached flag
     */
    @JvmField
    var attached = false

    /**
     * Set once attachDeferred() has run on this part.
     */
    private var deferredAttach = false
    private var position: Vec2? = null

    /**
     * Dob height taken on attach, used to interpolate dob scale
     */
    private var baseHeight = 0.0F
    private var adoptChildren = false
    var missing = false
        private set
    private var childStateCached = false
    private var cachedChildResult = false
    internal var groundCached = false
    private var offsetX = Float.NaN
    private var offsetY = Float.NaN
    open var pseudoZ = Float.NaN
        set(value) {
            if (field.eq(value)) return
            field = value
        }
    private var zMeters = Float.NaN

    /**
     * If true, no preload task is built or watched for this part
     */
    private var preloadDisabled = false
    @set:JvmName("setEnabledValue")
    var enabled = true
        set(value) {
            // Setting the same value again does nothing, so attach and detach are not repeated.
            if (field == value) return
            field = value
            if (value) {
                val parent = checkNotNull(parent)
                // Re-enabling attaches right away only for a part with no preload task under an
                // attached parent.
                if (parent.attached && noPreloadTask) {
                    attach()
                }
            } else if (attached) {
                detach()
                // After detaching, the dob found by path in the parent container is hidden, since
                // a dob adopted from the scene stays in place after detach.
                hideFromParent()
            }
        }

    /**
     * If this part inherits its parent's container. Then childrens will be added
     * to parent's container.
     * If false, then this part will use its own inner container for the children.
     */
    @JvmField
    protected var inheritsContainer = true

    /**
     * If not NaN, then Y of the on-the-ground landscape
     * plain is used for y.
     */
    @JvmField
    protected var fixedY = Float.NaN
    private var scaleRefY = Float.NaN
    internal var cachedGround = Float.NaN

    @JvmField
    var children = ArrayList<LandscapePart>()
    private var skipMissing = false
    open var scale = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            // The new scale changes the resolved ground value of this part and of the descendants
            // that inherit it, so their caches are cleared.
            clearCachedGroundRecursive(this)
        }

    @JvmField
    var dispatcher = FunctionSignal()

    /**
     * If true, a non-container dob found by path is wrapped into a container
     */
    @JvmField
    var wrapNonContainer = false


    init {
        if (parget != null) {
            landscape = parget
        }
    }

    /**
     * Creates the fallback dob, used when no dob is found by path.
     * @return dob
     */
    protected open fun createDob(): DisplayObject? {
        return DisplayObjectContainer()
    }

    /**
     * Called from update(). Override to implement specific behavior.
     * @param delta - delta
     */
    protected open fun onUpdate(delta: UpdateDelta) {}
    protected open fun onInit() {}
    protected open fun onDispose() {}
    /**
     * Called from notifyStarted(). Override to implement specific behavior.
     */
    protected open fun onStarted() {}

    /**
     * Called before children are attached.
     */
    protected open fun onBeforeAttach() {}
    protected open fun onAttach() {}

    /**
     * Called after the part and its children are attached.
     * Override to implement custom behavior.
     */
    protected open fun onAttachComplete() {}

    /**
     * Called from detach(). Override to implement your specific behavior.
     */
    protected open fun onDetach() {}

    /**
     * Called when container is reset
     */
    protected open fun onContainerReset() {}

    /**
     * Called from dispatchPlay().
     */
    protected open fun onPlay(isPlay: Boolean) {}

    /**
     * Called from dispatchPlay() with the play flag: the part is shown in a playing landscape.
     */
    protected open fun onVisibleChanged(value: Boolean) {}

    /**
     * Called from performAction(). Returns true if the part took the action.
     */
    protected open fun doHandleAction(action: String?): Boolean = false

    /**
     * Override this method to create your preload task.
     * If no preload task is created, the part is marked with noPreloadTask.
     */
    protected open fun createPreloadTask(): Task2? = null

    /**
     * Initializes the part and its children and creates the preload task.
     */
    fun init() {
        if (initialized) {
            throw IllegalStateException("init() called for the second time")
        }
        if (!this::landscape.isInitialized) {
            landscape = checkNotNull(parent).landscape
        }
        initialized = true
        context = landscape.context
        onInit()

        for (i in 0 until children.size) {
            val child = children[i]
            if (!child.initialized) child.init()
        }

        val result = createPreloadTask()
        preloadTask = result
        // When preloading is disabled, the task is still stored, but noPreloadTask is left false
        // and no finish listener is added. Such a part is then attached only through
        // attachChildren(), which checks preloadDisabled.
        if (preloadDisabled) {
            return
        }
        if (result == null) {
            noPreloadTask = true
        }

        result?.let {
            if (!it.hasName()) {
                it.setName("LandscapePart.preloadTask, path=" + path)
            }
            // The listener is registered with once(), so it fires on the first finish only.
            it.onFinishSignal.addOnce(LoadListener(it, this))
        }
    }

    /**
     * Starts the part and its children, attaches the part if its parent is attached.
     */
    fun start() {
        if (started) {
            severe("LandscapePart.start(), second time call")
            return
        }
        startShallow()
        val parent = checkNotNull(parent)
        if (parent.attached) {
            if (enabled) {
                onBeforeAttach()
                attachShallow()
            } else {
                hideFromParent()
            }
        }
        for (i in 0 until children.size) {
            val child = children[i]
            if (!child.started) child.start()
        }
        if (parent.attached) {
            onAttachComplete()
        }
    }

    private fun startShallow() {
        if (started) {
            severe("LandscapePart.startShallow(), second time call")
            return
        }
        onStartShallow()
        started = true
    }

    /**
     * Called from startShallow().
     */
    protected open fun onStartShallow() {}

    /**
     * Attaches the part's dob and then its children.
     */
    open fun attach() {
        if (parent == null) {
            Logger.setCustomKey("this", toString())
            Logger.recordException(IllegalStateException("parent is null"))
        }
        if (!started) {
            startShallow()
        }
        if (attached) {
            severe("LandscapePart.attach(), second call")
            return
        }
        // pseudoZ is derived from zMeters on every attach because pixelsPerMeter comes from the
        // view projector. For example, 10 meters at 50 pixels per meter gives 0.2.
        if (!zMeters.isNaN()) {
            setPseudoZ(zMeters / view.projector.pixelsPerMeter)
        }
        attachShallow()

        //adopt dobs from the container's parent named after the children paths
        if (adoptChildren) {
            val p = getContainer().requireParent()
            val adopted = ArrayList<DisplayObject>()
            for (e in p.children) {
                for (t in children) {
                    val childPath = t.path
                    // Only children with a single-segment path are adopted. Names are compared to
                    // the full path.
                    if (childPath != null && childPath.contains("/")) continue
                    if (e.name == t.path) adopted += e
                }
            }
            // Adopting is done in a second loop, so the parent's child list is not changed while
            // it is being iterated.
            for (e in adopted) {
                getContainer().addChild(e)
            }
        }
        // A part with its own container attaches its children only when setContainer() supplies
        // one.
        if (inheritsContainer) {
            onBeforeAttach()
            attachChildren()
        }
        onAttachComplete()
        notifyStarted()
    }

    private fun attachShallow() {
        if (attached) {
            severe("LandscapePart.attachShallow(), second call")
            return
        }
        if (parent == null) {
            Logger.setCustomKey("this", toString())
            Logger.recordException(IllegalStateException("parent is null"))
        }
        attached = true

        attachDob()
        onAttachShallow()

        children.forEach {
            // attachDeferred() reaches children of this part only once it has run on this part
            // itself.
            if (deferredAttach) it.attachDeferred()
        }
    }

    fun dispatchInput(e: KeyEvent2) {
        onInputEvent(e)
        if (e.consumed) return
        for (i in 0 until children.size) {
            children[i].dispatchInput(e)
            if (e.consumed) return
        }
    }

    protected open fun onInputEvent(e: KeyEvent2) {}
    fun update(delta: UpdateDelta) {
        if (!attached) return
        onUpdate(delta)
        for (i in 0 until children.size) {
            children[i].update(delta)
        }
    }

    /**
     * Passes the flag to onPlay() of this part and its attached children.
     */
    open fun dispatchPlay(isPlay: Boolean) {
        onPlay(isPlay)
        onVisibleChanged(isPlay)
        for (i in 0 until children.size) {
            val child = children[i]
            if (child.attached) child.dispatchPlay(isPlay)
        }
    }

    private fun attachDob() {
        if (dob != null) {
            severe("LandscapePart.attachDob(), sprite is already attached, this=" + this)
            return
        }
        doAttachDob()
    }

    protected open fun doAttachDob() {
        val fullPath = path ?: return
        var container: DisplayObjectContainer = checkNotNull(parent?.getContainer())
        val childName: String
        // Only the first "/" is split. The rest, which may contain more "/", is matched as a
        // single name inside the first segment's container.
        if (fullPath.indexOf("/") != -1) {
            childName = fullPath.substring(fullPath.indexOf("/") + 1)
            val parentPath = fullPath.substring(0, fullPath.indexOf("/"))
            val ph = DisplayUtil.findChildByPath(container, parentPath)
            if (ph !is DisplayObjectContainer) {
                severe("LandscapePart.doAttachDob(), parent is not container")
                return
            }
            container = ph
        } else {
            childName = fullPath
        }

        // find matching child
        val nameHash = NameHasher.hash(childName)
        var child: DisplayObject? = null
        for (c in container.children) {
            if (c.nameHash == nameHash) {
                child = c
                break
            }
        }

        // Set before the wrap and visibility steps, then overwritten below when the dob is found.
        missing = child == null
        if (missing && skipMissing) return

        val parentView = parentView
        val pixelsPerMeter =
            if (parentView != null && parentView.hasProjector()) parentView.projector.pixelsPerMeter else 1f

        if (child != null) {
            // is it a container?
            var sprite = child
            if (sprite !is DisplayObjectContainer && wrapNonContainer) {
                val wrapper = DisplayObjectContainer()
                wrapper.x = sprite.x
                wrapper.y = sprite.y
                wrapper.name = sprite.name
                // This branch only runs for a non-container, so the copy of the interactive flag
                // never happens.
                if (sprite is DisplayObjectContainer) wrapper.interactive = sprite.interactive
                val childIndex = container.children.indexOf(sprite)
                sprite.x = 0f
                sprite.y = 0f
                sprite.name = "content"
                wrapper.addChild(sprite)
                // The wrapper takes the original's index, so the drawing order is kept. The
                // wrapped dob moves to 0,0 inside it.
                container.addChildAt(wrapper, childIndex)
                sprite = wrapper
            }
            // if there is no content in the container, in other words if it was included by accident with 0 children,
            // then ignore it
            missing =
                sprite is DisplayObjectContainer && sprite !is TextField && (sprite as DisplayObjectContainer).children.size == 0
            sprite.setVisible(true)

            if (!getPseudoZ().isNaN()) {
                sprite.pseudoZ = getPseudoZ() * pixelsPerMeter
            }
            dob = sprite
        } else {
            // The fallback dob is reused on later attaches. createDob() must not return null here.
            val dob = fallbackDob ?: checkNotNull(createDob())
            fallbackDob = dob

            if (!getPseudoZ().isNaN()) {
                dob.pseudoZ = getPseudoZ() * pixelsPerMeter
            }
            this.dob = dob

            if (!getPseudoZ().isNaN()) dob.setPseudoZ(getPseudoZ() * pixelsPerMeter)

            // initialize coordinated from offset
            parentView?.let { v ->
                val scale = v.viewScale
                if (!offsetX.isNaN()) dob.setX(offsetX * scale)
                if (!offsetY.isNaN()) dob.setY(offsetY * scale)
            }

            dob.setName(childName)

            val a = anchor
            if (a == null) {
                if (!dob.pseudoZ.isNaN()) {
                    // A dob with a pseudoZ is inserted by depth. Otherwise it is appended at the
                    // top.
                    ZOrderUtils.insertByZ(container, dob)
                } else {
                    container.addChild(dob)
                }
            } else if (a == "#first") {
                container.addChildAt(dob, 0)
            } else {
                val anchorHash = NameHasher.hash(a)
                var another: DisplayObject? = null
                for (c in container.children) {
                    if (c.nameHash == anchorHash) {
                        another = c
                        break
                    }
                }

                // if anchoring object was not found, attach in the last position
                var anchorIndex = container.children.size
                if (another == null) {
                    severe("LandscapePart.doAttachDob(), anchor not found, path=" + fullPath + ", anchor=" + anchor)
                } else {
                    anchorIndex = container.children.indexOf(another)
                    if (anchorIndex == -1) {
                        severe("LandscapePart, anchorIndex = -1, path=" + fullPath + ", anchor=" + anchor)
                        anchorIndex = container.children.size
                    }
                }
                container.addChildAt(dob, anchorIndex)
            }
        }
        val dob = checkNotNull(this.dob)
        // The dob's position at attach becomes the base for layoutDob(). detachDob() writes it
        // back.
        setPosition(dob.x, dob.y)
        // Taken once per attach. An empty dob gives 0 here.
        baseHeight = DisplayUtil.getHeight(dob)
    }

    open fun findDob(path: String?): DisplayObject? {
        return checkNotNull(parent).findDob(path)
    }

    protected open fun onAttachShallow() {}
    open fun detach(): Unit {
        if (!attached) {
            severe("LandscapePart.detach(), part is not attached")
            return
        }
        attached = false
        detachChildren()
        // The dispatcher is posted after the children are detached and before onDetach() and the
        // dob removal.
        dispatcher.emit(null)
        onDetach()
        if (dob != null) detachDob()
    }

    fun attachDeferred() {
        onAttach()
        for (child in children) {
            if (child.attached) child.attachDeferred()
        }
        deferredAttach = true
    }

    private fun detachDob() {
        val d = checkNotNull(dob)
        removeFallbackDob()

        // reset position if it was custom
        position?.let { p ->
            d.x = p.values[0]
            d.y = p.values[1]
        }
        dob = null
    }

    open fun dispose() {
        // Disposing cancels a preload task that is still running, before detaching.
        preloadTask?.let {
            if (it.isRunning()) it.cancel()
            it.dispose()
        }
        if (attached) detach()
        removeAllChildren()
        onDispose()
        // removeChild() clears parent, and parent is also cleared here for the case where the part
        // is missing from the list.
        parent?.let {
            it.removeChild(this)
            parent = null
        }
        disposed = true
    }

    protected open fun removeFallbackDob() {
        fallbackDob?.let {
            it.parent?.removeChild(it)
        }
    }

    open fun updateLayout() {
        layoutDob()
    }

    /**
     * Layouts dob based on landscape ground y. Subclass can override to implement specific layout logic
     */
    protected open fun layoutDob() {
        val dob = this.dob ?: return
        val y = resolveGroundY()
        var offset = view.getPanOffset(y)
        if (position != null) {
            val position: Vec2 = position!!
            dob.x = position.values[0] + offset.values[0]
            // With fixedY set, the vertical pan offset is taken at fixedY instead of the resolved
            // value, and that offset is also the y0 used for scaling below.
            dob.y = if (fixedY.isNaN()) position.values[1] + offset.values[1] else {
                offset = view.getPanOffset(fixedY)
                position.values[1] + offset.values[1]
            }
            val y0 = offset.values[1]
            if (!scaleRefY.isNaN()) {
                val y1 = view.getPanOffset(scaleRefY).values[1]
                val dy = y1 - y0
                // Stretches the dob so its bottom follows the pan offset at scaleRefY. For
                // example, with baseHeight 100 and dy 20 the scale is 1.2. A baseHeight of 0 gives
                // an infinite or NaN scale.
                dob.scaleY = (dy + baseHeight) / baseHeight
            }
        } else {
            dob.x = offset.values[0]
            dob.y = offset.values[1]
        }
    }

    private fun setPosition(x: Float, y: Float) {
        // The Vec2 is created once and then updated in place.
        val p = this.position ?: Vec2(x, y).also { this.position = it }
        p.values[0] = x
        p.values[1] = y
    }

    private fun hideFromParent() {
        val p = path ?: return
        val dob = DisplayUtil.findChildByPath(requireParent().getContainer(), p) ?: return
        dob.setVisible(false)
    }

    fun hasDescendantNamed(name: String?): Boolean {
        if (matchesName(name)) return true
        for (i in 0 until children.size) {
            val child = children[i]
            if (child.hasDescendantNamed(name)) return true
        }
        return false
    }

    protected open fun matchesName(name: String?): Boolean {
        return false
    }

    fun requirePreloadTask(): Task2 {
        // Fails for parts without a preload task, including those marked noPreloadTask.
        return preloadTask ?: error("preloadTask missing for $name")
    }

    /**
     * Builds composite preload task from existing preload task of the part and its descendant.
     */
    fun buildPreloadTask(): Task2? {
        if (preloadDisabled) {
            return null
        }
        // The part's own task goes first in the composite. With no child tasks it is returned
        // unwrapped, or wrapped in a timeout when a priority is set.
        var p = preloadTask
        var compositeTask: CompositeTask? = null
        for (i in 0 until children.size) {
            val t = children[i].buildPreloadTask()
            if (t != null) {
                if (compositeTask == null) {
                    compositeTask = CompositeTask()
                    compositeTask.setName("LandscapePart.requestCompositePreloadTask(), c, LandscapePart=" + this)
                    if (p != null) compositeTask.add(p)
                    p = compositeTask
                }
                compositeTask.add(t)
            }
        }
        // -1 means no timeout wrapper.
        if (preloadPriority != -1L && p != null) {
            p = TimeoutTask(preloadPriority, p)
        }
        return p
    }

    /**
     * Removes all children and diposes them
     */
    fun removeAllChildren() {
        var loopCount = 1000
        // Each dispose() removes the child from this list through removeChild(), so the loop ends
        // once the list is empty. The 1000-pass limit stops a child that fails to remove itself
        // from spinning forever.
        while (children.size != 0) {
            val child = children[0]
            //removing child removes it from the array
            child.dispose()
            loopCount--
            if (loopCount < 0) {
                severe("infinite loop in LandscapePart")
                break
            }
        }
        children = ArrayList()
    }

    /**
     * Cached scale of the nearest part up the chain that has one.
     * NaN for the landscape root part.
     */
    protected fun resolveGroundY(): Float {
        // The result is the scale of the nearest part up the chain with a non-NaN scale. It stays
        // cached until clearCachedGroundRecursive() runs, which the scale setter triggers.
        if (groundCached) return cachedGround
        val landscapeRoot = landscape.rootPart
        if (this === landscapeRoot) return Float.NaN
        var scale = scale
        var p = this
        // Walks up through parents until a non-NaN scale is found or the landscape root is
        // reached. If the root's scale is NaN too, NaN is cached and returned.
        while (scale.isNaN() && p !== landscapeRoot) {
            p = checkNotNull(p.parent)
            scale = p.scale
        }
        cachedGround = scale
        groundCached = true
        return scale
    }

    protected fun applyGroundColor(ob: DisplayObject?, distance: Float) {
        if (ob == null) {
            Logger.recordException(IllegalArgumentException("ob is null"))
            return
        }
        applyColorTransform3(ob, distance, "ground")
    }

    /**
     * Requests the color transform of [ob], lets the context fill it under the given [tone] and applies it.
     */
    protected fun applyColorTransform3(ob: DisplayObject, distance: Float, tone: String?) {
        val fs = ob.requestColorTransform()
        context.transformColor(fs, distance, tone)
        ob.applyColorTransform()
    }

    open fun hasContainerInChain(): Boolean {
        if (ownContainer == null) {
            val parent = requireParent()
            // The chain ends with an exception at a part with no parent, unless some part on the
            // way has a container.
            if (!parent.hasContainerInChain()) return false
        }
        return true
    }

    fun notifyStarted() {
        if (!started) return
        onStarted()

        for (i in 0 until children.size) {
            val child = children[i]
            // Only attached, enabled children are notified. The others get it when they attach
            // themselves.
            if (child.attached && child.enabled) child.notifyStarted()
        }
    }

    internal open fun onPreloadComplete(preloadTask: Task2) {}

    fun hasNoPreloadTask(): Boolean = noPreloadTask

    fun setContainer(c: DisplayObjectContainer) {
        if (ownContainer === c) return
        if (ownContainer != null) {
            detachChildren()
            onContainerReset()
        }
        ownContainer = c
        // Children are attached into the new container only when it already has display objects.
        if (attached && c.children.size != 0) {
            onBeforeAttach()
            attachChildren()
        }
    }

    protected fun attachChildren() {
        var deferredChildren: ArrayList<LandscapePart>? = null

        // add children
        for (i in 0 until children.size) {
            val child: LandscapePart = children[i]
            // a child whose dob is already in the container is attached right away
            var isBound = false
            val path = child.path
            if (path != null) {
                var childDob: DisplayObject? = null
                if (!path.contains("/")) {
                    val parentDob = getContainer()
                    val searchHash = NameHasher.hash(path)
                    for (c in parentDob.children) {
                        if (c.nameHash == searchHash) {
                            childDob = c
                            break
                        }
                    }
                    // Only a single-segment path is looked up here. A path with "/" never counts
                    // as bound, so that child is always deferred.
                    isBound = childDob != null
                }
            }
            if (child.enabled) {
                // Only children with nothing to preload are attached here. The others are left out
                // of this pass.
                if (!child.attached && (child.preloadDisabled || child.noPreloadTask)) {
                    // A child whose dob is missing from the container is attached after the found
                    // ones. A fallback dob it creates is then added or anchored after the existing
                    // children.
                    if (!isBound) {
                        if (deferredChildren == null) {
                            deferredChildren = ArrayList()
                        }
                        deferredChildren.add(child)
                    } else {
                        child.attach()
                    }
                }
            } else child.hideFromParent()
        }
        // attach deferred
        if (deferredChildren != null) {
            for (child in deferredChildren) {
                child.attach()
            }
        }
    }

    protected fun detachChildren() {
        val list = ArrayList<LandscapePart>(children.size)
        // Iterates over a copy, since detaching a child may change the children list.
        for (i in 0 until children.size) list += children[i]
        for (child in list) {
            if (child.attached) child.detach()
        }
    }

    fun addChild(index: Int, child: LandscapePart) {
        // Detaches and unlinks the child from its previous parent first, so a part is never listed
        // under two parents.
        child.parent?.removeChild(child)
        if (index != -1) {
            children.add(index, child)
        } else {
            children.add(child)
        }
        child.parent = this
        if (initialized && !child.initialized) {
            child.init()
        }
        if (started && !child.started) {
            child.start()
        }
        // A child that has a preload task is not attached here even when this part is attached.
        if (attached && !child.attached && child.noPreloadTask) {
            child.attach()
        }
    }

    fun addChild(child: LandscapePart) {
        addChild(-1, child)
    }

    fun addChild2(child: LandscapePart) {
        addChild(child)
    }

    /** Sets the distance this part is scaled for, see [scale]. */
    fun setScale5(value: Float) {
        scale = value
    }

    fun setDistance(value: Float) {
        scale = value
    }

    fun removeChild(child: LandscapePart) {
        if (child.parent !== this) return
        // Detaches before unlinking, since detach() and detachChildren() still reach the parent's
        // container through the parent.
        if (child.attached) {
            child.detach()
        }
        val index = children.indexOf(child)
        if (index != -1) {
            children.removeAt(index)
        } else {
            severe("LandscapePart.remove(), child not found in parent array.")
        }
        child.parent = null
        if (child.attached) {
            Logger.setCustomKey("child", child.toString())
            Logger.recordException(IllegalStateException("child is attached after removal"))
        }
    }

    /**
     * Triggers onLandscapeLoaded() on this part and its children
     */
    fun notifyLandscapeLoaded() {
        onLandscapeLoaded()
        for (i in 0 until children.size) {
            children[i].notifyLandscapeLoaded()
        }
    }

    /**
     * Called from notifyLandscapeLoaded().
     */
    protected open fun onLandscapeLoaded() {}

    /**
     * If set, doAttachDob() does nothing when no dob is found by path.
     * @param value
     */
    fun setSkipMissing(value: Boolean) {
        skipMissing = value
    }

    fun setAdoptChildren(value: Boolean) {
        adoptChildren = value
    }

    fun requireParent(): LandscapePart {
        return checkNotNull(parent)
    }

    fun requireDob(name: String?): DisplayObject {
        return checkNotNull(findDob(name))
    }

    fun getDob(): DisplayObject {
        return checkNotNull(dob)
    }

    val displayObject: DisplayObject
        get() = getDob()

    fun getContainer(): DisplayObjectContainer {
        // A part with its own container never falls back to its dob or its parent's container.
        if (!inheritsContainer) {
            return ownContainer ?: run {
                Logger.setCustomKey("landscape", landscape.info?.id)
                throw IllegalStateException("container is null unexpectedly, this=$this")
            }
        }
        // Falls back to this part's dob, then to the parent's container. A dob that is not a
        // container throws.
        val container = ownContainer ?: dob ?: requireParent().getContainer()
        if (container !is DisplayObjectContainer) throw IllegalStateException()
        return container
    }

    fun getRenderSettings(): SoundManager {
        return landscape.context.soundManager
    }

    fun getRenderer(): PixiRenderer {
        return context.renderer
    }

    val renderer: PixiRenderer
        @JvmName("rendererValue") get() = getRenderer()

    fun getRenderer2(): PixiRenderer = getRenderer()

    val renderer2: PixiRenderer
        @JvmName("renderer2Value") get() = getRenderer()

    val renderSettings: SoundManager
        @JvmName("renderSettingsValue") get() = getRenderSettings()

    @JvmName("getLandscapeValue")
    fun getLandscape(): Landscape = landscape

    fun getLandscapeContext(): LandscapeContext = context

    val landscapeContext: LandscapeContext
        @JvmName("landscapeContextValue") get() = context

    fun getTimeline(): YoStage {
        return landscape.yoStage
    }

    /**
     * View of this part, taken from the parent by default.
     */
    open fun getParentViewOrNull(): LandscapeView? = parentViewLazy.value

    val parentView: LandscapeView?
        @JvmName("parentViewValue") get() = getParentViewOrNull()

    fun getParentView(): LandscapeView = view

    /**
     * A part with scaled descendants is not laid out as a whole: the view lays out its children
     * one by one.
     */
    fun isLayoutLocked(): Boolean = hasScaledDescendant()

    /**
     * The distance the part is laid out for (see [scale]), NaN at the root.
     */
    fun getUnitScale(): Float = resolveGroundY()

    protected fun setPreloadDisabled(value: Boolean) {
        preloadDisabled = value
    }

    protected fun setPreloadPriority(value: Long) {
        preloadPriority = value
    }

    @get:JvmName("viewValue")
    val view: LandscapeView
        get() = viewLazy.value

    fun getView(): LandscapeView = view

    open fun getViewScale(): Float = view.getViewScale()

    fun getVectorScale(): Float = getViewScale()

    fun getPixelScale(): Float = getViewScale()

    val viewScale: Float
        @JvmName("viewScaleValue") get() = getViewScale()

    fun setOffsetX(value: Float) {
        if (offsetX == value) return
        // Offsets are stored in view units and applied scaled by viewScale, both here and in
        // doAttachDob().
        if (attached) getDob().x = viewScale * value
        offsetX = value
    }

    fun getOffsetY(): Float {
        return offsetY
    }

    fun setOffsetY(value: Float) {
        if (offsetY == value) return
        if (attached) getDob().y = viewScale * value
        offsetY = value
    }

    fun getSideX(side: Int): Float {
        return when (side) {
            // Side 1 is the left screen edge and side 2 the right one, in container coordinates.
            // Any other value throws.
            1 -> getContainer().globalToLocal(Vec2(0f, 0f)).values[0]
            2 -> getContainer().globalToLocal(Vec2(getRenderer().width.toFloat(), 0f)).values[0]
            else -> throw IllegalStateException("Unexpected side=$side")
        }
    }

    @JvmName("pseudoZValue")
    fun getPseudoZ(): Float {
        return pseudoZ
    }

    @JvmName("setPseudoZValue")
    fun setPseudoZ(value: Float) {
        pseudoZ = value
    }

    fun setZMeters(value: Float) {
        if (zMeters == value) return
        zMeters = value
        // While detached, only zMeters is stored. attach() converts it later.
        if (!attached) return
        val pixelsPerMeter = view.projector.pixelsPerMeter
        if (pixelsPerMeter.isNaN()) {
            throw IllegalStateException("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=$path")
        }
        setPseudoZ(zMeters / pixelsPerMeter)
    }

    fun getStage(): RenderStage = checkNotNull(landscape.stage)

    open fun isLandscapePlaying(): Boolean = this::landscape.isInitialized && landscape.isPlay

    val isLandscapePlaying: Boolean
        @JvmName("isLandscapePlayingValue") get() = isLandscapePlaying()

    fun hasScaledDescendant(): Boolean {
        // Cached for good on the first call. Scale changes and added children do not reset it.
        if (childStateCached) return cachedChildResult
        var has = false
        val count = children.size
        for (i in 0 until count) {
            val child: LandscapePart = children[i]
            has = !child.scale.isNaN() || child.hasScaledDescendant()
            if (has) break
        }
        cachedChildResult = has
        childStateCached = true
        return has
    }

    override fun toString(): String {
        if (name != null) {
            return super.toString() + ", name=" + name
        }
        return super.toString()
    }

    // The landscape and its root part call these under the following names.

    @JvmName("setLandscapeValue")
    fun setLandscape(value: Landscape) {
        landscape = value
    }

    fun isDisposed(): Boolean = disposed

    val isDisposed: Boolean
        @JvmName("isDisposedValue") get() = disposed

    fun <T : LandscapePart> add(child: T): T {
        addChild(child)
        return child
    }

    fun addPart(child: LandscapePart) = addChild(child)

    fun isAttached(): Boolean = attached

    fun isEnabled(): Boolean = enabled

    /**
     * Shows or hides the part's display object and those of its children.
     */
    open fun setVisibleRecursive(visible: Boolean) {
        dob?.isVisible = visible
        for (child in children) {
            child.setVisibleRecursive(visible)
        }
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    val landscapeView: LandscapeView
        get() = view

    @JvmName("getContextValue")
    fun getContext(): LandscapeContext = context

    fun remove(child: LandscapePart) = removeChild(child)

    open fun dispose2() = dispose()

    fun setPlay(isPlay: Boolean) = dispatchPlay(isPlay)

    /**
     * Offers the action to this part (its handler, then the names it plays), then to its
     * children, until one takes it.
     */
    fun performAction(name: String?): Boolean {
        if (doHandleAction(name) || matchesName(name)) return true
        for (i in 0 until children.size) {
            if (children[i].performAction(name)) return true
        }
        return false
    }

    companion object {
        internal fun clearCachedGroundRecursive(part: LandscapePart) {
            part.cachedGround = Float.NaN
            part.groundCached = false
            for (i in 0 until part.children.size) {
                val child = part.children[i]
                // Stops at a child with its own scale, since its cached value does not come from
                // this part.
                if (!child.scale.isNaN()) continue
                clearCachedGroundRecursive(child)
            }
        }
    }

    /** The depth the part's dob is inserted by, [pseudoZ], under the name the street areas use. */
    var zIndex: Float
        get() = pseudoZ
        set(value) {
            pseudoZ = value
        }

    /** The part's depth in meters, see [setZMeters], under the name the street areas use. */
    var directionZ: Float
        get() = zMeters
        set(value) = setZMeters(value)
}
