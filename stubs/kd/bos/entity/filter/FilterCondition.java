/*
 * Stand-in for the host platform's filter condition, as read from JSON: rows of a field name, a
 * compare type ("=" or "!=") and a value, e.g. {"filterRow":[{"fieldName":"billno",
 * "compareType":"=","value":"A1"}]}.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    public List<FilterRow> filterRow = new ArrayList<>();

    public static class FilterRow {
        public String fieldName;
        public String compareType;
        public Object value;
    }
}
