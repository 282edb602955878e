// Stand-in for the help-desk server's persistence framework: a condition on one column, with the
// comparators the tools use: 0 equal, 2 like ('*' is the wildcard), 8 in (an array of values).
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.util.List;

public class Criteria {

    public static final int EQUAL = 0;
    public static final int LIKE = 2;
    public static final int IN = 8;

    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        if (comparator != EQUAL && comparator != LIKE && comparator != IN) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    /** The condition as SQL with '?' for each value, the values appended to params in order. */
    public String toSQL(List<Object> params) {
        String col = column.toSQL();
        if (comparator == LIKE) {
            String pattern = String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%');
            params.add(caseSensitive ? pattern : pattern.toLowerCase());
            return (caseSensitive ? "CAST(" + col + " AS VARCHAR)" : "LOWER(CAST(" + col + " AS VARCHAR))") + " LIKE ?";
        }
        if (comparator == IN) {
            Object[] values = value instanceof List ? ((List) value).toArray() : toArray(value);
            if (values.length == 0) {
                return "1=0";
            }
            StringBuilder sb = new StringBuilder(caseSensitive ? col : "LOWER(" + col + ")").append(" IN (");
            for (int i = 0; i < values.length; i++) {
                sb.append(i == 0 ? "?" : ",?");
                params.add(fold(values[i]));
            }
            return sb.append(")").toString();
        }
        if (value == null) {
            return col + " IS NULL";
        }
        params.add(fold(value));
        return (caseSensitive || !(value instanceof String) ? col : "LOWER(" + col + ")") + " = ?";
    }

    private Object fold(Object v) {
        return !caseSensitive && v instanceof String ? ((String) v).toLowerCase() : v;
    }

    private static Object[] toArray(Object value) {
        if (value != null && value.getClass().isArray()) {
            Object[] values = new Object[Array.getLength(value)];
            for (int i = 0; i < values.length; i++) {
                values[i] = Array.get(value, i);
            }
            return values;
        }
        return new Object[]{value};
    }
}
