package org.litepal.crud;

import java.util.List;

/**
 * Stand-in for LitePal's query builder: the rows that match a where clause, read through
 * DataSupport's SQLite store.
 */
public class ClusterQuery {
    final String where;
    final String[] args;

    ClusterQuery(String where, String[] args) {
        this.where = where;
        this.args = args;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, where, args, null);
    }

    public <T> T findFirst(Class<T> modelClass) {
        List<T> rows = DataSupport.query(modelClass, where, args, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }
}
