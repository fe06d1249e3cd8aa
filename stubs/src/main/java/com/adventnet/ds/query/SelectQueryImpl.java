// Stand-in for the monitoring server's query API: a SELECT of every column of one table, with at most one criterion.
package com.adventnet.ds.query;

public class SelectQueryImpl {

    private final Table table;
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    /** The stand-in reads every column of the table. */
    public void addSelectColumn(Column column) {
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Table getTable() {
        return table;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
