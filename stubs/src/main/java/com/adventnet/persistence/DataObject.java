// Stand-in for the monitoring server's persistence layer: the rows read, to be added or to be updated.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

public class DataObject implements Cloneable {

    private List<Row> rows = new ArrayList<>();
    private List<Row> updatedRows = new ArrayList<>();

    public void addRow(Row row) {
        rows.add(row);
    }

    /** The first row of the table, or null. */
    public Row getRow(String tableName) {
        return rows.stream().filter(row -> row.getTableName().equalsIgnoreCase(tableName)).findFirst().orElse(null);
    }

    public void updateRow(Row row) {
        if (!updatedRows.contains(row)) {
            updatedRows.add(row);
        }
    }

    public int size(String tableName) {
        return (int) rows.stream().filter(row -> row.getTableName().equalsIgnoreCase(tableName)).count();
    }

    public List<Row> getRows() {
        return rows;
    }

    public List<Row> getUpdatedRows() {
        return updatedRows;
    }

    @Override
    public Object clone() {
        DataObject copy = new DataObject();
        copy.rows = new ArrayList<>(rows);
        copy.updatedRows = new ArrayList<>(updatedRows);
        return copy;
    }
}
