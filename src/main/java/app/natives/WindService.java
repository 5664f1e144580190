/*
 * Holds a single WindService whose native bridge is resolved through a lazy that returns
 * RsAndroidNative.INSTANCE; the static initialiser forces that lazy at once, and the accessors
 * return either the singleton or the bridge's spine or physics sub-API.
 */
package app.natives;

import kotlin.Lazy;
import kotlin.LazyKt;
import rs.lib.android.RsAndroidNative;

public final class WindService {
   public static final WindService INSTANCE;
   public static final WindService instance;
   public static final NativeBridge nativeBridge;
   private static final Lazy nativeApiLazy;

   private static final RsAndroidNative getNativeApi$lambda$0() {
      return RsAndroidNative.INSTANCE;
   }

   public final NativeBridge getNativeApi() {
      return (NativeBridge)nativeApiLazy.getValue();
   }

   public static WindService boss() {
      return INSTANCE;
   }

   /** The native runtime (the bridge: consistency checks and the sub-APIs). */
   public static NativeBridge runtime() {
      return INSTANCE.getNativeApi();
   }

   public static WindService getEngine() {
      return INSTANCE;
   }

   public final NativeSpineApi getLibrary() {
      return getNativeApi().getSpineApi();
   }

   public final WindService getController() {
      return this;
   }

   /**
    * getWorld and getPhysics both return the same physics sub-API.
    */
   public final NativePhysicsApi getWorld() {
      return getNativeApi().getPhysicsApi();
   }

   public final WindService getPhysicsHolder() {
      return this;
   }

   public final NativePhysicsApi getPhysics() {
      return getNativeApi().getPhysicsApi();
   }

   private WindService() {
   }

   static {
      WindService service = new WindService();
      INSTANCE = service;
      // The lazy must be assigned before getNativeApi is called below, or that call would
      // dereference a null field during class initialisation.
      nativeApiLazy = LazyKt.lazy(WindService::getNativeApi$lambda$0);
      instance = service;
      nativeBridge = service.getNativeApi();
   }
}
