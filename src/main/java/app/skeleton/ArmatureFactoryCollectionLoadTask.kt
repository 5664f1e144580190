package app.skeleton

import app.dob.LoaderTask
import app.dob.LoaderTaskFactory
import armature.FbArmatureDob
import armature.convert.ArmatureConverter
import resource.PathResourceLocator
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import scene.ArmatureContainer

/**
 * Loads armature files ("<name>.bin" under the url, or a full path) and makes their factories: one
 * for each file (the collection) and one over all of them (getFactory).
 */
class ArmatureFactoryCollectionLoadTask(private val url: String) : CompositeTask() {
    private class Request(val path: String, val scale: Float)

    private val requests = ArrayList<Request>()
    private val loads = ArrayList<Pair<Request, LoaderTask>>()
    private val collection = ArmatureFactoryCollection()
    private var factory: ArmatureFactory? = null

    init {
        name = "ArmatureFactoryCollectionLoadTask, url=$url"
    }

    /**
     * The armatures of these files are drawn at the given scale.
     */
    fun addArmatures(names: Array<String>, scale: Float) {
        for (name in names) {
            requests.add(Request(if (name.contains("://")) name else "$url/$name", scale))
        }
    }

    override fun doInit() {
        for (request in requests) {
            val task = LoaderTaskFactory.create(PathResourceLocator(request.path + ".bin"), "FbArmature")
            loads.add(Pair(request, task))
            add(task)
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (!isSuccess) return
        val containers = ArrayList<ArmatureContainer>()
        for ((request, task) in loads) {
            val dob = task.getNative() as FbArmatureDob
            val container = ArmatureConverter.convert(dob.armatureSet)
            val fileName = request.path.substringAfterLast('/')
            container.name = fileName
            container.scale = request.scale
            containers.add(container)
            collection.add(fileName, ArmatureFactory(listOf(container)))
        }
        factory = ArmatureFactory(containers)
    }

    /**
     * The factory over every loaded file; throws IllegalStateException before the load succeeded.
     */
    fun getFactory(): ArmatureFactory = checkNotNull(factory) { "Armatures not loaded, url=$url" }

    fun getArmatureFactoryCollection(): ArmatureFactoryCollection = collection
}
