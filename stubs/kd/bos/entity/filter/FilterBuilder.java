/*
 * Stand-in for the host platform's filter builder: joins the rows of a condition into one QFilter,
 * which stays null when there is no row.
 */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreEmpty) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreError) {
        for (FilterCondition.FilterRow row : condition.filterRow) {
            QFilter filter = new QFilter(row.fieldName, row.compareType, row.value);
            qFilter = qFilter == null ? filter : qFilter.and(filter);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
