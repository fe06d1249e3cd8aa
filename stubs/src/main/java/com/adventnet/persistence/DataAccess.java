// Stand-in for the monitoring server's persistence layer: reads, adds and updates rows in the H2 database.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataAccess {

    public static DataObject constructDataObject() {
        return new DataObject();
    }

    public static DataObject get(SelectQueryImpl query) throws SQLException {
        String tableName = query.getTable().getTableName();
        Criteria criteria = query.getCriteria();
        String sql = "SELECT * FROM " + tableName + (criteria == null ? "" : " WHERE " + criteria.getColumn().getColumnName() + " = ?");
        DataObject dobj = new DataObject();
        try (PreparedStatement stmt = NmsUtil.relapi.getConnection().prepareStatement(sql)) {
            if (criteria != null) {
                stmt.setObject(1, criteria.getValue());
            }
            try (ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Row row = new Row(tableName);
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.set(meta.getColumnName(i), rs.getObject(i));
                    }
                    dobj.addRow(row);
                }
            }
        }
        return dobj;
    }

    /** Inserts the rows in order; an empty holder is left to the database and filled with the generated key. */
    public static void add(DataObject dobj) throws SQLException {
        for (Row row : dobj.getRows()) {
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            UniqueValueHolder generated = null;
            String generatedColumn = null;
            for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
                Object value = entry.getValue();
                if (value instanceof UniqueValueHolder) {
                    UniqueValueHolder holder = (UniqueValueHolder) value;
                    if (holder.getValue() == null) {
                        generated = holder;
                        generatedColumn = entry.getKey();
                        continue;
                    }
                    value = holder.getValue();
                }
                columns.add(entry.getKey());
                values.add(value);
            }
            String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", columns) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
            if (generated == null) {
                NmsUtil.relapi.executeUpdate(sql, values.toArray());
            } else {
                generated.setValue(NmsUtil.relapi.executeInsert(sql, generatedColumn, values.toArray()));
            }
        }
    }

    /** Updates the rows given to updateRow, by the table's primary key. */
    public static void update(DataObject dobj) throws SQLException {
        for (Row row : dobj.getUpdatedRows()) {
            String primaryKey;
            try (ResultSet rs = NmsUtil.relapi.getConnection().getMetaData().getPrimaryKeys(null, null, row.getTableName().toUpperCase())) {
                primaryKey = rs.next() ? rs.getString("COLUMN_NAME") : null;
            }
            List<String> assignments = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
                if (!entry.getKey().equals(primaryKey)) {
                    assignments.add(entry.getKey() + " = ?");
                    values.add(entry.getValue());
                }
            }
            values.add(row.getValues().get(primaryKey));
            NmsUtil.relapi.executeUpdate("UPDATE " + row.getTableName() + " SET " + String.join(", ", assignments)
                    + " WHERE " + primaryKey + " = ?", values.toArray());
        }
    }
}
