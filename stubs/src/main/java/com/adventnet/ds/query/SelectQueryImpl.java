// Stand-in for the help-desk server's persistence framework: a select over a table and its joins.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public List<Column> getSelectColumns() {
        return columns;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(table);
        for (Join join : joins) {
            tables.add(Table.getTable(join.getReferencedTableName()));
        }
        return tables;
    }
}
