package org.litepal.crud;

import java.util.List;

/**
 * Stand-in for LitePal's ClusterQuery (org.litepal, which no registry serves): the where/order
 * chain that DataSupport.where starts.
 */
public class ClusterQuery {

    String[] conditions;
    String orderBy;

    public ClusterQuery order(String column) {
        orderBy = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, conditions, orderBy);
    }
}
