package app.natives;

import kotlin.Lazy;
import kotlin.LazyKt;
import rs.lib.android.RsAndroidNative;

public final class WindService {
   public static final WindService INSTANCE;
   private static final Lazy nativeApiLazy;

   private static final RsAndroidNative getNativeApi$lambda$0() {
      return RsAndroidNative.INSTANCE;
   }

   public final NativeBridge getNativeApi() {
      return (NativeBridge)nativeApiLazy.getValue();
   }

   private WindService() {
   }

   static {
      WindService service = new WindService();
      INSTANCE = service;
      // LazyKt.lazy is synchronized by default, so concurrent first calls to getNativeApi resolve
      // the native API once.
      nativeApiLazy = LazyKt.lazy(WindService::getNativeApi$lambda$0);
   }
}
