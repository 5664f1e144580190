/*
 * Abstract factory that turns a string into a Label; subclasses implement it.
 */
package app.platform;

import labels.Label;

public abstract class LabelFactory {
    public abstract Label createLabel(String str);
}
