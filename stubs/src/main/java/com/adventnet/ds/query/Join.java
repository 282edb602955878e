// Stand-in for the help-desk server's persistence framework: a join between two tables on
// pairs of columns; type 2 is an inner join, 1 a left outer join.
package com.adventnet.ds.query;

public class Join {

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTable;
    private final String referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        if (joinType != LEFT_JOIN && joinType != INNER_JOIN) {
            throw new IllegalArgumentException("Unsupported join type " + joinType);
        }
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTable;
    }

    public String getReferencedTableName() {
        return referencedTable;
    }

    public String toSQL() {
        StringBuilder sb = new StringBuilder(joinType == INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ");
        sb.append(referencedTable).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            sb.append(i == 0 ? "" : " AND ").append(baseTable).append('.').append(baseColumns[i])
                    .append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
        }
        return sb.toString();
    }
}
