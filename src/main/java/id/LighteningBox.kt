/*
 * Draws lightning bolt images in a sky layer in response to weather bolt events. Thunder starts a
 * single lazy load of the lightning texture atlas. Each bolt flash start then builds a display
 * from an atlas frame, stores it by bolt id and adds it as a child, and a bolt finish removes it
 * again. Scaling and vertical placement of all shown bolts happen together in onValidate. The
 * listeners are registered only while the part is active.
 */
package id

import app.bolt.BoltEvent
import landscape.sky.Sky
import landscape.sky.SkyPart
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureDisplayObject
import app.time2.NameHashes

class LighteningBox(sky: Sky) : SkyPart(sky) {
    /**
     * Added to every bolt's scale in onValidate. It holds the weight of the most recently started
     * bolt, so it applies to all shown bolts at once.
     */
    private var scaleOffset = 0f
    private lateinit var atlas: TextureAtlas
    private var textureLoader: TextureAtlasLoadTask? = null
    /**
     * Cycles through 0..6 and picks the frame for bolts with no order of their own. Frames are
     * requested one higher, as 1..7.
     */
    private var boltIndex = 0
    /**
     * Keyed by bolt id; holds one display per bolt from flash start until bolt finish.
     */
    private val boltToLightening = HashMap<String, LighteningBolt>()


    fun createBolt(index: Int): LighteningBolt {
        // Throws if the atlas is not yet assigned. onBoltStart calls this only once the load task
        // has stopped running without error.
        val textureRegion = this.atlas.requireRegion("lightening_" + NameHashes.formatIndex(index))
        val image = TextureDisplayObject(textureRegion)
        return LighteningBolt(image)
    }

    fun hasAtlas(): Boolean {
        // Becomes true only after a load finishes without error.
        return ::atlas.isInitialized
    }

    fun loadTexture(): TextureAtlasLoadTask {
        // Only one load task is ever created; later calls return that same task whether it
        // succeeded or failed.
        val loader = this.textureLoader
        if (loader != null) return loader

        // Requires the sky to be attached to a stage.
        val renderer = sky.stage!!.renderer
        val loader2 = TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2)
        this.textureLoader = loader2
        loader2.onFinishCallback = textureLoadedListener
        loader2.start()
        return loader2
    }

    override fun doActiveChange(active: Boolean) {
        val lsky = landscapeContext
        lsky.weatherEffects.run {
            if (active) {
                onThunder.add(textureRequestListener)
                onBoltFlashStart.add(boltStartListener)
                onBoltFinish.add(boltFinishListener)
                onBoltFlashEnd.add(updateListener)
                
                // On activation, bolt displays still attached from before are detached, while
                // their map entries remain.
                for(loning in boltToLightening.keys) {
                    val lightening = boltToLightening.get(loning)!!
                    if (lightening.parent != null) {
                        removeChild(lightening)
                    }
                }
            }
            else {
                onThunder.remove(textureRequestListener)
                onBoltFlashStart.remove(boltStartListener)
                onBoltFinish.remove(boltFinishListener)
                onBoltFlashEnd.remove(updateListener)
            }
        }                
    }

    override fun onValidate() {
        for (loning in boltToLightening.keys) {
            val lightening = boltToLightening.get(loning)!!       
            // Example: height 400, body height 200 and offset 0 give (400+20)/200 = 2.1. The y
            // line lifts the bolt by a tenth of its unscaled height.
            val size = (height+height*0.05f)/lightening.body.height + scaleOffset
            lightening.scaleX = size
            lightening.scaleY = size
            lightening.y = -lightening.body.height*0.1f
        }
    }

    private val textureRequestListener = object : ObjectEventListener<Any> {
        fun onLoadRequested(e: BoltEvent) {
            if (textureLoader == null) loadTexture()
        }
        override fun onEvent(e: Any) = onLoadRequested(e as BoltEvent)
    }

    private val boltStartListener = object : ObjectEventListener<Any?> {
        fun onBoltStart(e: BoltEvent) {
            // Bolts that flash before the atlas has loaded, or after a failed load, get no
            // display.
            val loader = textureLoader ?: return
            val bolt = e.bolt
            if (loader.isRunning()) return
            if (loader.error!=null) return
            var order = bolt.order
            // An order of -1 means unset. The counter advances on every shown bolt, so boltIndex 6
            // gives frame 7 and then wraps to 0.
            if (order==-1) {
                order = boltIndex
            }
            val lightening = createBolt(order+1)
            boltIndex++
            if (boltIndex==7) {
                boltIndex = 0
            }

            if (boltToLightening.get(bolt.toString()) != null) {
                severe("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
            }
            boltToLightening.set(bolt.getId(), lightening)            
            
            addChild(lightening)
            
            val image = lightening.body
            // speedScale from -1 to 1 spreads bolts across the width. Example: width 800 and
            // speedScale 0.5 give 600, minus half the unscaled image width.
            lightening.x = width*(bolt.speedScale+1)/2f - image.width/2f
            scaleOffset = bolt.weight
            // Scale is applied in onValidate, so the new offset reaches every bolt.
            invalidate()
                
        }
        override fun onEvent(e: Any?) = onBoltStart(e as BoltEvent)
    }

    private val boltFinishListener = object : ObjectEventListener<Any?> {
        fun onBoltFinish(e: BoltEvent) {
            if (textureLoader == null) return
            val bolt = e.bolt
            // Bolts that never received a display, for example ones started before loading, are
            // ignored.
            val lightening = boltToLightening.get(bolt.getId()) ?: return
            if (lightening.parent != null) {
                removeChild(lightening)
            }
            else {
                severe("LighteningBox.onBoltFinish(), lightening parent not found, uin=${bolt.getId()}")
            }
            boltToLightening.remove(bolt.getId())
        }
        override fun onEvent(e: Any?) = onBoltFinish(e as BoltEvent)
    }

    private val updateListener = object : ObjectEventListener<Any> {
        fun onUpdate(e: BoltEvent) {
            val loader = textureLoader ?: return
        }
        override fun onEvent(e: Any) = onUpdate(e as BoltEvent)
    }

    private val textureLoadedListener = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            // Runs only for the task made in loadTexture, so the loader is set. On error the atlas
            // stays unassigned.
            val loader = this@LighteningBox.textureLoader!!
            if (loader.error == null) {
                this@LighteningBox.atlas = loader.requireAtlas()
            }
            else {
                severe("LighteningBox texture load error...\n"+loader.error)
            }
        }
    }

    companion object
}
