// Stand-in for the help-desk server's persistence framework: a foreign key of a table definition.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class ForeignKeyDefinition {

    private final String slaveTableName;
    private final String masterTableName;
    private final List<String> slaveColumns;
    private final List<String> masterColumns;

    public ForeignKeyDefinition(String slaveTableName, String masterTableName, List<String> slaveColumns, List<String> masterColumns) {
        this.slaveTableName = slaveTableName;
        this.masterTableName = masterTableName;
        this.slaveColumns = slaveColumns;
        this.masterColumns = masterColumns;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public List<String> getSlaveColumns() {
        return slaveColumns;
    }

    public List<String> getMasterColumns() {
        return masterColumns;
    }
}
