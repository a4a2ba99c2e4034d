/*
 * Stand-in for the data-insight app's reference query service: an id counts as referenced when the
 * system property idi.referenced, a comma-separated list of ids, names it.
 */
package kd.data.idi.service;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IDIRefrenceQueryService {

    public Map<Long, Boolean> queryFgptasTemplate(Collection<Long> ids) {
        return referenced(ids);
    }

    public Map<Long, Boolean> queryFgptasRuleRepo(Collection<Long> ids) {
        return referenced(ids);
    }

    private static Map<Long, Boolean> referenced(Collection<Long> ids) {
        List<String> listed = Arrays.asList(System.getProperty("idi.referenced", "").trim().split("\\s*,\\s*"));
        Map<Long, Boolean> result = new HashMap<>();
        for (Long id : ids) {
            result.put(id, listed.contains(String.valueOf(id)));
        }
        return result;
    }
}
