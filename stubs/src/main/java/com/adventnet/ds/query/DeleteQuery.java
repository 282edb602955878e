// Stand-in for the help-desk server's persistence framework: a delete of a table's rows, which
// may be chosen through joins with other tables.
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    String getTableName();

    List<Join> getJoins();

    Criteria getCriteria();
}
