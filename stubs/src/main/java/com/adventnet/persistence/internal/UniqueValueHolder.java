// Stand-in for the monitoring server's persistence layer: a value that the database generates when the row is added.
package com.adventnet.persistence.internal;

public class UniqueValueHolder {

    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "UniqueValueHolder[" + value + "]";
    }
}
