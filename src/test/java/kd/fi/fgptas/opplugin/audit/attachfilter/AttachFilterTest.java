/*
 * Jobs 1 and 2: saving and enabling attachment filters, through the plug-ins bound to
 * fgptas_attachfilter save and enable.
 */
package kd.fi.fgptas.opplugin.audit.attachfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.ExtendedDataEntity;
import kd.fi.fgptas.opplugin.audit.OperationTest;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachFilterExtService;

/**
 * Runs the fgptas_attachfilter save and enable operations on batches of JSON records and checks
 * each record's errors, warnings and what ends up stored. A batch is read in order, so each
 * record's outcome is read back by its list position. The store starts empty for every test, so a
 * record saved without an id is looked up as id 1. The enable checks compare a batch both with
 * records already stored and with earlier records in the same batch.
 */
class AttachFilterTest extends OperationTest {

    private static final String ENTITY = "fgptas_attachfilter";
    /**
     * Expected for filtertype 2 when the rule text is empty, when filterRow has no rows, and also
     * when a valid rule has no source bill type (R3 below).
     */
    private static final String EMPTY_CONDITION = "过滤条件配置选择“配置规则”时，通用过滤条件不能为空。";
    /**
     * The bill type's name, not its number, is what the warning and error texts quote.
     */
    private static final String BILL_X = "'srcbilltype':{'id':1,'number':'X','name':'Bill X'}";
    private static final String BILL_Y = "'srcbilltype':{'id':2,'number':'Y','name':'Bill Y'}";

    /**
     * Exists and implements the interface, so its class name passes all three extension-service
     * checks (record E4).
     */
    public static class SampleFilterService implements IAttachFilterExtService {
    }

    @Test
    void saveStoresAFilterWithARule() throws Exception {
        // The text \\' in the source becomes \' in the string, and the quote replacement turns it
        // into \", so the nested rule stays one escaped JSON string value in filterjson_tag.
        List<ExtendedDataEntity> records = run(ENTITY, "save", "[{'number':'F1','filtertype':'2','enable':'1'," + BILL_X
                + ",'filterjson_tag':'{\\'filterRow\\':[{\\'fieldName\\':\\'billno\\',\\'compareType\\':\\'=\\',\\'value\\':\\'A\\'}]}'}]");

        assertEquals(Collections.emptyList(), records.get(0).getErrors());
        assertEquals("1", stored(ENTITY, 1).getString("enable"));
        assertEquals("F1", stored(ENTITY, 1).getString("number"));
    }

    @Test
    void saveChecksTheExtensionService() throws Exception {
        // E1 has only a space as its service name, which counts as empty; E2 names no class; E3
        // names a class that does not implement IAttachFilterExtService; E4 passes.
        List<ExtendedDataEntity> records = run(ENTITY, "save", "[{'number':'E1','filtertype':'1','extsvcname':' '},"
                + "{'number':'E2','filtertype':'1','extsvcname':'no.such.FilterService'},"
                + "{'number':'E3','filtertype':'1','extsvcname':'java.lang.String'},"
                + "{'number':'E4','filtertype':'1','extsvcname':'" + SampleFilterService.class.getName() + "'}]");

        assertEquals(Collections.singletonList("过滤条件配置选择“使用扩展服务”时，扩展服务名称不能为空。"), records.get(0).getErrors());
        assertEquals(Collections.singletonList("扩展服务类“no.such.FilterService”不存在，请检查类名是否正确。"), records.get(1).getErrors());
        assertEquals(Collections.singletonList("扩展服务“java.lang.String”未实现 IAttachFilterExtService 接口，请检查类名。"), records.get(2).getErrors());
        assertEquals(Collections.emptyList(), records.get(3).getErrors());
    }

    @Test
    void saveChecksTheFilterRule() throws Exception {
        // R1 has empty rule text, R2 an empty filterRow, R3 a valid rule but no bill type, R4 text
        // that cannot be parsed, and R5 a valid "!=" rule with a bill type.
        List<ExtendedDataEntity> records = run(ENTITY, "save", "[{'number':'R1','filtertype':'2','filterjson_tag':''," + BILL_X + "},"
                + "{'number':'R2','filtertype':'2','filterjson_tag':'{\\'filterRow\\':[]}'," + BILL_X + "},"
                + "{'number':'R3','filtertype':'2','filterjson_tag':'{\\'filterRow\\':[{\\'fieldName\\':\\'billno\\',\\'compareType\\':\\'=\\',\\'value\\':\\'A\\'}]}'},"
                + "{'number':'R4','filtertype':'2','filterjson_tag':'{oops'," + BILL_X + "},"
                + "{'number':'R5','filtertype':'2','filterjson_tag':'{\\'filterRow\\':[{\\'fieldName\\':\\'billno\\',\\'compareType\\':\\'!=\\',\\'value\\':\\'A\\'}]}'," + BILL_X + "}]");

        for (int i = 0; i < 3; i++) {
            assertEquals(Collections.singletonList(EMPTY_CONDITION), records.get(i).getErrors());
        }
        assertEquals(1, records.get(3).getErrors().size());
        // The parser's message follows the fixed prefix, so only the start is compared; the second
        // argument prints the full message when the check fails.
        assertTrue(records.get(3).getErrors().get(0).startsWith("表达式有语法错误：Unexpected character"), records.get(3).getErrors().get(0));
        assertEquals(Collections.emptyList(), records.get(4).getErrors());
    }

    @Test
    void saveWarnsOnAndDisablesASecondEnabledFilterOfOneBillType() throws Exception {
        // Stores an enabled filter OLD for Bill X before the batch under test.
        run(ENTITY, "save", "[{'id':1,'number':'OLD','enable':'1'," + BILL_X + "}]");

        List<ExtendedDataEntity> records = run(ENTITY, "save", "[{'id':2,'number':'NEW','enable':'1'," + BILL_X + "},"
                + "{'id':3,'number':'OFF','enable':'0'," + BILL_X + "},"
                + "{'id':4,'number':'NOBILL','enable':'1'}]");

        // A warning, not an error: NEW is still saved but stored disabled (checked next), while
        // OLD keeps its enabled state.
        assertEquals(Collections.singletonList("源单类型“Bill X”已存在一条可用状态的规则：编码“OLD”。当前规则保存为禁用状态，如需使用应先禁用“OLD”后，再启用本条规则。"),
                records.get(0).getWarnings());
        assertEquals(Collections.emptyList(), records.get(0).getErrors());
        assertEquals("0", stored(ENTITY, 2).getString("enable"));
        assertEquals("1", stored(ENTITY, 1).getString("enable"));
        assertEquals(Collections.emptyList(), records.get(1).getWarnings());
        // A disabled record of the same bill type draws no warning.
        assertEquals("0", stored(ENTITY, 3).getString("enable"));
        assertEquals(Collections.singletonList("源单不能为空。"), records.get(2).getErrors());
        // The missing bill type stops only NOBILL from being stored; the other records of the
        // batch are saved.
        assertEquals(null, stored(ENTITY, 4));
    }

    @Test
    void enableEnablesAFilter() throws Exception {
        run(ENTITY, "save", "[{'id':1,'number':'F1','enable':'0'," + BILL_X + "}]");

        List<ExtendedDataEntity> records = run(ENTITY, "enable", "[{'id':1,'number':'F1'," + BILL_X + "}]");

        assertEquals(Collections.emptyList(), records.get(0).getErrors());
        assertEquals("1", stored(ENTITY, 1).getString("enable"));
    }

    @Test
    void enableAllowsOneEnabledFilterPerBillType() throws Exception {
        // OLD is enabled for Bill X; A (Bill X), B and C (Bill Y) and D (Bill Z) are stored
        // disabled.
        run(ENTITY, "save", "[{'id':1,'number':'OLD','enable':'1'," + BILL_X + "},"
                + "{'id':2,'number':'A','enable':'0'," + BILL_X + "},"
                + "{'id':3,'number':'B','enable':'0'," + BILL_Y + "},"
                + "{'id':4,'number':'C','enable':'0'," + BILL_Y + "},"
                + "{'id':5,'number':'D','enable':'0','srcbilltype':{'id':3,'number':'Z','name':'Bill Z'}}]");

        List<ExtendedDataEntity> records = run(ENTITY, "enable", "[{'id':2,'number':'A'," + BILL_X + "},"
                + "{'id':3,'number':'B'," + BILL_Y + "},{'id':4,'number':'C'," + BILL_Y + "},"
                + "{'id':5,'number':'D','srcbilltype':{'id':3,'number':'Z','name':'Bill Z'}}]");

        assertEquals(Collections.singletonList("每种单据类型仅支持一条可用的过滤条件，请先禁用编码为“OLD”的记录后再启用。"), records.get(0).getErrors());
        assertEquals(Collections.emptyList(), records.get(1).getErrors());
        // B comes before C in the batch, so B is enabled and C is refused. The earlier record of a
        // bill type wins, whatever the store holds.
        assertEquals(Collections.singletonList("每种单据类型仅支持一条可用的过滤条件，本次操作中已包含源单类型为“Bill Y”的启用记录，不能同时启用多条。"), records.get(2).getErrors());
        assertEquals(Collections.emptyList(), records.get(3).getErrors());
        // A refused record keeps its stored disabled state.
        assertEquals("0", stored(ENTITY, 2).getString("enable"));
        assertEquals("1", stored(ENTITY, 3).getString("enable"));
        assertEquals("0", stored(ENTITY, 4).getString("enable"));
        assertEquals("1", stored(ENTITY, 5).getString("enable"));
    }
}
