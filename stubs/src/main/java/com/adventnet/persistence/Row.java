// Stand-in for the monitoring server's persistence layer: one row of a table, column names in upper case.
package com.adventnet.persistence;

import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(), value);
    }

    /** The column's value; a column not set gets a holder that the database fills when the row is added. */
    public Object get(String columnName) {
        return values.computeIfAbsent(columnName.toUpperCase(), column -> new UniqueValueHolder());
    }

    public int getInt(String columnName) {
        return ((Number) values.get(columnName.toUpperCase())).intValue();
    }

    public String getString(String columnName) {
        Object value = values.get(columnName.toUpperCase());
        return value == null ? null : value.toString();
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
