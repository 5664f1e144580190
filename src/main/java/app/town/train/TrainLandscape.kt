/*
 * Builds the artwork for one landscape train car by picking a scene (wood, ntv, open container,
 * container, tank or barrels) and adding tinted sprites from the SpriteTree to the car's display
 * containers. Settings holds randomly resolved choices of scene, subtype and colours, while the
 * car's own fields can override them. The caller sets settings, cargo type or scene first, and
 * then calls applyScene. applyScene sends the resolved scene to one add* method. Most of those
 * first call tintTrolley, and every colour lookup falls back from the car's field to Settings to a
 * random pick.
 */
package app.town.train

import graphics.tint
import graphics.tintSoft
import landscape2.LandscapeView
import app.time2.NameHashes
import random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import utils.randomElement
import utils.randomListElement

class TrainLandscape(
    train: Train,
    private val spriteTree: SpriteTree,
    landscapeView: LandscapeView,
    dob: DisplayObject
) : Van(train, landscapeView, dob) {

    /**
     * Holds per-car choices before any sprites exist. A colour of -1 means unset. Only
     * resolveDefaults fills chemType, secondaryColor and cargo, so it should run before the car
     * reads these values.
     */
    class Settings {
        private var scene: String? = null
        private var subtype: String? = null
        private var color: Int = -1
        private var chemType: String? = null
        private var secondaryColor: Int = -1
        /**
         * Stays "empty" unless resolveDefaults picks a scene of openContainer. addOpenContainer
         * adds cargo sprites only for "coal" and "sand".
         */
        private var cargo: String? = "empty"
        private var accentSprite: String? = null

        fun getSubtype() = subtype
        fun getChemType() = chemType
        fun getSecondaryColor() = secondaryColor
        fun getCargo() = cargo
        fun getColor() = color
        fun getAccentSprite() = accentSprite
        fun getScene() = scene

        fun setSubtype(value: String?) {
            this.subtype = value
        }

        fun setColor(value: Int) {
            this.color = value
        }

        fun setScene(value: String?) {
            this.scene = value
        }

        /**
         * Fills unset fields in dependency order: first the scene, then a subtype for that scene,
         * then colours for that subtype. A scene set through setScene is kept, but a container
         * colour is always replaced here, even one given to setColor. An ntv colour is only filled
         * when it is still -1.
         */
        fun resolveDefaults() {
            if (scene == null) scene = LandscapeLayout.carriageTypes().pick()

            if (scene == "ntv" && color == -1) {
                color = randomElement(LandscapeLayout.ntvColors())
            }

            if (scene == "container") {
                if (subtype == null) {
                    subtype = LandscapeLayout.containerTypes().pick()
                }
                // Subtypes that have their own palette draw from it. Any other subtype, including
                // "horizon" or "green", falls to the general container palette.
                if (subtype == "chinese") {
                    color = LandscapeLayout.chineseColors().pick()
                } else if (subtype == "sunrise") {
                    color = LandscapeLayout.sunriseColors().pick()
                } else if (subtype == "colombos") {
                    color = LandscapeLayout.colombosColors().pick()
                } else if (subtype == "wheat") {
                    color = LandscapeLayout.wheatColors().pick()
                } else if (subtype == "bananas") {
                    color = LandscapeLayout.bananasColors().pick()
                } else {
                    color = randomElement(LandscapeLayout.containerColors())
                }
            }

            if (scene == "openContainer") {
                cargo = randomListElement(LandscapeLayout.openContainerTypes())
            }

            // Milk and chem overwrite any colour already set. Other tank subtypes leave color
            // untouched, so addTank later works out their colour or keeps a fixed one.
            if (scene == "tank") {
                if (subtype == null) {
                    subtype = LandscapeLayout.tankTypes().pick()
                }
                if (subtype == "milk") {
                    color = LandscapeLayout.milkColors().pick()
                }
                if (subtype == "chem") {
                    color = LandscapeLayout.chemColors().pick()
                    chemType = LandscapeLayout.chemTypes().pick()
                }
                // A coin flip chooses between two body colours. Only the second one can get a
                // secondary colour, with 70% odds, so about 0.5 × 0.7 = 35% of oink tanks get
                // secondaryColor.
                if (subtype == "oink") {
                    val c = RandomSource
                    color = if (c.nextFloat() < 0.5) 0x00ffffff else 0x0046413a
                    if (color == 0x0046413a && c.nextFloat() < 0.7) {
                        secondaryColor = 0x00d77aa2
                    }
                }
            }
        }
    }

    /**
     * Settings is only a fallback. Each add* method first checks this car's own override fields
     * below.
     */
    private var settings: Settings? = null
    /**
     * When non-null, this wins over Settings.getCargo() in addOpenContainer.
     */
    private var cargoType: String? = null
    private var subtype: String? = null
    private var accentSprite: String? = null
    /**
     * "random" means "use the Settings scene". applyScene replaces it with the scene it actually
     * resolved.
     */
    private var scene = "random"
    /**
     * -1 means no per-car colour, so the Settings colour or a random palette colour is used
     * instead.
     */
    private var carColor = -1

    init {
        // The car length is given in layout units and scaled by landscapeVectorScale, the same
        // factor every sprite position below uses.
        setCarLength(landscapeVectorScale * 257.2f)
    }

    /**
     * Adds the wood load, then the poles, then the flat car, each at its layout position with a
     * fixed tint. Each tint is requested and then applied.
     */
    private fun addWood() {
        tintTrolley()
        val barcel = (spriteTree.createDisplayObject("Wood") as DisplayObject).apply {
            x = LandscapeLayout.wood().coordinates()[0] * landscapeVectorScale
            y = LandscapeLayout.wood().coordinates()[1] * landscapeVectorScale
        }
        container.addChild(barcel)
        barcel.name = "wood"
        barcel.requestColorTransform().tint(0x00d99647)
        barcel.applyColorTransform()

        val poles = (spriteTree.createDisplayObject("FlatCarPoles") as DisplayObject).apply {
            x = LandscapeLayout.flatCarPoles().coordinates()[0] * landscapeVectorScale
            y = LandscapeLayout.flatCarPoles().coordinates()[1] * landscapeVectorScale
        }
        container.addChild(poles)
        poles.name = "poles"
        poles.requestColorTransform().tint(0x00785440)
        poles.applyColorTransform()

        val flatCar = (spriteTree.createDisplayObject("FlatCar") as DisplayObject).apply {
            x = LandscapeLayout.flatCar().coordinates()[0] * landscapeVectorScale
            y = LandscapeLayout.flatCar().coordinates()[1] * landscapeVectorScale
        }
        container.addChild(flatCar)
        flatCar.name = "flatCar"
        flatCar.requestColorTransform().tint(0x00785440)
        flatCar.applyColorTransform()
    }

    /**
     * Called only from addOpenContainer. Inserting at index 0 puts the coal before every existing
     * child of container.
     */
    private fun addCoal() {
        val coal = (spriteTree.createDisplayObject("Coal") as DisplayObjectContainer).apply {
            x = LandscapeLayout.coal().coordinates()[0] * landscapeVectorScale
            y = LandscapeLayout.coal().coordinates()[1] * landscapeVectorScale
        }
        container.addChildAt(coal, 0)
        coal.name = "coal"
        coal.requestColorTransform().tintSoft(0x00222222)
    }

    /**
     * Unlike the other scenes, the open container goes into content rather than container. Its
     * child named "body" must exist, or the cast throws.
     */
    private fun addOpenContainer() {
        val openContainer = (spriteTree.createDisplayObject("VanContainer") as DisplayObjectContainer).apply {
            x = LandscapeLayout.vanContainer().coordinates()[0] * landscapeVectorScale
            y = LandscapeLayout.vanContainer().coordinates()[1] * landscapeVectorScale
        }
        (content as DisplayObjectContainer).addChild(openContainer)
        openContainer.name = "container"
        val bodyHash = NameHashes.hash("body")
        val arr = openContainer.children.find { it.nameHash == bodyHash } as DisplayObject
        arr.requestColorTransform().tint(0x61403B)
        arr.applyColorTransform()

        // Per-car cargoType wins, then Settings, then "empty". Any value other than "coal" or
        // "sand" adds no cargo sprite.
        val type = cargoType ?: settings?.getCargo() ?: "empty"
        when (type) {
            "coal" -> addCoal()
            "sand" -> addSand()
        }
    }

    /**
     * Adds a container shell, an optional accent sprite, a subtype overlay, the tinted body and a
     * half-transparent label, in that order.
     */
    private fun addContainer() {
        tintTrolley()
        val container = (spriteTree.createWithData("Container") as DisplayObject).apply {
            x = LandscapeLayout.container().coordinates()[0] * landscapeVectorScale
            y = LandscapeLayout.container().coordinates()[1] * landscapeVectorScale
            this@TrainLandscape.container.addChild(this)
        }
        container.name = "container"
        val doContainer = container as DisplayObjectContainer

        val subtype = subtype ?: settings?.getSubtype()
        // The Elvis operator binds only to the Settings lookup. For example, carColor -1 with no
        // settings gives -1, which then becomes a random container colour.
        var color = if (carColor != -1) carColor else settings?.getColor() ?: -1
        if (color == -1) color = randomElement(LandscapeLayout.containerColors())

        val accentSprite = accentSprite ?: settings?.getAccentSprite()
        // The accent is tinted here with the colour as it stands at this point. A later "green"
        // override changes the body tint but not this sprite.
        if (accentSprite != null) {
            (spriteTree.addChildByKey(doContainer, accentSprite) as DisplayObject).let {
                it.requestColorTransform().tint(color)
                it.applyColorTransform()
            }
        }

        // Every overlay is tagged data = "mirror". All except "chinese" are also drawn at alpha
        // 0.8.
        if (subtype == "horizon") {
            (spriteTree.addChildByKey(doContainer, "horizon") as DisplayObject).let {
                it.alpha = 0.8f
                it.data = "mirror"
            }
        }
        if (subtype == "chinese") {
            (spriteTree.addChildByKey(doContainer, "chinese") as DisplayObject).let {
                it.data = "mirror"
            }
        }
        if (subtype == "sunrise") {
            (spriteTree.addChildByKey(doContainer, "sunrise") as DisplayObject).let {
                it.alpha = 0.8f
                it.data = "mirror"
            }
        }
        if (subtype == "colombos") {
            (spriteTree.addChildByKey(doContainer, "colombos") as DisplayObject).let {
                it.alpha = 0.8f
                it.data = "mirror"
            }
        }
        if (subtype == "wheat") {
            (spriteTree.addChildByKey(doContainer, "wheat") as DisplayObject).let {
                it.alpha = 0.8f
                it.data = "mirror"
            }
        }
        if (subtype == "bananas") {
            (spriteTree.addChildByKey(doContainer, "bananas") as DisplayObject).let {
                it.alpha = 0.8f
                it.data = "mirror"
            }
        }
        if (subtype == "green") {
            (spriteTree.addChildByKey(doContainer, "green") as DisplayObject).let {
                it.alpha = 0.8f
                it.data = "mirror"
            }
            // Set after the overlays and before the body, so a green container's body ignores any
            // carColor or Settings colour.
            color = 0x003a9c5f
        }

        val body = spriteTree.addChildByKey(doContainer, "body") as DisplayObject
        body.requestColorTransform().tint(color)
        body.applyColorTransform()

        (spriteTree.addChildByKey(doContainer, "label") as DisplayObject).let { it.alpha = 0.5f }
    }

    /**
     * Adds a tank and its subtype decoration. The body, right plate and (when visible) rails are
     * tinted only for subtypes that reach the end. vegOil and water return early and keep their
     * sprites' own colours.
     */
    private fun addTank() {
        tintTrolley()

        val subtype = subtype ?: settings?.getSubtype()
        // There is no random fallback here. color can stay -1 until a subtype branch or the
        // oil/well/empty step below assigns it.
        var color = if (carColor != -1) carColor else settings?.getColor() ?: -1
        // Stays -1 without settings. Settings only changes it for oink tanks in resolveDefaults.
        val secondaryColor = settings?.getSecondaryColor() ?: -1

        val doTank = (spriteTree.createWithData("Tank") as DisplayObjectContainer).apply {
            x = LandscapeLayout.tank().coordinates()[0] * landscapeVectorScale
            y = LandscapeLayout.tank().coordinates()[1] * landscapeVectorScale
            this@TrainLandscape.container.addChild(this)
        }
        doTank.name = "tank"

        val body = spriteTree.addChildByKey(doTank, "body") as DisplayObject
        val rails = spriteTree.addChildByKey(doTank, "rails") as DisplayObject
        // leftPlate is added but never tinted. Only rightPlate takes the body colour at the end.
        spriteTree.addChildByKey(doTank, "leftPlate") as DisplayObject
        val rightPlate = spriteTree.addChildByKey(doTank, "rightPlate") as DisplayObject

        var oilMarking: String? = null
        var plateColor = -1

        if (subtype == "milk") {
            val milk = spriteTree.addChildByKey(doTank, "milk")
            val doMilk = milk as DisplayObjectContainer
            val labelHash = NameHashes.hash("label")
            (doMilk.children.find { it.nameHash == labelHash } as DisplayObject).data = "mirror"
        } else if (subtype == "chem") {
            if (color == -1) color = LandscapeLayout.chemColors().pick()
            val chem = spriteTree.addDisplayChildByKey(doTank, "chem")
            val doChem = chem as DisplayObjectContainer
            // Uses the chem type from resolveDefaults when there is one, and otherwise picks a
            // fresh one.
            spriteTree.addChildByKey(
                doChem,
                checkNotNull(settings?.getChemType() ?: LandscapeLayout.chemTypes().pick())
            ) as DisplayObject
            spriteTree.addChildByKey(doChem, "stripe")
            // Adds the dirt layer to about 20% of chem tanks.
            if (RandomSource.nextFloat() < 0.2) spriteTree.addChildByKey(doChem, "dirt")
            (spriteTree.addChildByKey(doChem, "label") as DisplayObject).let {
                it.data = "mirror"
            }
        } else if (subtype == "sulfuric") {
            val sulfuricChem = spriteTree.addDisplayChildByKey(doTank, "chem")
            val doChem = sulfuricChem as DisplayObjectContainer
            (spriteTree.addChildByKey(doChem, "biohazard") as DisplayObject).setColor(0x00e1b365)
            (spriteTree.addChildByKey(doChem, "dirt") as DisplayObject).setColor(0x00474747)
            val sulfuric = spriteTree.addChildByKey(doChem, "sulfuric")
            val doSulfuric = sulfuric as DisplayObjectContainer
            spriteTree.addChildByKey(doChem, "plateRight") as DisplayObject
            (spriteTree.addChildByKey(doChem, "plateRight") as DisplayObject).setColor(0x555555)
            val labelHash = NameHashes.hash("label")
            (doSulfuric.children.find { it.nameHash == labelHash } as DisplayObject).data = "mirror"
            // Sulfuric tanks always get this fixed body colour, whatever carColor or Settings say.
            color = 0x686867
        } else if (subtype == "propane") {
            val propaneChem = spriteTree.addDisplayChildByKey(doTank, "chem")
            val doChem = propaneChem as DisplayObjectContainer
            val propane = spriteTree.addChildByKey(doChem, "propane") as DisplayObjectContainer
            (spriteTree.addChildByKey(doChem, "plateRight") as DisplayObject).setColor(0x555555)
            propane.data = "mirror"
        } else if (subtype == "alcohol") {
            val alcohol = spriteTree.addChildByKey(doTank, "alcohol")
            val doAlcohol = alcohol as DisplayObjectContainer
            doAlcohol.data = "mirror"
        } else if (subtype == "oink") {
            if (color == -1) {
                color = if (RandomSource.nextFloat() < 0.5) 0x00ffffff else 0x0046413a
            }
            // A plate colour is set only when the body uses the first of the two oink colours. It
            // then matches the other oink colour, and otherwise the plate sprites keep their own
            // colour.
            plateColor = if (color == 0x00ffffff) 0x0046413a else -1

            val oink = spriteTree.addChildByKey(doTank, "oink")
            val doOink = oink as DisplayObjectContainer
            // The secondary colour is applied to the whole oink container, not just one child.
            if (secondaryColor != -1) {
                doOink.setColor(secondaryColor)
            }
            val labelHash = NameHashes.hash("label")
            (doOink.children.find { it.nameHash == labelHash } as DisplayObject).apply {
                data = "mirror"
                if (plateColor != -1) setColor(plateColor)
            }
            val plateLabelHash = NameHashes.hash("plateLabel")
            (doOink.children.find { it.nameHash == plateLabelHash } as DisplayObject).apply {
                if (plateColor != -1) setColor(plateColor)
            }
        } else if (subtype == "vegOil") {
            val oink = spriteTree.addChildByKey(doTank, "vegOil")
            val doOink = oink as DisplayObjectContainer
            val labelHash = NameHashes.hash("label")
            (doOink.children.find { it.nameHash == labelHash } as DisplayObject).apply {
                data = "mirror"
            }
            val plateLabelHash = NameHashes.hash("plateLabel")
            (doOink.children.find { it.nameHash == plateLabelHash } as DisplayObject).apply {
                data = "mirror"
            }
            // These tanks keep their original colors
            return
        } else if (subtype == "water") {
            val oink = spriteTree.addChildByKey(doTank, "water")
            val doOink = oink as DisplayObjectContainer
            val labelHash = NameHashes.hash("label")
            (doOink.children.find { it.nameHash == labelHash } as DisplayObject).apply {
                data = "mirror"
            }
            val plateLabelHash = NameHashes.hash("plateLabel")
            (doOink.children.find { it.nameHash == plateLabelHash } as DisplayObject).apply {
                data = "mirror"
            }
            return
        }

        // This runs after the subtype chain, so oil, well and empty replace whatever colour was
        // resolved above.
        if (subtype == "oil") {
            // Rails are tinted at the end only when visible, and this line makes them visible for
            // oil.
            rails.isVisible = true
            oilMarking = "Oil"
            color = 0x0046413a
        } else if (subtype == "well") {
            oilMarking = "WellLogo"
            color = 0x00ffdc6b
        } else if (subtype == "empty") {
            color = 0x0046413a
        }

        // Both markings use the oil layout position, but only the oil marking is faded to 0.15
        // alpha.
        if (oilMarking != null) {
            (spriteTree.createDisplayObject(oilMarking) as DisplayObject).apply {
                x = LandscapeLayout.oil().coordinates()[0] * landscapeVectorScale
                y = LandscapeLayout.oil().coordinates()[1] * landscapeVectorScale
                if (subtype == "oil") alpha = 0.15f
                data = "mirror"
                doTank.addChild(this)
            }
        }

        body.requestColorTransform().tint(color)
        body.applyColorTransform()
        rightPlate.requestColorTransform().tint(color)
        rightPlate.applyColorTransform()
        if (rails.isVisible) {
            rails.requestColorTransform().tint(color)
            rails.applyColorTransform()
        }
    }

    /**
     * Adds the ntv van with its body and top tinted alike. The colour falls back from carColor to
     * Settings to a random ntv colour.
     */
    private fun addNtv() {
        tintTrolley()
        val doNtv = (spriteTree.createWithData("NtvVan") as DisplayObjectContainer).apply {
            x = LandscapeLayout.ntv().coordinates()[0] * landscapeVectorScale
            y = LandscapeLayout.ntv().coordinates()[1] * landscapeVectorScale
            this@TrainLandscape.container.addChild(this)
        }
        doNtv.name = "ntv"

        var color = if (carColor != -1) carColor else settings?.getColor() ?: -1
        if (color == -1) color = randomElement(LandscapeLayout.ntvColors())

        val subtype = subtype ?: settings?.getSubtype()

        (spriteTree.addChildByKey(doNtv, "body") as DisplayObject).apply {
            requestColorTransform().tint(color)
            applyColorTransform()
        }

        (spriteTree.addChildByKey(doNtv, "top") as DisplayObject).apply {
            requestColorTransform().tint(color)
            applyColorTransform()
        }

        (spriteTree.addChildByKey(doNtv, "label") as DisplayObject).let { it.alpha = 0.5f }

        // Only the "post" subtype adds the horn sprite.
        if (subtype == "post") {
            spriteTree.addChildByKey(doNtv, "horn") as DisplayObject
        }
    }

    /**
     * Same layout as addWood but without poles: a barrel load with a fixed tint on a flat car.
     */
    private fun addBarrels() {
        tintTrolley()
        val barcel = (spriteTree.createDisplayObject("Barrels") as DisplayObject).apply {
            x = LandscapeLayout.barrels().coordinates()[0] * landscapeVectorScale
            y = LandscapeLayout.barrels().coordinates()[1] * landscapeVectorScale
        }
        container.addChild(barcel)
        barcel.name = "barrels"
        barcel.requestColorTransform().tint(0x008f7147)
        barcel.applyColorTransform()

        val flatCar = (spriteTree.createDisplayObject("FlatCar") as DisplayObject).apply {
            x = LandscapeLayout.flatCar().coordinates()[0] * landscapeVectorScale
            y = LandscapeLayout.flatCar().coordinates()[1] * landscapeVectorScale
        }
        container.addChild(flatCar)
        flatCar.name = "flatCar"
        flatCar.requestColorTransform().tint(0x00785440)
        flatCar.applyColorTransform()
    }

    /**
     * Inserted at index 0 of container, like addCoal, ahead of the existing children.
     */
    private fun addSand() {
        val sand = (spriteTree.createDisplayObject("Sand") as DisplayObject).apply {
            x = LandscapeLayout.sand().coordinates()[0] * landscapeVectorScale
            y = LandscapeLayout.sand().coordinates()[1] * landscapeVectorScale
        }
        container.addChildAt(sand, 0)
        sand.name = "sand"
        sand.requestColorTransform().tintSoft(0x00a68c3c)
    }

    /**
     * Needs container to already hold a child named "trolley" that has a child named "top". If
     * either is missing, the cast throws.
     */
    private fun tintTrolley() {
        val trolleyHash = NameHashes.hash("trolley")
        val trolley = container.children.find { it.nameHash == trolleyHash } as DisplayObjectContainer
        val topHash = NameHashes.hash("top")
        val top = trolley.children.find { it.nameHash == topHash } as DisplayObject
        top.requestColorTransform().tint(0x5555555)
        top.applyColorTransform()
    }

    /**
     * A scene of "random" defers to Settings. If there are no settings or no Settings scene, it
     * stays "random" and nothing is added. Unknown names also add nothing.
     */
    fun applyScene() {
        val data = scene.let { if (it == "random") settings?.getScene() ?: it else it }
        when (data) {
            "wood" -> addWood()
            "ntv" -> addNtv()
            "openContainer" -> addOpenContainer()
            "container" -> addContainer()
            "tank" -> addTank()
            "barrels" -> addBarrels()
        }
        // Stores the resolved scene, so getScene reports what was built. A second call skips
        // Settings and adds a second set of sprites, because nothing is removed first.
        scene = data
    }

    /**
     * Only read by addOpenContainer, so it must be set before applyScene to take effect.
     */
    fun setCargoType(cargoType: String?) {
        this.cargoType = cargoType
    }

    fun setSettings(settings: Settings?) {
        this.settings = settings
    }

    /**
     * Any value other than "random" makes applyScene ignore the Settings scene.
     */
    fun setScene(v: String) {
        scene = v
    }

    fun getScene() = scene
}
