/*
 * Declares native physics calls keyed by long handles: createWorld and createBody return ids that
 * the shape, joint, update, wind and transform calls take back, and a nested helper applies
 * default createBody arguments.
 */
package app.natives;

public interface NativePhysicsApi {
   long createWorld(float gravityX, float gravityY);

   void destroyWorld(long worldId);

   void addPlaneShape(long bodyId, float offset);

   void addBoxShape(long bodyId, float width, float height, float depth);

   void addConvexShape(long bodyId, float[] vertices, float margin);

   /**
    * Returns the body id that addPlaneShape, addBoxShape, addConvexShape and joint creation take.
    */
   long createBody(long worldId, float x, float y, float angle, float mass, float linearDamping, float angularDamping, float restitution, float friction);

   long createJointBall(long firstBodyId, long secondBodyId, float pivotX, float pivotY, float stiffness, float damping);

   void setJointLengthFactor(long jointId, float factor);

   void updateWorld(long worldId, float deltaTime);

   void setWind(long worldId, float windX, float windY);

   void applyTorque(long bodyId, float torque);

   float[] getBodyTransform(long bodyId);

   void setBodyPosition(long bodyId, float x, float y);

   void clearWorld(long worldId);

   public abstract static class PhysicsApiDefaults {
      // Each mask bit selects the default value for one of the trailing createBody arguments
      public static long createBodyDefaults(NativePhysicsApi $this, long worldId, float x, float y, float angle, float mass, float linearDamping, float angularDamping, float restitution, float friction, int mask, Object superMarker) {
         // A non-null marker means a super call, which the helper refuses by throwing.
         if (superMarker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createBody");
         } else {
            // Only bits 16 to 256 are read, so worldId, x, y and angle always come from the
            // caller; mask 48, for example, sets mass 0 and linearDamping 1 and keeps the rest.
            mass = (mask & 16) != 0 ? 0.0F : mass;
            linearDamping = (mask & 32) != 0 ? 1.0F : linearDamping;
            angularDamping = (mask & 64) != 0 ? 0.0F : angularDamping;
            restitution = (mask & 128) != 0 ? 0.0F : restitution;
            friction = (mask & 256) != 0 ? 0.0F : friction;
            return $this.createBody(worldId, x, y, angle, mass, linearDamping, angularDamping, restitution, friction);
         }
      }
   }
}
