/*
 * Jobs 6 and 7: saving and deleting rule repository entries, through the plug-ins bound to
 * fgptas_rulerepo save and delete.
 */
package kd.fi.fgptas.opplugin.audit.rulerepo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.ExtendedDataEntity;
import kd.fi.fgptas.opplugin.audit.OperationTest;

/**
 * Runs the fgptas_rulerepo save and delete operations and checks errors and the template and
 * keyword-library keys that save derives from rule_mapping. Each mapping row names a target type.
 * A template key comes from primary_key and a keyword-library key from field_mapping_v. Save
 * rebuilds multi_template and multi_kwlib from these mappings.
 */
class RuleRepoTest extends OperationTest {

    private static final String ENTITY = "fgptas_rulerepo";
    /**
     * One rule field, id 11, named Amount; a mapping ties to it through rule_field_id.
     */
    private static final String AMOUNT_FIELD = "'multi_rule_field':[{'fbasedataid':{'id':11,'name':'Amount'}}]";

    @Test
    void saveSyncsTemplatesAndKeywordLibraries() throws Exception {
        List<ExtendedDataEntity> records = run(ENTITY, "save", "[{'number':'R1'," + AMOUNT_FIELD + ",'rule_mapping':["
                + "{'type':'fgptas_attachtemplate','primary_key':'5','rule_field_id':11},"
                + "{'type':'idi_keyword_library','field_mapping_v':'7','rule_field_id':11}]}]");

        assertEquals(Collections.emptyList(), records.get(0).getErrors());
        assertEquals(Collections.singletonList("5"), keys(1, "multi_template"));
        assertEquals(Collections.singletonList("7"), keys(1, "multi_kwlib"));
    }

    @Test
    void saveChecksRuleFieldsAndNumber() throws Exception {
        // 1rule maps field 11 but not field 12 (Date) and also breaks the naming rule. rule-1 has
        // no rule fields, so only its number fails. Rule_01's mapping has no type but still counts
        // as a mapping for field 11.
        List<ExtendedDataEntity> records = run(ENTITY, "save", "[{'number':'1rule','multi_rule_field':["
                + "{'fbasedataid':{'id':11,'name':'Amount'}},{'fbasedataid':{'id':12,'name':'Date'}}],"
                + "'rule_mapping':[{'type':'x','rule_field_id':11}]},"
                + "{'number':'rule-1'},{'number':'Rule_01'," + AMOUNT_FIELD + ",'rule_mapping':[{'rule_field_id':11}]}]");

        String numberRule = "编号不符合规范，请采用英文字母、数字和下划线命名。";
        // The field check's error comes before the naming error.
        assertEquals(Arrays.asList("规则字段Date未配置任何字段映射，无法进行检查，请配置或删除。", numberRule), records.get(0).getErrors());
        assertEquals(Collections.singletonList(numberRule), records.get(1).getErrors());
        assertEquals(Collections.emptyList(), records.get(2).getErrors());
    }

    @Test
    void saveKeepsOneRowForEachMappedKey() throws Exception {
        // Stored keys are template 5 and 9 and keyword library 8. The mappings give template keys
        // 5, 6, 6 and a blank one, keyword library 7 through field_mapping_v, and 8 only through
        // primary_key.
        run(ENTITY, "save", "[{'number':'R1','multi_template':[{'fbasedataid':{'id':5}},{'fbasedataid':{'id':9}}],"
                + "'multi_kwlib':[{'fbasedataid':{'id':8}}],'rule_mapping':["
                + "{'type':'fgptas_attachtemplate','primary_key':'5'},{'type':'fgptas_attachtemplate','primary_key':'6'},"
                + "{'type':'fgptas_attachtemplate','primary_key':'6'},{'type':'fgptas_attachtemplate','primary_key':' '},"
                + "{'type':'idi_keyword_library','field_mapping_v':'7'},{'type':'idi_keyword_library','primary_key':'8'}]}]");

        // Template 9 is dropped because no mapping names it, 6 is kept once, and the blank key is
        // skipped.
        assertEquals(Arrays.asList("5", "6"), keys(1, "multi_template"));
        // Library 8 is dropped even though it was stored, since a keyword-library key is read from
        // field_mapping_v, not primary_key.
        assertEquals(Collections.singletonList("7"), keys(1, "multi_kwlib"));
    }

    @Test
    void deleteRefusesReferencedEntries() throws Exception {
        run(ENTITY, "save", "[{'id':1,'number':'R1'},{'id':2,'number':'R2'}]");
        // The test expects entry 2 to be reported as referenced and entry 1 not.
        System.setProperty("idi.referenced", "2");
        try {
            List<ExtendedDataEntity> records = run(ENTITY, "delete", "[{'id':1,'number':'R1'},{'id':2,'number':'R2'}]");

            assertEquals(Collections.emptyList(), records.get(0).getErrors());
            assertEquals(Collections.singletonList("该通用检查项被数据洞察引用，不允许删除。"), records.get(1).getErrors());
            assertNull(stored(ENTITY, 1));
            assertNotNull(stored(ENTITY, 2));
        } finally {
            System.clearProperty("idi.referenced");
        }
    }

    /**
     * fbasedataid_id resolves to the id of the nested fbasedataid record. String.valueOf lets
     * numeric and text ids compare alike.
     */
    private static List<String> keys(long id, String field) {
        return stored(ENTITY, id).getDynamicObjectCollection(field).stream()
                .map(row -> String.valueOf(row.get("fbasedataid_id"))).collect(Collectors.toList());
    }
}
