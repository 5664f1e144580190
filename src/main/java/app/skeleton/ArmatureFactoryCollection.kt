package app.skeleton

import rs.lib.mp.pixi.SpriteTree

/**
 * The armature factories of the loaded armature files, by file name ("cat" for ".../cat.bin").
 */
class ArmatureFactoryCollection {
    private val factories = LinkedHashMap<String, ArmatureFactory>()

    fun add(name: String, factory: ArmatureFactory) {
        factories[name] = factory
    }

    operator fun get(name: String): ArmatureFactory? = factories[name]

    /**
     * Throws IllegalStateException when no file of that name was loaded.
     */
    fun getArmatureFactory(name: String): ArmatureFactory = checkNotNull(factories[name]) { "No armature factory \"$name\"" }

    /**
     * Every factory draws from the sprite tree that holds the images of the files.
     */
    fun addSpriteTree(tree: SpriteTree) {
        for (factory in factories.values) {
            factory.setSpriteTree(tree)
        }
    }
}
