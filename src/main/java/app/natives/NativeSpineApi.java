/*
 * Declares the native spine runtime calls in two styles: some address skeletons by int manager and
 * skeleton ids plus bone or slot names, others take long handles to skeletons, bones, animation
 * data, animation states and track entries. Getters return values directly, while position, bounds
 * and region queries write into caller-supplied float arrays.
 */
package app.natives;

import rs.lib.mp.spine.SpineAnimationStateListener;

public interface NativeSpineApi {
   /**
    * Returns a long manager handle, the value destroySpineManager takes; the int managerId used
    * elsewhere is a separate parameter.
    */
   long createSpineManager();

   /**
    * Takes the long from createSpineManager, not an int managerId.
    */
   void destroySpineManager(long managerPtr);

   void setBonePosition(int managerId, int skeletonId, String boneName, float x, float y);

   void setBoneScale(int managerId, int skeletonId, String boneName, float scaleX, float scaleY);

   /**
    * Returns a long of the kind the bone accessors below take as bonePtr.
    */
   long skeletonFindBone(long skeletonPtr, String boneName);

   void setColor(int managerId, int skeletonId, float[] color, float[] darkColor);

   void setColorForSlot(int managerId, int skeletonId, String slotName, float[] color, float[] darkColor, boolean enabled);

   void setColorForAttachment(int managerId, int skeletonId, String attachmentName, float[] color);

   String skeletonGetSkin(long skeletonPtr);

   void skeletonSetSkin(long skeletonPtr, String skinName);

   void skeletonSetScaleX(long skeletonPtr, float scaleX);

   void skeletonSetScaleY(long skeletonPtr, float scaleY);

   void skeletonSetToSetupPose(long skeletonPtr);

   void skeletonSetAttachment(long skeletonPtr, String slotName, String attachmentName);

   boolean boneIsActive(long bonePtr);

   void boneSetActive(long bonePtr, boolean active);

   float boneGetX(long bonePtr);

   float boneGetY(long bonePtr);

   void boneSetX(long bonePtr, float x);

   void boneSetY(long bonePtr, float y);

   float boneGetScale(long bonePtr);

   float boneGetWorldX(long bonePtr);

   float boneGetWorldY(long bonePtr);

   void boneSetScaleX(long bonePtr, float scaleX);

   void boneSetScaleY(long bonePtr, float scaleY);

   void animDataAddEvent(long animDataPtr, String animationName, int frame, String eventName);

   void animDataSetDefaultMix(long animDataPtr, float duration);

   void animDataSetMix(long animDataPtr, String fromName, String toName, float duration);

   void animStateClearTracks(long animStatePtr);

   void animStateClearTrack(long animStatePtr, int trackIndex);

   /**
    * Like the other animStateSet and animStateAdd calls that return long, this returns a value of
    * the type the trackEntry calls take as entryPtr.
    */
   long animStateSetEmptyAnimation(long animStatePtr, int trackIndex, int entryId, float mixDuration);

   void animStateSetEmptyAnimations(long animStatePtr, int entryId, float mixDuration);

   long animStateAddAnimation(long animStatePtr, int trackIndex, int entryId, String animationName, boolean loop, float delay);

   long animStateAddEmptyAnimation(long animStatePtr, int trackIndex, int entryId, float mixDuration, float delay);

   String trackEntryGetAnimationName(long entryPtr);

   boolean trackEntryIsComplete(long entryPtr);

   float trackEntryGetTrackTime(long entryPtr);

   float trackEntryGetTrackRemainingTime(long entryPtr);

   float trackEntryGetAnimationStart(long entryPtr);

   float trackEntryGetAnimationEnd(long entryPtr);

   void trackEntrySetDelay(long entryPtr, float delay);

   void trackEntrySetMixDuration(long entryPtr, float duration);

   void trackEntrySetLoop(long entryPtr, boolean loop);

   void trackEntrySetAnimationEnd(long entryPtr, float time);

   void trackEntrySetAnimationStart(long entryPtr, float time);

   void trackEntrySetAnimationLast(long entryPtr, float time);

   void trackEntrySetReverse(long entryPtr, boolean reverse);

   void trackEntrySetTrackEnd(long entryPtr, float time);

   void trackEntrySetAlpha(long entryPtr, float alpha);

   void trackEntrySetMixTime(long entryPtr, float time);

   /**
    * The listener is bound with the same int entryId that the set and add calls receive.
    */
   void trackEntrySetListener(long entryPtr, int entryId, SpineAnimationStateListener listener);

   void trackEntrySetShortestRotation(long entryPtr, boolean shortest);

   void trackEntrySetTimeScale(long entryPtr, float timeScale);

   void trackEntrySetTrackTime(long entryPtr, float time);

   float animStateGetAnimationDuration(long animStatePtr, int trackIndex, String animationName);

   long animStateSetAnimation(long animStatePtr, int trackIndex, int entryId, String animationName, boolean loop);

   void animStateSetListener(long animStatePtr, int entryId, SpineAnimationStateListener listener);

   void animStateSetTimeScale(long animStatePtr, float timeScale);

   boolean animStateHasAnimation(long animStatePtr, int trackIndex, String animationName);

   void animStateEnableQueue(long animStatePtr);

   void animStateDisableQueue(long animStatePtr);

   long animStateGetCurrent(long animStatePtr, int trackIndex);

   /**
    * atlasNames and atlasData are passed as separate arrays, and result is a caller-allocated long
    * array; the int return and that array are the call's outputs.
    */
   int loadSkeleton(int managerId, long rendererPtr, String name, String[] atlasNames, byte[] skeletonData, byte[][] atlasData, long[] result);

   void renderSkeleton(int managerId, int skeletonId, int pass);

   /**
    * Writes the bone position into out rather than returning it, so the caller allocates the
    * array.
    */
   void getBonePositionForTime(int managerId, int skeletonId, String boneName, float time, float[] out);

   void getBonePosition(int managerId, int skeletonId, String boneName, float[] out);

   /**
    * Attaches a child by name with its full transform, alpha, time scale, id, depth, mix time and
    * visibility in one call.
    */
   void attachSkeletonToSlot(int managerId, int skeletonId, String slotName, String childName, float x, float y, float scaleX, float scaleY, float rotation, float alpha, float timeScale, int childId, int depth, float mixTime, boolean visible);

   void update(int managerId, int skeletonId, float deltaTime);

   /**
    * Results land in out, with mode passed as a plain int.
    */
   void getBounds(int managerId, int skeletonId, int mode, float[] out);

   int freeSkeleton(int managerId, int skeletonId, boolean force);

   /**
    * Passes a long array of pointers alongside the name, the same type loadSkeleton takes as
    * result.
    */
   void setSkeleton(int managerId, int skeletonId, String name, long[] pointers);

   /**
    * Writes the region into out and returns an int alongside it.
    */
   int getSlotAtlasRegion(int managerId, int skeletonId, String slotName, float[] out);
}
