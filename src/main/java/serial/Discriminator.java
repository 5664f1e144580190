package serial;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime annotation carrying a discriminator name.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Discriminator {
    /**
     * Name stored with the annotated element and read back at runtime.
     */
    String discriminator();
}
