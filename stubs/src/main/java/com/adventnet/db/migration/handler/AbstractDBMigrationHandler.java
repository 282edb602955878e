// Stand-in for the persistence framework: the base of the row handler of a database migration
// (handler1 in conf/db_migration.conf). Each hook lets a table or row through unchanged.
package com.adventnet.db.migration.handler;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDBMigrationHandler {

    public AbstractDBMigrationHandler() throws Exception {
    }

    /** Whether the table is migrated at all. */
    public boolean processTable(String tableName) {
        return true;
    }

    public void preInvokeForCreateTable(String tableName) throws Exception {
    }

    public void postInvokeForCreateTable(String tableName) throws Exception {
    }

    /** Called with the query that fetches the table's rows, before its columns are chosen. */
    public void preInvokeForFetchdata(SelectQuery sQuery) throws Exception {
    }

    /** The columns the query selects, or all the columns of its table when it names none. */
    public List<String> getSelectColumns(SelectQuery sQuery) throws Exception {
        List<String> columns = new ArrayList<String>();
        for (Column column : sQuery.getSelectColumns()) {
            columns.add(column.getColumnName());
        }
        if (columns.isEmpty()) {
            String tableName = sQuery.getTableList().get(0).getTableName();
            for (DataDictionary dd : SchemaBrowserUtil.getDataDictionaries()) {
                TableDefinition td = dd.getTableDefinitionByName(tableName);
                if (td != null) {
                    return td.getColumnNames();
                }
            }
            throw new IllegalArgumentException("No table " + tableName + " in the data dictionary");
        }
        return columns;
    }

    /** The row to insert in the destination, or null to leave it out. */
    public Row preInvokeForInsert(Row row) throws Exception {
        return row;
    }
}
