/*
 * Turns a tree of MpFbDisplayObject nodes and one atlas texture into display objects. Nodes typed
 * image become TextureDisplayObject, nodes typed movieClip become MovieClip, and every other node
 * becomes a DisplayObjectContainer; atlas regions are scaled by the texture's fitScale. At
 * construction, each descendant whose parentName converts to true is indexed by name, and the key
 * lookups build new objects from that index on each call. build recurses through children, while
 * buildDisplayObject makes one node alone. A container that carries a DobIndex as its data can
 * later be given children by key, and they are placed in the same order as in the source tree.
 */
package rs.lib.mp.pixi

import app.analytics.Logger
import rs.core.severe
import app.dob.Slot
import app.dob.DisplayObject as MpFbDisplayObject
import app.dob.DobIndex
class SpriteTree(private val texture: MpTexture, private val dobTree: MpFbDisplayObject) {
  /**
   * Cache for getRoot; it is built on first call and reset to null by dispose.
   */
  private var root: DisplayObjectContainer? = null
  private var isDisposed = false
  private var scale = 1f
  /**
   * Filled once by init through indexNode and cleared by dispose; every lookup by key reads it.
   */
  private val nodesByKey = HashMap<String, MpFbDisplayObject>()

  /**
   * Only the descendants of dobTree are indexed, never dobTree itself.
   */
  init {
    for (i in 0 until dobTree.childCount) {
      val dob = checkNotNull(dobTree.getChild(i))
      indexNode(dob)
    }
  }

  /**
   * The region comes from parentSlot and an absent one throws. The name is copied only when
   * present, and path and meta must be non-null because they are parsed as x and y.
   */
  private fun buildImage(fbDob: MpFbDisplayObject): TextureDisplayObject {
    val region = fbDob.parentSlot ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
    val texture = buildTexture(region)
    val dob = TextureDisplayObject(texture)
    dob.name = null
    if (fbDob.name != null) dob.name = fbDob.name
    dob.x = checkNotNull(fbDob.path).toFloat()
    dob.y = checkNotNull(fbDob.meta).toFloat()
    // A value that converts to NaN is skipped, so the object keeps its default pivot or alpha.
    fbDob.textureName?.toFloat()?.let { if (!it.isNaN()) dob.pivotX = it }
    fbDob.linkage?.toFloat()?.let { if (!it.isNaN()) dob.pivotY = it }
    fbDob.displayName?.toFloat()?.let { if (!it.isNaN()) dob.alpha = it }
    return dob
  }

  private fun buildMovieClip(fbDob: MpFbDisplayObject): MovieClip {
    // Gets one frame per slot, or a single frame from parentSlot when the node has no slots.
    val textures = requireNotNull(buildTextures(fbDob))
    val dob = MovieClip(textures.toTypedArray())
    dob.name = fbDob.name
    dob.x = checkNotNull(fbDob.path).toFloat()
    dob.y = checkNotNull(fbDob.meta).toFloat()
    fbDob.textureName?.toFloat()?.let { if (!it.isNaN()) dob.pivotX = it }
    fbDob.linkage?.toFloat()?.let { if (!it.isNaN()) dob.pivotY = it }
    fbDob.displayName?.toFloat()?.let { if (!it.isNaN()) dob.alpha = it }
    return dob
  }

  /**
   * Returns null after a severe log for a null node; otherwise the list always holds at least one
   * mapper.
   */
  private fun buildTextures(node: MpFbDisplayObject?): ArrayList<AtlasUvMapper>? {
    if (node==null) {
      severe("SpriteTree.buildTexturesForNode(), node missing")
      return null;
    }
    val result = ArrayList<AtlasUvMapper>()
    val d = node.slotCount
    if (d != 0) {
      for (i in 0 until d) {
        val region = node.getSlot(i)
        // Slot coordinates are in source pixels; with fitScale 0.5, a slot at x=10 of width 40
        // maps to x=5 and width 20.
        val x = region.x.toFloat() * texture.fitScale
        val y = region.y.toFloat() * texture.fitScale
        val width = region.width.toFloat() * texture.fitScale
        val height = region.height.toFloat() * texture.fitScale
        result.add(AtlasUvMapper(texture, Rect2(x, y, width, height)))
      }
    }
    else {
      val region = checkNotNull(node.parentSlot)
      val x = region.x.toFloat() * texture.fitScale
      val y = region.y.toFloat() * texture.fitScale
      val width = region.width.toFloat() * texture.fitScale
      val height = region.height.toFloat() * texture.fitScale
      result.add(AtlasUvMapper(texture, Rect2(x, y, width, height)))
    }
    return result
  }

  private fun buildTexture(region: Slot): AtlasUvMapper {
    val x = region.x.toFloat() * texture.fitScale
    val y = region.y.toFloat() * texture.fitScale
    val width = region.width.toFloat() * texture.fitScale
    val height = region.height.toFloat() * texture.fitScale
    val uv = Rect2(x, y, width, height)
    val u = AtlasUvMapper(texture, uv)
    return u
  }


  /**
   * Children are indexed before their parent, so when two indexed nodes share a name, the one
   * visited last (a parent after its descendants) wins the key.
   */
  private fun indexNode(node: MpFbDisplayObject) {

    for (i in 0 until node.childCount) {
      indexNode(node.getChild(i)!!)
    }
    if (node.parentName?.toBoolean() == true) {
      nodesByKey[checkNotNull(node.name)] = node
    }

  }


  /**
   * The node itself is built by buildDisplayObject, and recursion goes on only when the result is
   * a container, so image and movieClip nodes never get children here.
   */
  fun build(fbDob: MpFbDisplayObject): DisplayObject {
    val e = buildDisplayObject(fbDob)
    if (e !is DisplayObjectContainer) return e
    val g1 = fbDob.childCount
    if (g1 > 0) {
      for (i in 0 until g1) {
        val n = fbDob.getChild(i)!!
        // Any child with a non-null parentName is left out, including one that does not convert to
        // true; such children are reached only through their own key.
        if (n.parentName == null) {
          val e1 = build(n)
          e.addChild(e1)
        }
      }
    }

    return e;
  }

  /**
   * Builds the keyed node alone, without children, and attaches a DobIndex so that addChildByKey
   * or addDisplayChildByKey can fill it later.
   */
  fun createWithData(key: String): DisplayObject? {
    val node = getNode(key) ?: return null
    val e = buildDisplayObject(node)
    e.data = DobIndex(node)
    return e
  }

  fun createDisplayObject(key: String): DisplayObject? {
    // An unknown key is reported to Logger together with isDisposed, instead of throwing.
    val node = nodesByKey[key]
    if (node == null) {
      val log = Logger
      log.putString("key", key)
      log.setBoolKey("SpriteTree.isDisposed", isDisposed)
      log.recordException(IllegalStateException("SpriteTree, dob not found"))
      return null
    }
    return build(node)
  }

  /**
   * Throws IllegalStateException when the key is unknown, after createDisplayObject has logged it.
   */
  fun getDisplayObject(key: String): DisplayObject = checkNotNull(createDisplayObject(key))

  fun findDisplayObject(key: String): DisplayObject? {
    // Builds only the keyed node, with no children and no DobIndex, and returns null silently for
    // an unknown key.
    val node = nodesByKey[key] ?: return null
    return buildDisplayObject(node)
  }

  fun getTextureByKey(key: String): AtlasUvMapper {
    return checkNotNull(findTextureByKey(key))
  }

  fun findTextureByKey(key: String): AtlasUvMapper? {
    // An unknown key gives null, but a known node without parentSlot throws.
    val node = nodesByKey[key] ?: run {
      return null
    }
    val region = node.parentSlot ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildTextureForKeyOrNull(), \"region\" node missing, skipped")
    val uv = buildTexture(region)
    return uv
  }

  fun getTexturesByKey(key: String): Array<AtlasUvMapper> {
    return checkNotNull(findTexturesByKey(key))
  }

  fun findTexturesByKey(key: String): Array<AtlasUvMapper>? {
    // Unlike findTextureByKey, an unknown key is logged as severe before returning null.
    val node = nodesByKey[key] ?: run {
      severe("SpriteTree.buildTexturesForKey(), node not found, key=$key")
      return null
    }
    val result = buildTextures(node)?.toTypedArray()
    return result
  }

  /**
   * Calling this method disposes texture
   */
  fun dispose() {
    isDisposed = true
    // After this, every lookup by key finds nothing, and a later getRoot would rebuild from
    // dobTree.
    nodesByKey.clear()
    root = null
    texture.dispose()
  }

  fun getNode(key: String): MpFbDisplayObject? {
    return nodesByKey[key]
  }

  fun getBaseTexture(): MpTexture {
    return texture
  }

  /**
   * Parent is a DisplayObjectContainer with fbDob info linked.
   */
  fun addChildByKey(parent: DisplayObjectContainer, key: String): DisplayObject? {
    // The key is resolved through the parent's DobIndex rather than nodesByKey, and the whole
    // subtree is built; returns null when findChild finds nothing.
    val dobIndex = parent.data as? DobIndex
    if (dobIndex == null) {
      throw IllegalArgumentException("parent doesn't have fbDob")
    }

    val dobNode = dobIndex.findChild(key) ?: return null
    val child = build(dobNode)
    addChildInOrder(parent, child)
    return child
  }

  fun addDisplayChildByKey(parent: DisplayObjectContainer, key: String): DisplayObject? {
    val dobIndex = parent.data as? DobIndex
    if (dobIndex == null) {
      throw IllegalArgumentException("parent doesn't have fbDob")
    }

    val dobNode = dobIndex.findChild(key) ?: return null
    // Builds only the node, without children, and gives it its own DobIndex so it can act as a
    // parent for further calls.
    val child = buildDisplayObject(dobNode)
    child.data = DobIndex(dobNode)
    addChildInOrder(parent, child)
    return child
  }

  fun getRoot(): DisplayObjectContainer {
    // The cast throws ClassCastException when dobTree is typed image or movieClip.
    if (root == null) {
      root = build(dobTree) as DisplayObjectContainer
    }
    return root!!;
  }

  fun buildDisplayObject(fbDob: MpFbDisplayObject): DisplayObject {
    val type = fbDob.type
    if (type != null) {
      if ("image" == type) {
        return buildImage(fbDob)
      } else if ("movieClip" == type) {
        return buildMovieClip(fbDob)
      }
    }

    // Any type other than image or movieClip, including null, falls through to a plain container.
    var dob = DisplayObjectContainer()
    dob.name = null
    if (fbDob.name != null) dob.name = fbDob.name
    val x = fbDob.path
    // Position is set only when path is present, and then meta must be present too; otherwise x
    // and y stay at their defaults.
    if (x != null) {
      dob.x = x.toFloat()
      dob.y = checkNotNull(fbDob.meta).toFloat()
    }
    fbDob.textureName?.toFloat()?.let { if (!it.isNaN()) dob.pivotX = it }
    fbDob.linkage?.toFloat()?.let { if (!it.isNaN()) dob.pivotY = it }
    // Rotation is read only here, so images and movie clips never take it.
    fbDob.armatureName?.toFloat()?.let {if (!it.isNaN()) dob.rotation = it }
    fbDob.displayName?.toFloat()?.let { if (!it.isNaN()) dob.alpha = it }

    return dob
  }

  companion object {
    /**
     * Walks the parent's current children in order while a cursor j moves through the reference
     * node's children. For each existing child, the cursor advances until it meets either that
     * child's name, or the new child's name first, which marks the slot in front of it. Example:
     * with reference order A,B,C and existing children A,C, adding B matches A at i=0, then at i=1
     * passes A and finds B before C, so index is 1, giving A,B,C.
     */
    private fun insertChildInOrder(parent: DisplayObjectContainer, node: MpFbDisplayObject, child: DisplayObject) {
      val g1 = node.childCount
      var index = -1
      val n = parent.children.size
      // The node cursor carries over between children
      var j = 0
      for (i in 0 until n) {
        // Only the name of each existing child is read, so any display object type is accepted.
        val c = parent.getChildAt(i)
        while (j < g1) {
          val dob = node.getChild(j)!!
          if (dob.name == c.name) {
            break
          }
          if (dob.name == child.name) {
            index = i
            break
          }
          j++
        }
        if (index != -1) break
      }

      // When no slot is found, index stays -1 and is passed to addChildAt as is.
      parent.addChildAt(child, index)
    }


    fun addChildInOrder(parent: DisplayObjectContainer, newChild: DisplayObject) {
      // The parent must carry a DobIndex with a non-null root; the root's children give the
      // reference order.
      val dobIndex = parent.data as? DobIndex ?: throw IllegalArgumentException("parent doesn't have fbDob")
      insertChildInOrder(parent, dobIndex.root!!, newChild)
    }
  }
}
