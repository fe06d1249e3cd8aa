// Stand-in for the monitoring server's query API: a column compared with a value (comparator 0: equal).
package com.adventnet.ds.query;

public class Criteria {

    private final Column column;
    private final Object value;

    public Criteria(Column column, Object value, int comparator) {
        if (comparator != 0) {
            throw new IllegalArgumentException("Only the comparator 0 (equal) is supported: " + comparator);
        }
        this.column = column;
        this.value = value;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return column.getTableName() + "." + column.getColumnName() + " = " + value;
    }
}
