/*
 * Stand-in for the host platform's query filter: a property path, a compare ("=" or "!=") and a
 * value, and the filters joined to it with and. Values are compared as text.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String compare;
    private final Object value;
    private final List<QFilter> and = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        if (!"=".equals(compare) && !"!=".equals(compare)) {
            throw new IllegalArgumentException("unsupported compare type: " + compare);
        }
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        and.add(filter);
        return this;
    }

    /** Whether a record meets this filter and every filter joined to it. */
    public boolean matches(DynamicObject record) {
        boolean equal = String.valueOf(record.get(property)).equals(String.valueOf(value));
        return equal == "=".equals(compare) && and.stream().allMatch(filter -> filter.matches(record));
    }
}
