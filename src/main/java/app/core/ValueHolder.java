/*
 * Wraps one int set at construction; no method changes it afterwards.
 */
package app.core;

/**
 *  Holds an int value.
 */  
public final class ValueHolder {
    
    public ValueHolder(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    private int value;

}
