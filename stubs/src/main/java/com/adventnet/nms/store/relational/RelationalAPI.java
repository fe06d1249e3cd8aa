// Stand-in for the monitoring server's relational API: one shared connection to the H2 database under the server home, and a pool over it.
package com.adventnet.nms.store.relational;

import com.adventnet.nms.util.PureUtils;

import org.h2.jdbcx.JdbcConnectionPool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RelationalAPI {

    private static final String URL = "jdbc:h2:" + PureUtils.rootDir + "db/agentdb;AUTO_SERVER=TRUE;IGNORECASE=TRUE;"
            + "INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

    private Connection connection;
    private JdbcConnectionPool pool;

    /** The pool's connections go back to it when their caller closes them. */
    public synchronized JdbcConnectionPool getConnectionPool() {
        if (pool == null) {
            pool = JdbcConnectionPool.create(URL, "sa", "");
        }
        return pool;
    }

    /** Opens the database on first use; the schema is run on every opening. */
    public synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(URL, "sa", "");
        }
        return connection;
    }

    /** Every row of the query, one array of column values a row. */
    public List<Object[]> executeQuery(String sql, Object... params) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement stmt = prepare(sql, null, params); ResultSet rs = stmt.executeQuery()) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public int executeUpdate(String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = prepare(sql, null, params)) {
            return stmt.executeUpdate();
        }
    }

    /** Runs an INSERT and returns the value that the database generated for keyColumn. */
    public Object executeInsert(String sql, String keyColumn, Object... params) throws SQLException {
        try (PreparedStatement stmt = prepare(sql, keyColumn, params)) {
            stmt.executeUpdate();
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                return keys.next() ? keys.getObject(1) : null;
            }
        }
    }

    private PreparedStatement prepare(String sql, String keyColumn, Object[] params) throws SQLException {
        PreparedStatement stmt = keyColumn == null ? getConnection().prepareStatement(sql)
                : getConnection().prepareStatement(sql, new String[] {keyColumn});
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }
}
