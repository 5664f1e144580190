/*
 * Runs grandma's spine actor and picks what she does next. start() shows the milk bowl again if it
 * was taken out no more than 900000 ms (15 minutes) ago, then scheduleNextIdle runs a random
 * DelayScript. When that delay ends, tryMilking either serves or takes in the bowl, or starts the
 * first of up to 64 random mood scripts that pass the catalog's weather, season and hour
 * conditions. Scripts started through idleListener schedule the next delay when they finish
 * without being cancelled, and this keeps the loop going. The public run methods wait for the
 * spine to load through whenLoaded, and a tap cycles her skin.
 */
package grandma

import kotlin.random.Random
import kotlin.random.nextInt
import landscape2.LandscapeView
import mood.Mood
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.InputEvent
import runtime.Clock
import debug.DebugFlags
import script.DelayScript
import script.Script
import spine.actor.SpineActor
import app.time.TimeUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import app.village.ActivityCatalog
import app.village.HeldItemBase
import app.village.RegionTracker
import app.village.YoScriptCondition
import grandma.GrandmaMilkBowlServe
import grandma.GrandmaMilkCow
import app.village.VillageLandscape
import app.village.VillageLifePart

class GrandmaActor(private val view: LandscapeView) : HeldItemBase(view) {
  companion object {
    /**
     * nextInt(IntRange) includes both ends, so debug builds get 10000 or 10001 and other builds
     * get any value from 20000 to 30000.
     */
    private val delayRange = if (DebugFlags.isDebug) IntRange(10000, 10001) else IntRange(20000, 30000)
    private const val itemid = "grandma"
  }

  private val landscape = view.landscape as VillageLandscape
  private var skinIndex = 0
  private val home: VillageLifePart by lazy { findHome() }
  /**
   * Seeded from Clock.getTime() the first time it is used, so the delays and mood choices differ
   * between runs.
   */
  private val randomizer: Random by lazy { createRandom() }
  private val activityChecker = Mood(view)

  fun start() {
    val timeFromLastMilking = TimeUtils.now() - landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp")
    if (timeFromLastMilking <= 15 * 60 * 1000) {
      home.treeController.showBowl()
    }
    scheduleNextIdle()
  }

  private val landscapeInfo: LandscapeInfo
    get() = landscape.requireInfo()

  private fun createRandom(): Random {
    return Random(Clock.getTime())
  }

  private val tapListener = ObjectEventListener<Any?> { e -> onTap(e as InputEvent) }

  private fun onTap(e: InputEvent) {
    if (!home.isSkinSwitchEnabled) return

    // Increment first, then wrap: with three names, index 2 becomes 3 and then 0, which is the
    // first skin again. The list follows the region at the time of the tap.
    skinIndex++
    val skinNames = getSkinNames()
    skinIndex %= skinNames.size
    spineObject.skeleton.setSkin(skinNames[skinIndex])
    // Resetting to the setup pose makes the attachments of the new skin appear.
    spineObject.skeleton.setToSetupPose()
  }

  private fun getSkinNames(): List<String> {
    val region = landscape.seasonHelper.getRegion()
    return if (region == RegionTracker.Region.WEST) {
      listOf("american", "swim", "winter");
    } else {
      listOf("russian", "swim", "winter");
    }
  }

  private val milkingListener = ObjectEventListener<Any?> { e ->
    e as Script.ScriptEvent
    // A cancelled delay does not lead to milking, and this ends the idle loop.
    if (e.script.isCancelled) return@ObjectEventListener
    tryMilking()
  }

  fun playIntroScript() {
    val script = IdleMoodScript(this)
    script.onFinish.addListener(this.idleListener)
    runScript(script)
  }

  private fun scheduleNextIdle() {
    // A disposed actor stops the chain here.
    if (isDisposed()) return;
    val delay = randomizer.nextInt(GrandmaActor.delayRange)
    val delayScript = DelayScript(delay)
    // The delay counts on the renderer's timeline.
    delayScript.ticker = view.renderer.timeline
    delayScript.onFinish.addListener(milkingListener)
    runScript(delayScript)
  }

  private fun findHome(): VillageLifePart {
    return landscape.life
  }

  init {
    name = "grandma"
    setAssetName(itemid);
    setAssetDir("grandma")
    setAssetFiles(arrayOf("grandma.skel"));
    setAnimationName("walk/0");
    setFlipState(1);
    setScale(0.78124994f);
    setStepLength(54.687496f);
    setIdleSpeed(17.187498f);
    setBackSpeed(10.937499f);
  }

  fun tryMilking() {
    if (isDisposed()) return;

    val currentTime = TimeUtils.now()
    val agent = home.treeController
    val isActive = agent.isBowlAttached()

    // nextInt(8) returns 0 to 7, so with no bowl attached there is a one-in-eight chance of taking
    // it out. The take-out time is recorded for start() and the take-in check below.
    if (!isActive && randomizer.nextInt(8) == 0) {
      landscapeInfo.setGmtTimestamp("milk_bowl_takeout_timestamp")
      runScriptDeferred(GrandmaMilkBowlServe("take_out", this));
      return
    }

    // The bowl goes back in once it has been out more than 900000 ms, or when it has no fill.
    if (isActive && !agent.isEnabled()) {
      if (currentTime - landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") > 15 * 60 * 1000 || !agent.hasFill()) {
        landscapeInfo.resetTimestamp("milk_bowl_takeout_timestamp")
        runScriptDeferred(GrandmaMilkBowlServe("take_in", this));
        return
      }
    }

    // Try up to 64 random mood scripts before waiting for the next idle period
    var n = 64;
    // The post-decrement runs the loop body exactly 64 times. Each rejected script that had
    // already started is cancelled, so no stray script is left running.
    while (n-- > 0) {
      val script = createMoodScript()
      if (canRunScript(script)) {
        runScriptDeferred(script);
        return
      }
      if (script.isStarted) {
        script.cancel();
      }
    }
    // Reached only when every one of the 64 attempts failed canRunScript.
    scheduleNextIdle()
  }

  private fun createMoodScript(): DanceScriptBase {
    // Cow milking comes first whenever the cow is hidden and the last milking is more than
    // 43200000 ms (12 hours) old. In that case every attempt in tryMilking gets this script.
    if (!home.cowActor.isVisible && TimeUtils.now() - landscapeInfo.getTimestamp("cow_milking_timestamp") > 12 * 60 * 60 * 1000) {
      return GrandmaMilkCow(this, 0);
    }

    // nextInt(3) gives 0, 1 or 2 with equal odds, so the else branch is not reached.
    when (randomizer.nextInt(3)) {
      0 -> return IdleMoodScript(this)
      1 -> return GrandmaBench(this, 0)
      2 -> return GrandmaCoffee(this);
      else -> throw Exception("Unknown mood")
    }
  }

  private val idleListener = ObjectEventListener<Any?> { e ->
    e as Script.ScriptEvent
    // Cancelled scripts do not reschedule. This stops two delays from running at once when one
    // script replaces another.
    if (e.script.isCancelled) return@ObjectEventListener
    scheduleNextIdle()
  }

  private fun canRunScript(script: DanceScriptBase): Boolean {
    // Every script id must have a YoScriptCondition entry in the catalog, or checkNotNull throws.
    val acolyte = checkNotNull(ActivityCatalog.catalog[script.id]) as YoScriptCondition
    // Both ranges include their ends.
    val temp = acolyte.temp.first..acolyte.temp.last;
    val waterTemp = acolyte.waterTemp.first..acolyte.waterTemp.last;
    val weather = this.view.getContext().getWeather()
    val time = TimeUtils.getHour(this.view.getContext().clock.localTime);
    val season = this.view.getContext().getSeasonInfo().getSeasonId();
    val cloudsId = this.view.getContext().getWeather().sky.clouds.value;
    val precipitation = this.view.getContext().getWeather().sky.precipitation

    // When no swimming temperature is provided, the air temperature is checked against the water
    // range instead.
    val waterTemperature = if (weather.water.swimmingTemperature.isProvided()) weather.water.swimmingTemperature else weather.temperature

    // The first condition that fails rejects the script. Temperatures are cut to whole numbers, so
    // 24.9 counts as 24. A temperature that is not provided skips its check.
    if (!acolyte.seasons.contains(season)) return false;
    // An empty cloud list accepts any cloud cover.
    if (!acolyte.clouds.isEmpty() && !acolyte.clouds.contains(cloudsId)) return false;
    if (weather.temperature.isProvided() && !temp.contains(weather.temperature.getValue().toInt())) return false;
    if (waterTemperature.isProvided() && !waterTemp.contains(waterTemperature.getValue().toInt())) return false;
    // The hour bounds are inclusive: with 8..20, hour 20 passes.
    if (acolyte.hour.first > time || time > acolyte.hour.last) return false;
    if (!acolyte.ignoreSleep && activityChecker.isSleepy) return false;
    if (!acolyte.ignorePrecip && precipitation.isAnyPrecipitation()) return false;
    if (!acolyte.ignoreOvercast && this.view.getContext().getWeather().sky.isOvercast) return false;

    return true;
  }

  /**
   * Runs the block with this actor once its spine is loaded: at once when it already is, else when
   * the load finishes.
   */
  fun runWhenIdle(block: (SpineActor) -> Unit) {
    whenLoaded(block)
  }

  private fun runScriptDeferred(script: Script) {
    // The script waits until the spine has loaded, and idleListener is added when it runs.
    runWhenIdle { actor -> runAndDetach(script, actor) };
  }

  private fun runAndDetach(c: Script, grandmaActor: SpineActor) {
    c.onFinish.addListener(this.idleListener)
    runScript(c)
  }

  override fun onPrepare() {
    // The tag is chosen only while it is null. Winter overrides the region, so a winter season
    // gives the winter skin even in the west.
    if (this.itemTag == null) {
      this.itemTag = if (this.view.getContext().getSeasonInfo().getSeasonId() == "winter") "winter" else if (this.landscape.seasonHelper.getRegion() == RegionTracker.Region.WEST) "american" else "russian";
    }
    spineObject.skeleton.setSkin(checkNotNull(itemTag));
    spineObject.skeleton.setToSetupPose();
  }

  fun runMoodScript(moodId: Int) {
    runWhenIdle { actor -> runMoodScriptNow(moodId, actor) };
  }

  private fun runMoodScriptNow(moodId: Int, actor: SpineActor) {
    val script = GrandmaCoffee(this, moodId)
    script.onFinish.addListener(this.idleListener)
    runScript(script)
  }

  fun runScriptWithListener(script: Script) {
    script.onFinish.addListener(this.idleListener)
    runScript(script)
  }

  fun runScriptAndThen(danceId: Int, afterRun: () -> Unit) {
    runWhenIdle { actor -> runKindAndThen(danceId, afterRun, actor) };
  }

  private fun runKindAndThen(danceId: Int, afterRun: () -> Unit, actor: SpineActor) {
    val c = GrandmaBench(this, 0, danceId)
    c.onFinish.addListener(this.idleListener)
    runScript(c)
    // afterRun is called as soon as runScript returns, not when the bench script finishes.
    afterRun.invoke()
  }

  fun interruptWithScript(danceId: Int) {
    runWhenIdle { actor -> interruptAndRunScript(danceId, actor) }
  }

  private fun interruptAndRunScript(danceId: Int, actor: SpineActor) {
    val cow = home.cowActor;
    // The cow's own script is cancelled and the cow is hidden before grandma's milking script
    // starts.
    if (cow.isVisible) {
      var script = cow.getScript();
      if (script != null) {
        script.cancel()
      }
      cow.setVisible(false)
    }
    val script: Script = GrandmaMilkCow(this, danceId)
    runScriptWithListener(script)
  }

  override fun doStageAdded() {
    super.doStageAdded();
    // The tap listener is only attached while the actor is on stage.
    this.onTap.add(tapListener)
  }

  override fun doStageRemoved() {
    super.doStageRemoved();
    this.onTap.remove(tapListener)
  }

  val isPerformingDance: Boolean
    get() {
      val script = this.getScript()
      if (script == null) {
        return false;
      }
      // Counts as dancing only while the current command of the bench or coffee script is its own
      // action class.
      if (script is GrandmaBench && listOf(GrandmaBench.GrandmaBenchAction::class).contains(script.commandType)) {
        return true;
      }

      return script is GrandmaCoffee && listOf(GrandmaCoffee.GrandmaCoffeeAction::class).contains(script.commandType);
    }

  /** Milks the cow with the given variant, cancelling the cow's own script ([interruptWithScript]). */
  fun playMilkScript(danceId: Int) = interruptWithScript(danceId)

  /** The bench script (mona lisa pose) of that index, then [afterRun] ([runScriptAndThen]). */
  fun playMonaScript(danceId: UInt, afterRun: () -> Unit) = runScriptAndThen(danceId.toInt(), afterRun)
}
