/*
 * Jobs 3, 4 and 5: saving, enabling and disabling, and deleting attachment templates, through the
 * plug-ins bound to fgptas_attachtemplate save, enable, disable and delete.
 */
package kd.fi.fgptas.opplugin.audit.attachtemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.host.OperationRunner;
import kd.fi.fgptas.common.enums.SealPageOption;
import kd.fi.fgptas.opplugin.audit.OperationTest;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;

class AttachTemplateTest extends OperationTest {

    private static final String ENTITY = "fgptas_attachtemplate";
    /**
     * Two audit element groups: header with id 11 and sealentry with id 12.
     */
    private static final String GROUPS = "'auditelementgroup':[{'fbasedataid':{'id':11,'number':'header','name':'Header'}},"
            + "{'fbasedataid':{'id':12,'number':'sealentry','name':'Seal'}}]";
    /**
     * An element row in the header group; SEAL_ROW below sits in the seal group.
     */
    private static final String AMOUNT = "{'auditelementno':'amount','auditelementname':'Amount','auditelementgroupid':11,'auditelementgroupno':'header'}";
    private static final String SEAL_ROW = "{'auditelementno':'seal','auditelementname':'Seal','auditelementgroupid':12,'auditelementgroupno':'sealentry'}";
    private static final String NUMBER_RULE = "编号不符合规范，请采用英文字母、数字和下划线命名。";
    private static final String FIRST_PAGES = "请填写印章识别前N页。";
    private static final String LAST_PAGES = "请填写印章识别后N页。";
    private static final String PAGE_SCOPE = "PDF文件提取页码范围输入无效，请按提示输入，不要输入0、负数、特殊字符、重复页码等。";

    /**
     * Implements IAuditElementParser, so naming it in transplugin passes the parser check (record
     * T_5).
     */
    public static class SampleParser implements IAuditElementParser {
    }

    @Test
    void saveAddsDefaultRowsAndMarksForSync() throws Exception {
        List<ExtendedDataEntity> records = run(ENTITY, "save", "[{'number':'T1','group':{'number':'g1'},'payrecorddetect':true,"
                + GROUPS + ",'entryentity':[" + AMOUNT + "]}]");

        assertEquals(Collections.emptyList(), records.get(0).getErrors());
        // The four default rows follow the row that was given, in this order.
        assertEquals(Arrays.asList("amount", "seal", "other", "tamper_result", "tamper_description"), elementNumbers(1));
        assertEquals(true, stored(ENTITY, 1).get("isextract"));
        assertEquals("1", stored(ENTITY, 1).getString("isneedsync"));
    }

    @Test
    void saveAddsDefaultRowsOnceAndOnlyToCheckedTemplates() throws Exception {
        // T1 is a plain checked template. T2's group nocheck gets no rows and isextract false.
        // Preset T3 gets only the tamper rows. T4 has no payrecorddetect and only the header
        // group, so it gets no rows but isextract is still true.
        run(ENTITY, "save", "[{'id':1,'number':'T1','group':{'number':'g1'},'payrecorddetect':true," + GROUPS + "},"
                + "{'id':2,'number':'T2','group':{'number':'nocheck'},'payrecorddetect':true," + GROUPS + "},"
                + "{'id':3,'number':'T3','ispreset':true,'group':{'number':'g1'},'payrecorddetect':true," + GROUPS + "},"
                + "{'id':4,'number':'T4','group':{'number':'g1'},'auditelementgroup':[{'fbasedataid':{'id':11,'number':'header','name':'Header'}}]}]");
        // Saves T1's stored record a second time, without going through JSON, to show that the
        // default rows are not added again.
        OperationRunner.run(ENTITY, "save", new ArrayList<>(Collections.singletonList(stored(ENTITY, 1))));

        assertEquals(Arrays.asList("seal", "other", "tamper_result", "tamper_description"), elementNumbers(1));
        assertEquals(Collections.emptyList(), elementNumbers(2));
        assertEquals(false, stored(ENTITY, 2).get("isextract"));
        assertEquals(Arrays.asList("tamper_result", "tamper_description"), elementNumbers(3));
        assertEquals(Collections.emptyList(), elementNumbers(4));
        assertEquals(true, stored(ENTITY, 4).get("isextract"));
    }

    @Test
    void saveChecksNumberAndParserPlugIn() throws Exception {
        // "1abc" starts with a digit and "a-b" holds a hyphen, so both break the naming rule. An
        // underscore, as in T_5, is allowed. T3 names a class that does not exist and T4 one that
        // does not implement the parser interface.
        List<ExtendedDataEntity> records = run(ENTITY, "save", "[{'number':'1abc'},{'number':'a-b'},"
                + "{'number':'T3','transplugin':'no.such.Parser'},{'number':'T4','transplugin':'java.lang.Object'},"
                + "{'number':'T_5','transplugin':'" + SampleParser.class.getName() + "'}]");

        assertEquals(Collections.singletonList(NUMBER_RULE), records.get(0).getErrors());
        assertEquals(Collections.singletonList(NUMBER_RULE), records.get(1).getErrors());
        assertEquals(Collections.singletonList("实例化插件失败。"), records.get(2).getErrors());
        assertEquals(Collections.singletonList("插件不是IAuditElementParser的实现类。"), records.get(3).getErrors());
        assertEquals(Collections.emptyList(), records.get(4).getErrors());
    }

    @Test
    void saveChecksSealRecognition() throws Exception {
        // Ends just inside the pageoptions value, so each record appends its page code and the
        // closing quote.
        String seal = "'issealocr':true,'sealocrsys':{'id':1},'entryentity':[" + AMOUNT + "],'pageoptions':'";
        // S1 lacks the OCR vendor and S2 the page option. S3 (first pages) gives only lastpage, S4
        // (last pages) only prepage, and S5 (both) neither. S6 has only a seal-group row, and S7
        // is complete.
        List<ExtendedDataEntity> records = run(ENTITY, "save", "[{'number':'S1','issealocr':true,'pageoptions':'"
                + SealPageOption.FIRST.getCode() + "','prepage':1,'entryentity':[" + AMOUNT + "]},"
                + "{'number':'S2','issealocr':true,'sealocrsys':{'id':1},'entryentity':[" + AMOUNT + "]},"
                + "{'number':'S3'," + seal + SealPageOption.FIRST.getCode() + "','lastpage':1},"
                + "{'number':'S4'," + seal + SealPageOption.LAST.getCode() + "','prepage':1},"
                + "{'number':'S5'," + seal + SealPageOption.FIRST_AND_LAST.getCode() + "'},"
                + "{'number':'S6','issealocr':true,'sealocrsys':{'id':1},'pageoptions':'" + SealPageOption.LAST.getCode()
                + "','lastpage':1,'entryentity':[" + SEAL_ROW + "]},"
                + "{'number':'S7'," + seal + SealPageOption.FIRST_AND_LAST.getCode() + "','prepage':1,'lastpage':2}]");

        assertEquals(Collections.singletonList("请填写印章识别OCR厂商。"), records.get(0).getErrors());
        assertEquals(Collections.singletonList("请选择印章识别页码。"), records.get(1).getErrors());
        assertEquals(Collections.singletonList(FIRST_PAGES), records.get(2).getErrors());
        assertEquals(Collections.singletonList(LAST_PAGES), records.get(3).getErrors());
        // With both counts missing, the first-pages error comes before the last-pages error.
        assertEquals(Arrays.asList(FIRST_PAGES, LAST_PAGES), records.get(4).getErrors());
        assertEquals(1, records.get(5).getErrors().size());
        assertEquals(true, records.get(5).getErrors().get(0).startsWith("当前审核要素分录中仅包含印章类要素。"));
        assertEquals(Collections.emptyList(), records.get(6).getErrors());
    }

    @Test
    void saveChecksPdfPageScope() throws Exception {
        // P1 holds page 0, P2 repeats page 2, P3 overlaps on pages 4 and 5, P4 runs backwards, and
        // P5 ends with a comma. P6 shows that a space after a comma is accepted.
        List<ExtendedDataEntity> records = run(ENTITY, "save", "[{'number':'P1','pdfpagescope':'0'},"
                + "{'number':'P2','pdfpagescope':'2,2'},{'number':'P3','pdfpagescope':'1-5,4-8'},"
                + "{'number':'P4','pdfpagescope':'3-1'},{'number':'P5','pdfpagescope':'1,2,'},"
                + "{'number':'P6','pdfpagescope':'1-3, 5'}]");

        for (int i = 0; i < 5; i++) {
            assertEquals(Collections.singletonList(PAGE_SCOPE), records.get(i).getErrors());
        }
        assertEquals(Collections.emptyList(), records.get(5).getErrors());
    }

    @Test
    void saveChecksAuditElementsWithinEachGroup() throws Exception {
        // A1's element number starts with a digit. A2 repeats a number and A3 repeats a name in
        // group 11. A4 repeats both but in group 12, so numbers and names only need to be unique
        // within one group.
        List<ExtendedDataEntity> records = run(ENTITY, "save", "[{'number':'A1'," + GROUPS
                + ",'entryentity':[{'auditelementno':'9x','auditelementname':'X','auditelementgroupid':11}]},"
                + "{'number':'A2'," + GROUPS + ",'entryentity':[" + AMOUNT + ","
                + "{'auditelementno':'amount','auditelementname':'Other','auditelementgroupid':11}]},"
                + "{'number':'A3'," + GROUPS + ",'entryentity':[" + AMOUNT + ","
                + "{'auditelementno':'total','auditelementname':'Amount','auditelementgroupid':11}]},"
                + "{'number':'A4'," + GROUPS + ",'entryentity':[" + AMOUNT + ","
                + "{'auditelementno':'amount','auditelementname':'Amount','auditelementgroupid':12}]}]");

        assertEquals(Collections.singletonList("分组“Header”的审核要素编号“9x”不符合规范，请采用英文字母、数字和下划线命名。"), records.get(0).getErrors());
        assertEquals(Collections.singletonList("分组“Header”的审核要素编号“amount”重复。"), records.get(1).getErrors());
        assertEquals(Collections.singletonList("分组“Header”的审核要素名称“Amount”重复。"), records.get(2).getErrors());
        assertEquals(Collections.emptyList(), records.get(3).getErrors());
    }

    @Test
    void enableAndDisableMarkForSync() throws Exception {
        // Template 1 was never saved, yet enable leaves it stored; an isneedsync of "0" in the
        // input is stored as "1".
        run(ENTITY, "enable", "[{'id':1,'number':'T1','isneedsync':'0'}]");
        assertEquals("1", stored(ENTITY, 1).getString("enable"));
        assertEquals("1", stored(ENTITY, 1).getString("isneedsync"));

        run(ENTITY, "disable", "[{'id':1,'number':'T1','isneedsync':'0'}]");
        assertEquals("0", stored(ENTITY, 1).getString("enable"));
        assertEquals("1", stored(ENTITY, 1).getString("isneedsync"));
    }

    @Test
    void deleteRefusesReferencedTemplatesAndMarksAllForSync() throws Exception {
        String url = "jdbc:h2:mem:fi_delete_test;DB_CLOSE_DELAY=-1";
        System.setProperty("db.fi.url", url);
        System.setProperty("idi.referenced", "2");
        try (Connection connection = DriverManager.getConnection(url)) {
            DB.execute(DBRoute.of("fi"), "delete from t_fgptas_attachtemplate");
            try (PreparedStatement insert = connection.prepareStatement("insert into t_fgptas_attachtemplate (fid, fisneedsync) values (?, ?)")) {
                for (long id = 1; id <= 3; id++) {
                    insert.setLong(1, id);
                    insert.setString(2, "0");
                    insert.executeUpdate();
                }
            }
            // The three templates must be stored records before delete can act on them.
            run(ENTITY, "save", "[{'id':1,'number':'T1'},{'id':2,'number':'T2'},{'id':3,'number':'T3'}]");

            List<ExtendedDataEntity> records = run(ENTITY, "delete", "[{'id':1,'number':'T1'},{'id':2,'number':'T2'}]");

            assertEquals(Collections.emptyList(), records.get(0).getErrors());
            assertEquals(Collections.singletonList("该模板被智能数据洞察引用，不能删除。"), records.get(1).getErrors());
            assertNull(stored(ENTITY, 1));
            assertNotNull(stored(ENTITY, 2));
            List<String> flags = new ArrayList<>();
            try (ResultSet rows = connection.createStatement().executeQuery("select fisneedsync from t_fgptas_attachtemplate")) {
                while (rows.next()) {
                    flags.add(rows.getString(1));
                }
            }
            // After the save and the delete, every row reads "1", including refused template 2 and
            // template 3, which was not in the delete batch.
            assertEquals(Arrays.asList("1", "1", "1"), flags);
        } finally {
            System.clearProperty("db.fi.url");
            System.clearProperty("idi.referenced");
        }
    }

    @Test
    void everyOperationIsRefusedWhileASyncRuns() throws Exception {
        // Any operation run while this cache value is "running" is expected to refuse every
        // record.
        System.setProperty("appcache.fgptas.fgptasSyncBdToCVP", "running");
        try {
            for (String operation : Arrays.asList("save", "enable", "disable", "delete")) {
                List<ExtendedDataEntity> records = run(ENTITY, operation, "[{'id':1,'number':'T1'},{'id':2,'number':'T2'}]");
                for (ExtendedDataEntity record : records) {
                    assertEquals(Collections.singletonList("附件模板正在同步至视觉识别服务，请稍后重试。"), record.getErrors(), operation);
                }
            }
            // A refused save writes nothing to the store.
            assertNull(stored(ENTITY, 1));
        } finally {
            System.clearProperty("appcache.fgptas.fgptasSyncBdToCVP");
        }
    }

    private static List<String> elementNumbers(long id) {
        return stored(ENTITY, id).getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getString("auditelementno")).collect(Collectors.toList());
    }
}
