// Stand-in for the help-desk server's persistence framework: a select over a table and its joins.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    List<Column> getSelectColumns();

    List<Join> getJoins();

    /** The base table first, then each joined table. */
    List<Table> getTableList();
}
