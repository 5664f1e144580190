package grandma

import anim.GrandmaAnimations
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import debug.DebugFlags
import spine.actor.AnimationData
import spine.actor.SpineActor
import app.village.HumanSpineController
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.ResetAction
import app.animal.action.RouteToNodeCommand
import graphics.math.Vec2
import app.events.EventBus

sealed class DanceScriptBase(id: String, actor: SpineActor, trackCount: Int) : HumanSpineController(id, actor, trackCount) {
  companion object {
    private val danceRoot = "dances";

    val happyStartAnim = danceRoot + "/happy/start";
    val happyEndAnim = danceRoot + "/happy/end";
    val happyDefaultAnim = danceRoot + "/happy/default";
    private val waltzAnim = danceRoot + "/waltz"
  }

  private fun handleSpineEvent(state: SpineAnimationState, i1: Int, entry: SpineTrackEntry, name2: String) {
    when (i1) {
      // Event index 2 always updates direction. Index 5 updates it only for the "flip" event.
      2 -> {
        super.onChangeDirection(false)
      }

      5 -> {
        if (name2 == "flip") {
          super.onChangeDirection(false)
        }
      }
    }
  }

  override fun playTrack(i1: Int, data: AnimationData): SpineTrackEntry? {
    val entry = super.playTrack(i1, data)
    // The spine event listener is attached only to track 0 when it plays the second home-out
    // animation.
    if (i1 == 0 && data.name == GrandmaAnimations.getHomeOutAnimations()[1]) {
      entry?.let { trackEntry ->
        trackEntry.setListener { state, index, trackEntry, name ->
          this.handleSpineEvent(state, index, trackEntry, name)
        }
      }
    }
    return entry
  }

  override fun getTransitionTime(cur: String, next: String): Float {
    return when (cur) {
      // These home-out animations switch instantly with a transition time of 0, so the carry poses
      // do not blend.
      GrandmaAnimations.getHomeOutAnimations()[1],
      "tracks/hand/home_out/hand_carry_right", "tracks/hand/home_out/hand_carry_left" -> {
        0.0f
      }
      else -> super.getTransitionTime(cur, next)
    }
  }

  override val speedScale: Float
    get() = DebugFlags.timeScale

  override fun getFlipAnimation(walkAnim: String, direction: Boolean): String? {
    return if (GrandmaAnimations.getHomeOutAnimations().contains(walkAnim)) {
      // Home-out walks flip only through "rotation/0" when the direction is true. Otherwise they
      // have no flip animation.
      if (direction) "rotation/0" else {
        null
      }
    } else super.getFlipAnimation(walkAnim, direction);
  }


  override fun getHomeInAnimation(n: Int): Pair<String, String> {
    val targetAnim = GrandmaAnimations.getHomeInAnimations()[0];
    return Pair(targetAnim, "grandma/open_home_in");
  }

  override fun getHomeOutAnimation(value: Boolean): Pair<String, String> {
    // A true value picks the second home-out animation, which is the one that gets the event
    // listener in playTrack.
    val targetAnim = GrandmaAnimations.getHomeOutAnimations()[if (value) 1 else 0];
    return Pair(targetAnim, "grandma/open_home_out");
  }

  override fun getTrackSpeed(i: Int, name: String): Float {
    // The "walk/start" animation always plays at 75% speed.
    return if (name == "walk/start") 0.75f else super.getTrackSpeed(i, name);
  }

  override fun onHomeIn(bl: Boolean) {
    this.directionIndex = 1;
    val animPair = this.getHomeInAnimation()
    this.homeInThreshold = 1.0f;
    val entry = this.playAnimation(0, animPair.first, false, bl);
    val doorEntry = gameContext.doorController.playAnimation(animPair.second, speedScale);
    // The pair is recorded only when both the actor entry and the door entry exist.
    if (entry != null && doorEntry != null) {
      history.add(Pair(entry, doorEntry));
    }
    // The door goes back to a looping idle once the home-in door animation has been queued.
    this.gameContext.doorController.playAnimation("idle", 1.0f, true);
  }
}

/**
 * Grandma's wander (catalog id grandma_wander): she comes out, walks one of two routes over the
 * yard's nodes and, after 90 s or when it rains, walks back to node 2 and goes in. The routes are
 * grandpa's wander routes (app.grandpa.WanderScene) on the same grid.
 */
class IdleMoodScript(actor: SpineActor, index: Int = 0) : DanceScriptBase("grandma_wander", actor, index), EventBus.Listener<Any> {
  private lateinit var points: Array<Int>
  private var raining = false

  override fun onInit() {
    if (raining || elapsedTime > 1.5f * 60f) {
      addCommand(RouteToNodeCommand(2))
      addCommand(DoneAction())
      addCommand(HomeInTask())
      addCommand(EndAction())
      return
    }
    addCommand(RouteToNodeCommand(points))
  }

  override fun onStart() {
    points = if (lazyKey.nextBoolean()) arrayOf(8, 9, 34, 2, 3, 18) else arrayOf(1, 23, 0, 5)
    if (hasFlag(1)) {
      spawn(points.random())
    } else {
      addHomeOutSpawn()
    }
    super.onStart()
    eventBus.subscribe("rain", this)
  }

  override fun onExit() {
    super.onExit()
    eventBus.unsubscribeFromAll(this)
  }

  override fun onEvent(o: Any) {
    val e = o as EventBus.Event
    if (e.type != "rain" || raining) return
    raining = true
    // Already on the way in: nothing to change.
    if (listOf(HumanSpineController.HomeInTask::class, EndAction::class).contains(commandType)) return
    // The queued route is dropped; the way home follows the step under way.
    removeCmd()
    onInit()
  }
}

/**
 * Grandma's side of the patty cake, written after app.grandpa.GrandpaRenlaTec because the original
 * is not in the tree: she comes out and walks to the meeting spot (node 0, on the other side of
 * grandpa's place), then stands there with nothing queued (isCompleted) until RenlaTecBehavior takes
 * both; when it lets her go, she walks back through node 9 to node 2 and goes in.
 */
class GrandmaRenlaTec(actor: SpineActor, flags: UInt) : DanceScriptBase("grandma_patty_cake", actor, flags.toInt()) {
  private val offsetPos = Vec2(35f, 50f)
  private val spot = 0
  private var arrived = false
  private var released = false

  val isCompleted: Boolean
    get() = arrived && isIdle()

  override fun onStart() {
    if (hasFlag(1)) {
      prepareSpine()
      directionIndex = 1
      spineActor.setWorldPositionXZ(navGrid.getNode(spot).position.add(offsetPos))
    } else {
      addHomeOutSpawn(1)
      addCommand(RouteToNodeCommand(9))
      val command = RouteToNodeCommand(spot, offsetPos, true)
      command.setExact(true)
      addCommand(command)
      addCommand(ResetAction())
    }
  }

  override fun onInit() {
    if (!released) {
      arrived = true
      return
    }
    addCommand(RouteToNodeCommand(9))
    addCommand(RouteToNodeCommand(2))
    addCommand(DoneAction())
    addCommand(HomeInTask())
    addCommand(EndAction())
  }

  override fun onExtractAI() {
    released = true
  }
}

