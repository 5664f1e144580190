/*
 * Single-method interface for anything that can report its keys as a raw Set.
 */
package app.serialization;

import java.util.Set;

public interface KeySetProvider {
    Set keySet();
}
