// A stand-in for the physics part of the native library (rslibMp), which the JVM host does not
// have: a small 2D rigid-body world in plain Kotlin (gravity, wind, damping, ball joints as
// springs, ground planes), with handles as the native one hands out.
package rs.lib.android

import app.natives.NativePhysicsApi
import kotlin.math.sqrt

/**
 * Keeps worlds, bodies and joints in maps under handles drawn from one shared counter, so no two
 * objects of any kind get the same handle. updateWorld takes explicit Euler steps. Joint springs
 * change velocities first. Then each body with mass above zero gets gravity, wind scaled by area
 * over mass, torque over mass and damping, and then moves. A body whose y passes a plane body's y
 * plus offset is put back on that line, with vy reversed and scaled by restitution and vx cut by
 * friction clamped to 0..1. Shape calls only record area or a plane offset; depth, margin and
 * joint pivots are never read.
 */
object RsAndroidNativePhysics : NativePhysicsApi {

    private class World(val gravityX: Float, val gravityY: Float) {
        var windX = 0f
        var windY = 0f
        val bodies = ArrayList<Body>()
        val joints = ArrayList<Joint>()
    }

    private class Body(val world: World, var x: Float, var y: Float, var angle: Float, val mass: Float,
                       val linearDamping: Float, val angularDamping: Float, val restitution: Float, val friction: Float) {
        var vx = 0f
        var vy = 0f
        var angularVelocity = 0f
        var torque = 0f
        var area = 0f
        var planeOffset: Float? = null
        val isStatic: Boolean get() = mass <= 0f
    }

    private class Joint(val a: Body, val b: Body, val pivotX: Float, val pivotY: Float, val stiffness: Float, val damping: Float) {
        val restLength = distance(a.x, a.y, b.x, b.y)
        var lengthFactor = 1f
    }

    private var nextHandle = 1L
    private val worlds = HashMap<Long, World>()
    private val bodies = HashMap<Long, Body>()
    private val joints = HashMap<Long, Joint>()

    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        return sqrt(dx * dx + dy * dy)
    }

    private fun body(bodyId: Long): Body = bodies[bodyId] ?: throw IllegalArgumentException("No body $bodyId")

    override fun createWorld(gravityX: Float, gravityY: Float): Long {
        val id = nextHandle++
        worlds[id] = World(gravityX, gravityY)
        return id
    }

    override fun destroyWorld(worldId: Long) {
        clearWorld(worldId)
        worlds.remove(worldId)
    }

    override fun addPlaneShape(bodyId: Long, offset: Float) {
        body(bodyId).planeOffset = offset
    }

    override fun addBoxShape(bodyId: Long, width: Float, height: Float, depth: Float) {
        body(bodyId).area += width * height
    }

    override fun addConvexShape(bodyId: Long, vertices: FloatArray, margin: Float) {
        // Shoelace area of the x, y pairs.
        var a = 0f
        val n = vertices.size / 2
        for (i in 0 until n) {
            val j = (i + 1) % n
            a += vertices[i * 2] * vertices[j * 2 + 1] - vertices[j * 2] * vertices[i * 2 + 1]
        }
        body(bodyId).area += kotlin.math.abs(a) / 2
    }

    override fun createBody(worldId: Long, x: Float, y: Float, angle: Float, mass: Float, linearDamping: Float,
                            angularDamping: Float, restitution: Float, friction: Float): Long {
        val world = worlds[worldId] ?: throw IllegalArgumentException("No world $worldId")
        val body = Body(world, x, y, angle, mass, linearDamping, angularDamping, restitution, friction)
        world.bodies.add(body)
        val id = nextHandle++
        bodies[id] = body
        return id
    }

    override fun createJointBall(firstBodyId: Long, secondBodyId: Long, pivotX: Float, pivotY: Float, stiffness: Float, damping: Float): Long {
        val a = body(firstBodyId)
        val joint = Joint(a, body(secondBodyId), pivotX, pivotY, stiffness, damping)
        a.world.joints.add(joint)
        val id = nextHandle++
        joints[id] = joint
        return id
    }

    override fun setJointLengthFactor(jointId: Long, factor: Float) {
        joints[jointId]?.lengthFactor = factor
    }

    override fun updateWorld(worldId: Long, deltaTime: Float) {
        val world = worlds[worldId] ?: return
        if (deltaTime <= 0f) return
        for (joint in world.joints) {
            val a = joint.a
            val b = joint.b
            val d = distance(a.x, a.y, b.x, b.y)
            if (d == 0f) continue
            val nx = (b.x - a.x) / d
            val ny = (b.y - a.y) / d
            val stretch = d - joint.restLength * joint.lengthFactor
            val relative = (b.vx - a.vx) * nx + (b.vy - a.vy) * ny
            val force = joint.stiffness * stretch + joint.damping * relative
            if (!a.isStatic) {
                a.vx += force * nx / a.mass * deltaTime
                a.vy += force * ny / a.mass * deltaTime
            }
            if (!b.isStatic) {
                b.vx -= force * nx / b.mass * deltaTime
                b.vy -= force * ny / b.mass * deltaTime
            }
        }
        for (body in world.bodies) {
            if (body.isStatic) continue
            // Wind pushes in proportion to the exposed area.
            body.vx += (world.gravityX + world.windX * body.area / body.mass) * deltaTime
            body.vy += (world.gravityY + world.windY * body.area / body.mass) * deltaTime
            body.angularVelocity += body.torque / body.mass * deltaTime
            body.torque = 0f
            val linear = 1f / (1f + deltaTime * body.linearDamping)
            body.vx *= linear
            body.vy *= linear
            body.angularVelocity *= 1f / (1f + deltaTime * body.angularDamping)
            body.x += body.vx * deltaTime
            body.y += body.vy * deltaTime
            body.angle += body.angularVelocity * deltaTime
            for (ground in world.bodies) {
                val offset = ground.planeOffset ?: continue
                val floor = ground.y + offset
                if (body.y > floor) {
                    body.y = floor
                    body.vy = -body.vy * body.restitution
                    body.vx *= 1f - body.friction.coerceIn(0f, 1f)
                }
            }
        }
    }

    override fun setWind(worldId: Long, windX: Float, windY: Float) {
        val world = worlds[worldId] ?: return
        world.windX = windX
        world.windY = windY
    }

    override fun applyTorque(bodyId: Long, torque: Float) {
        body(bodyId).torque += torque
    }

    /**
     * x, y and angle in radians.
     */
    override fun getBodyTransform(bodyId: Long): FloatArray? {
        val body = bodies[bodyId] ?: return null
        return floatArrayOf(body.x, body.y, body.angle)
    }

    override fun setBodyPosition(bodyId: Long, x: Float, y: Float) {
        val body = body(bodyId)
        body.x = x
        body.y = y
        body.vx = 0f
        body.vy = 0f
    }

    override fun clearWorld(worldId: Long) {
        val world = worlds[worldId] ?: return
        bodies.values.removeAll { it.world === world }
        joints.values.removeAll { it.a.world === world }
        world.bodies.clear()
        world.joints.clear()
    }
}
