/*
 * Forms a tree of nodes that share sealing and thread-protection state with their children. Adding
 * a child copies the parent's flags down, and setting protection or sealing recurses through the
 * tree. Once sealed, a node rejects changes through assertSeal unless they happen inside
 * modifySealed, which raises the modifying flag on the whole subtree for the duration of the
 * block.
 */
package rs.core.thread

import runtime.Clock

abstract class SealableThreadNode(
    var threadController: ThreadController? = Clock.getCurrentController() ?: Clock.getMainThreadController(),
) {

    private val children = ArrayList<SealableThreadNode>()

    private var isModifyingSealed = false

    var isSealed = false
        private set

    private fun propagateModifying(isModifyingSealed: Boolean) {
        this.isModifyingSealed = isModifyingSealed
        assertThread()
        for(child in children) {
            child.propagateModifying(isModifyingSealed)
        }
    }

    var isThreadProtected = true
        set(value) {
            field = value
            for(child in children) {
                child.isThreadProtected = value
            }
        }

    protected fun addInterThreadChild(child: SealableThreadNode) {
        child.isThreadProtected = isThreadProtected
        child.isSealed = isSealed
        child.propagateModifying(isModifyingSealed)
        children.add(child)
    }

    protected fun assertSeal() {
        if(isSealed && !isModifyingSealed) {
            throw IllegalStateException("sealed")
        }
    }

    /**
     * Checks apply only to protected, unsealed nodes that have a controller, and only when the
     * caller's thread has a registered controller; in that case start() throws if the caller is on
     * another thread.
     */
    protected fun assertThread() {
        if(!isThreadProtected) return
        val tc = threadController ?: return
        if(isSealed) return
        if(Clock.getCurrentController() == null) return
        tc.start()
    }

    fun modifySealed(code: () -> Unit) {
        propagateModifying(true)
        code.invoke()
        propagateModifying(false)
    }

    protected fun removeInterThreadChild(child: SealableThreadNode) {
        val index = children.indexOf(child)
        // Removing a node that is not a child throws IllegalStateException.
        check(index != -1)
        children.removeAt(index)
    }

    fun seal() {
        for(child in children) {
            child.seal()
        }
        isSealed = true
    }
}
