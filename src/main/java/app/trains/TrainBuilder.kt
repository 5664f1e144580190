/*
 * Assembles randomised trains from sprite-tree display objects and the train skeleton armature.
 * Each of the public methods createGoods, createMixedTrain and createTrain creates a Train or
 * PassengerTrain. It attaches a locomotive built by createSteamer or createDieselTrain, then
 * appends vans built by createGoodsVan or createSemiCarriage. Every random choice goes through
 * RandomSource or RandomUtils, so each call can produce a different composition.
 */
package app.trains

import app.creature.ManFactory
import app.layers.RandomUtils
import app.skeleton.ArmatureFactoryCollection
import app.galvira.MenController
import app.town.train.CarriageView
import app.town.train.LocomotiveView
import app.town.train.PassengerFactory
import app.town.train.PassengerTrain
import app.town.train.Train
import app.town.train.TrainLandscape
import app.town.train.TrainLocomotive
import app.town.train.TrainSoundView
import random.RandomSource
import debug.DebugFlags
import landscape2.LandscapeView
import collections.ListUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree

class TrainBuilder(
    private val landscapeView: LandscapeView,
    private val spriteTree: SpriteTree,
    private val armatureFactoryCollection: ArmatureFactoryCollection,
    manFactory: ManFactory,
    menDensityController: MenController
) {

    /**
     * One PassengerFactory is shared by every locomotive, which takes its engineer from it, and by
     * every semi carriage built by this instance.
     */
    private val cargoFactory = PassengerFactory(manFactory, menDensityController)

    /**
     * Each goods van is a fresh "GoodsVan" display object. The as-cast throws ClassCastException
     * if the sprite tree returns something that is not a container.
     */
    private fun createGoodsVan(train: Train): TrainLandscape {
        val mc = spriteTree.createDisplayObject("GoodsVan") as DisplayObjectContainer
        return TrainLandscape(
            train,
            spriteTree,
            landscapeView,
            mc
        )
    }

    private fun createSemiCarriage(train: PassengerTrain): CarriageView {
        val mc = spriteTree.createDisplayObject("SemiCarriage") as DisplayObjectContainer
        return CarriageView(
            train,
            spriteTree,
            landscapeView,
            mc,
            cargoFactory
        )
    }

    private fun createContainerGoods(): Train {
        val train = Train(landscapeView, "goods")
        train.setLocomotive(createDieselTrain(train))
        // The number of van groups is 1, plus one for each of two 40% rolls, plus two for a 10%
        // roll, so it ranges from 1 to 5.
        val centerVanCount =
            1 + (if (RandomSource.nextDouble() < 0.4) 1 else 0) + (if (RandomSource.nextDouble() < 0.4) 1 else 0) + (if (RandomSource.nextDouble() < 0.1) 2 else 0)
        for (i in 0 until centerVanCount) {
            // The first group starts larger. A 10% roll adds (1 + 2·r).toInt(), which is 1 or 2
            // when r is in [0, 1).
            var vanCount = if (i == 0) 5 else 3
            if (RandomSource.nextDouble() < 0.1) {
                vanCount += (1 + (RandomSource.nextDouble() * 2)).toInt()
            }
            // One Settings instance is resolved per group and passed to every van in that group.
            val settings = TrainLandscape.Settings()
            settings.setScene("container")
            settings.resolveDefaults()
            // This variable shadows the outer count, whose loop range was already fixed. The
            // result is truncated toward zero: with vanCount 5, a Gaussian of 0.6 gives 4 vans,
            // while any negative Gaussian gives a value below 1 and the loop adds none.
            var centerVanCount = (1 + vanCount * RandomUtils.nextGaussian()).toInt()
            for (i in 0 until centerVanCount) {
                val van = createGoodsVan(train)
                van.setSettings(settings)
                van.applyScene()
                train.addVan(van)
            }
        }
        return train
    }

    private fun createDieselTrain(train: Train): LocomotiveView {
        val driver = cargoFactory.createEngineer()
        val headLight = spriteTree.createDisplayObject("TrainHeadLight") as DisplayObject
        val view = spriteTree.createDisplayObject("DieselLocomotive") as DisplayObjectContainer
        val locomotive = LocomotiveView(
            train,
            landscapeView,
            view,
            driver,
            headLight
        )
        return locomotive
    }

    /**
     * The return type TrainSoundView covers both locomotive kinds. Any type string other than
     * these two throws IllegalArgumentException.
     */
    private fun createLocomotive(train: Train, type: String): TrainSoundView {
        if (type == "steamer") {
            return createSteamer(train)
        }
        if (type == "diesel") {
            return createDieselTrain(train)
        }
        throw IllegalArgumentException("Unexpected type, type=" + type)
    }


    private fun createMixedGoods(): Train {
        val train = Train(landscapeView, "goods")
        train.setLocomotive(createSteamer(train))

        var centerVanCount: Int
        // Gives 1 to 3 groups.
        centerVanCount =
            1 + (if (RandomSource.nextDouble() < 0.4) 1 else 0) + (if (RandomSource.nextDouble() < 0.4) 1 else 0)
        val cargoList = ListUtils.createList(arrayOf<String?>("empty", "coal", "sand"))
        for (i in 0 until centerVanCount) {
            // Cargo is chosen once per group, so all vans in a group carry the same cargo. A null
            // pick throws IllegalStateException.
            val cargoType =
                RandomUtils.takeRandomString(cargoList) ?: throw IllegalStateException("Check failed.")
            var vanCount = if (i == 0) 5 else 2
            if (RandomSource.nextDouble() < 0.1) {
                vanCount += (1 + RandomSource.nextDouble() * 2).toInt()
            }
            var centerVanCount = (1 + vanCount * RandomUtils.nextGaussian()).toInt()
            for (i in 0 until centerVanCount) {
                val van = createGoodsVan(train)
                van.setScene("openContainer")
                van.setCargoType(cargoType)
                van.applyScene()
                train.addVan(van)
            }
        }
        return train
    }


    private fun createSteamer(train: Train): TrainLocomotive {
        // Uses the skeleton name that TrainAssetLoadTask loads. Caching is switched on at every
        // call before the "SteamerEngine" armature is created.
        val af = armatureFactoryCollection.getArmatureFactory("train_collection_skeleton")
        af.setCachingEnabled(true)
        val skeleton = af.createArmature("SteamerEngine")
        val driver = cargoFactory.createEngineer()
        val headLight = spriteTree.createDisplayObject("TrainHeadLight") as DisplayObject
        val view = spriteTree.createDisplayObject("Steamer2") as DisplayObjectContainer
        val locomotive =
            TrainLocomotive(
                train,
                landscapeView,
                view,
                skeleton,
                driver,
                headLight
            )
        return locomotive
    }

    private fun createTankGoods(): Train {
        val train = Train(landscapeView, "goods")
        train.setLocomotive(createDieselTrain(train))
        val centerVanCount =
            1 + (if (RandomSource.nextDouble() < 0.4) 1 else 0) + (if (RandomSource.nextDouble() < 0.4) 1 else 0)
        for (i in 0 until centerVanCount) {
            // Each group has a fixed base of 4 vans. The Settings are resolved before the 10%
            // bonus roll, and that roll does not change them.
            var vanCount = 4
            val settings = TrainLandscape.Settings()
            settings.setScene("tank")
            settings.resolveDefaults()
            if (RandomSource.nextDouble() < 0.1) {
                vanCount += RandomUtils.randomInt(2, 5)
            }
            var totalVanCount = (1 + vanCount * RandomUtils.nextGaussian()).toInt()
            for (i in 0 until totalVanCount) {
                val van = createGoodsVan(train)
                van.setSettings(settings)
                van.applyScene()
                train.addVan(van)
            }
        }
        return train
    }

    private fun createWoodGoods(): Train {
        val train = Train(landscapeView, "goods")
        train.setLocomotive(createSteamer(train))
        // Wood trains skip the Gaussian sizing, so the van count comes straight from nextInt.
        val vanCount = RandomSource.nextInt(3, 9)
        for (i in 0 until vanCount) {
            val van = createGoodsVan(train)
            van.setScene("wood")
            van.applyScene()
            train.addVan(van)
        }
        return train
    }


    /**
     * The rolls are tried in order, so each later branch only sees the share the earlier ones
     * left. That gives mixed goods 5%, wood 0.95·0.05 = 4.75%, tank about 9.0%, container about
     * 8.1%, and the remaining 73.1% falls through to createMixedTrain.
     */
    fun createGoods(): Train {
        if (RandomSource.nextDouble() < 0.05) {
            return createMixedGoods()
        }
        if (RandomSource.nextDouble() < 0.05) {
            return createWoodGoods()
        }
        if (RandomSource.nextDouble() < 0.1) {
            return createTankGoods()
        }
        if (RandomSource.nextDouble() < 0.1) {
            return createContainerGoods()
        }
        return createMixedTrain()
    }

    fun createMixedTrain(): Train {
        val train = Train(landscapeView, "goods")
        // The group count is 1, plus one each from rolls of 90%, 50%, 50% and 10%, giving 1 to 5.
        var centerVanCount = 1 + (if (RandomSource.nextDouble() < 0.9) 1 else 0)
        if (RandomSource.nextDouble() < 0.5) {
            centerVanCount += 1
        }
        if (RandomSource.nextDouble() < 0.5) {
            centerVanCount += 1
        }
        if (RandomSource.nextDouble() < 0.1) {
            centerVanCount += 1
        }
        // Vans are collected before the locomotive is built, because its kind depends on which
        // scenes the vans resolved to.
        var centerVans = ArrayList<TrainLandscape>()
        // Container and tank vans are always pulled by a diesel locomotive
        var canUseSteamer = true
        for (i in 0 until centerVanCount) {
            // Computes (1 + 3·g).toInt(): a Gaussian g of 0.5 gives 2 vans, and any negative g
            // gives none. If every group gets none, the train has no vans.
            var centerVanCount = (1 + 3 * RandomUtils.nextGaussian()).toInt()
            val settings = TrainLandscape.Settings()
            // No scene is set here, so the scene comes from resolveDefaults and is only known
            // after applyScene.
            settings.resolveDefaults()
            for (i in 0 until centerVanCount) {
                val van = createGoodsVan(train)
                van.setSettings(settings)
                van.applyScene()
                if (van.getScene() == "container" || van.getScene() == "tank") {
                    canUseSteamer = false
                }
                centerVans.add(van)
            }
        }
        // A steamer is used only when no container or tank van was built and a 90% roll passes;
        // otherwise the locomotive is a diesel.
        val locomotive = createLocomotive(
            train,
            if (canUseSteamer && RandomSource.nextDouble() < 0.9) "steamer" else "diesel"
        )
        // The locomotive is attached before the vans, the same order the other builders use.
        train.setLocomotive(locomotive)
        for (element in centerVans) {
            train.addVan(element)
        }
        return train
    }

    fun createTrain(): PassengerTrain {
        val train = PassengerTrain(landscapeView)
        // Debug mode fixes the colour index and, further down, forces the ntv/post van.
        if (DebugFlags.enabled) {
            train.colorIndex = 0x517840
        }
        // Runs right after construction and the colour override, before any van is attached.
        train.updateSpeedFactor()
        var withDiner = RandomSource.nextDouble() < 0.3
        if (DebugFlags.enabled) withDiner = true
        val locomotive = createSteamer(train)
        train.setLocomotive(locomotive)
        // There are always three vans after the steamer: two semi carriages, then either the
        // ntv/post van or a third carriage. The middle carriage's right door is open only when the
        // ntv/post van follows.
        val carriage0 = createSemiCarriage(train)
        carriage0.setLeftDoorOpen(true)
        carriage0.updateCarriage()
        train.addVan(carriage0)
        val carriage1 = createSemiCarriage(train)
        carriage1.setRightDoorOpen(withDiner)
        carriage1.updateCarriage()
        train.addVan(carriage1)
        if (withDiner) {
            // The van takes the train's colorIndex, which is set before resolveDefaults so it is
            // already in place when defaults are resolved.
            val settings = TrainLandscape.Settings()
            settings.setScene("ntv")
            settings.setSubtype("post")
            settings.setColor(train.colorIndex)
            settings.resolveDefaults()
            val carriage3 = createGoodsVan(train)
            carriage3.setSettings(settings)
            carriage3.applyScene()
            train.addVan(carriage3)
        } else {
            val carriage2 = createSemiCarriage(train)
            carriage2.setRightDoorOpen(true)
            carriage2.updateCarriage()
            train.addVan(carriage2)
        }
        return train
    }
}
