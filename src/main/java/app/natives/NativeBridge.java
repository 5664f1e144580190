/*
 * Groups the native sub-APIs for spine, images and physics behind getters, plus a consistency
 * check on a long and two flag calls that take caller-allocated arrays.
 */
package app.natives;

public interface NativeBridge {
   NativeSpineApi getSpineApi();

   /** The spine sub-API (spine managers), as GameScene names it. */
   default NativeSpineApi api() {
      return getSpineApi();
   }

   NativeImageApi getImageApi();

   NativePhysicsApi getPhysicsApi();

   boolean checkConsistency(long value);

   void flagSimulate(float time, float deltaTime, float[] positions, float[] previousPositions, float[] velocities, float[] forces, float[] weights, float[] params, int[] indices);

   void flagUpdateVertices(float time, float deltaTime, float[] positions, float[] vertices, short[] indices);
}
