/*
 * Fills in default audit element rows and flags on each template before it is saved. The group
 * number sets a nocheck flag. A non-preset checked template gets the seal main and seal other rows
 * under its sealentry group. A checked template with payrecorddetect set gets tamper result and
 * tamper description rows under its header group. Every template is then marked for extraction
 * unless it is nocheck, and is flagged for sync. The fields prepared ahead of time are the ones
 * these steps read and write, including the entry columns used to detect duplicates.
 */
package kd.fi.fgptas.opplugin.audit.attachtemplate;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.common.enums.AuditElementFieldType;

/**
 * 保存附件模板插件
 */
public class AttachTemplateSavePlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(AttachTemplateSavePlugin.class);
    /**
     * A template whose group has this number gets no default rows and is not extracted.
     */
    private static final String NO_CHECK_GROUP_NO = "nocheck";

    /**
     * Keys missing here would leave the matching properties unloaded in the entities handed to
     * beginOperationTransaction and the validators.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("transplugin");
        e.getFieldKeys().add("issealocr");
        e.getFieldKeys().add("sealocrsys");
        e.getFieldKeys().add("auditelementgroup");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("auditelementgroupid");
        e.getFieldKeys().add("auditelementno");
        e.getFieldKeys().add("ispreset");
        e.getFieldKeys().add("auditelementgroupno");
        e.getFieldKeys().add("fieldtype");
        e.getFieldKeys().add("filetype");
        e.getFieldKeys().add("pageoptions");
        e.getFieldKeys().add("prepage");
        e.getFieldKeys().add("lastpage");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("isneedsync");
        e.getFieldKeys().add("payrecorddetect");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AttachTemplateSyncCvpValidator());
        e.getValidators().add(new AttachTemplateSaveValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            boolean isPreset = dataEntity.getBoolean("ispreset");
            // Any number other than nocheck, including null, counts as a checked group.
            String groupNo = dataEntity.getString("group.number");
            boolean isNoCheckGroup = NO_CHECK_GROUP_NO.equals(groupNo);
            
            // 初始化默认印章字段
            initDefaultSealEntry(dataEntity, isPreset, isNoCheckGroup);
            // 初始化默认篡改检测字段
            initDefaultTamperEntry(dataEntity, isNoCheckGroup);
            // 在模板保存时自动设置是否抽取字段
            dataEntity.set("isextract", !isNoCheckGroup);
            // Every save sets the sync flag again, even when no default row was added.
            dataEntity.set("isneedsync", "1");
        }
    }

    /**
     * 初始化默认印章字段
     * @param dataEntity 数据实体
     * @param isPreset 是否预置
     * @param isNoCheckGroup 是否不检查分组
     */
    private void initDefaultSealEntry(DynamicObject dataEntity, boolean isPreset, boolean isNoCheckGroup) {
        if (!isPreset && !isNoCheckGroup) {
            // 非系统预置模板，且非不检查分组模板。添加印章分录字段
            DynamicObjectCollection auditElementGroupCollection = dataEntity.getDynamicObjectCollection("auditelementgroup");
            // Uses the first audit element group whose base data number is sealentry; if there is
            // none, neither seal row is added.
            Optional<DynamicObject> firstOption = auditElementGroupCollection.stream().filter(entry -> "sealentry".equals(entry.getDynamicObject("fbasedataid").getString("number"))).findFirst();
            DynamicObjectCollection entryEntityCollection = dataEntity.getDynamicObjectCollection("entryentity");
            // A row counts as present only when both its group number is sealentry and its element
            // number is seal, so saving again does not add a second one.
            boolean hasSealField = entryEntityCollection.stream().anyMatch(entry -> "sealentry".equals(entry.getString("auditelementgroupno")) && "seal".equals(entry.getString("auditelementno")));

            if (firstOption.isPresent() && !hasSealField) {
                DynamicObject seal = firstOption.get();
                // The new row takes its group id from the matched group's base data, its names
                // from localized resources and the text field type.
                DynamicObject sealMain = entryEntityCollection.addNew();
                sealMain.set("auditelementno", "seal");
                sealMain.set("auditelementgroupid", seal.getDynamicObject("fbasedataid").getLong("id"));
                sealMain.set("auditelementname", ResManager.loadKDString("印章-主体", "AttachTemplateSavePlugin_2",
                        "fi-fgptas-opplugin", new Object[]{}));
                sealMain.set("auditelementgroupname", ResManager.loadKDString("印章分录", "AttachTemplateSavePlugin_1",
                        "fi-fgptas-opplugin", new Object[]{}));
                sealMain.set("fieldtype", AuditElementFieldType.TEXT.getType());
                sealMain.set("auditelementgroupno", "sealentry");
                log.info("importAuditElementGroup add seal");
            }

            // This check runs after the seal row may have been added, but it matches only the
            // element number other, so the two rows are added independently. Example: a template
            // that already has seal but not other gets only the other row.
            boolean hasOtherField = entryEntityCollection.stream().anyMatch(entry -> "sealentry".equals(entry.getString("auditelementgroupno")) && "other".equals(entry.getString("auditelementno")));
            if (firstOption.isPresent() && !hasOtherField) {
                DynamicObject seal = firstOption.get();
                DynamicObject sealOther = entryEntityCollection.addNew();
                sealOther.set("auditelementno", "other");
                sealOther.set("auditelementgroupid", seal.getDynamicObject("fbasedataid").getLong("id"));
                sealOther.set("auditelementname", ResManager.loadKDString("印章-其它", "AttachTemplateSavePlugin_0",
                        "fi-fgptas-opplugin", new Object[]{}));
                sealOther.set("auditelementgroupname", ResManager.loadKDString("印章分录", "AttachTemplateSavePlugin_1",
                        "fi-fgptas-opplugin", new Object[]{}));
                sealOther.set("fieldtype", AuditElementFieldType.TEXT.getType());
                sealOther.set("auditelementgroupno", "sealentry");
                log.info("importAuditElementGroup add other");
            }

        }
    }

    /**
     * 初始化默认篡改检测字段
     * @param dataEntity 数据实体
     * @param isNoCheckGroup 是否不检查分组
     */
    private void initDefaultTamperEntry(DynamicObject dataEntity, boolean isNoCheckGroup) {
        // Nocheck templates get no tamper rows, even when payrecorddetect is set.
        if (isNoCheckGroup) {
            return;
        }
        boolean payRecordDetect = dataEntity.getBoolean("payrecorddetect");
        if (!payRecordDetect) {
            return;
        }
        DynamicObjectCollection auditElementGroupCollection = dataEntity.getDynamicObjectCollection("auditelementgroup");
        // Tamper rows are attached to the first group whose base data number is header; if there
        // is none, nothing is added.
        Optional<DynamicObject> headerGroup = auditElementGroupCollection.stream().filter(entry -> "header".equals(entry.getDynamicObject("fbasedataid").getString("number"))).findFirst();
        if (!headerGroup.isPresent()) {
            return;
        }
        DynamicObject header = headerGroup.get();
        // Both tamper rows reuse this base data id as their auditelementgroupid.
        long headerGroupId = header.getDynamicObject("fbasedataid").getLong("id");
        DynamicObjectCollection entryEntityCollection = dataEntity.getDynamicObjectCollection("entryentity");
        // A duplicate is matched on group number header together with element number
        // tamper_result, so repeated saves leave one row.
        boolean hasTamperResult = entryEntityCollection.stream().anyMatch(entry -> "header".equals(entry.getString("auditelementgroupno")) && "tamper_result".equals(entry.getString("auditelementno")));

        // 篡改结论
        if (!hasTamperResult) {
            DynamicObject tamperResult = entryEntityCollection.addNew();
            tamperResult.set("auditelementno", "tamper_result");
            // The row gets the text field type and localized names, the same pattern as the seal
            // rows.
            tamperResult.set("auditelementgroupid", headerGroupId);
            tamperResult.set("auditelementname", ResManager.loadKDString("篡改结论", "AttachTemplateSavePlugin_3",
                    "fi-fgptas-opplugin", new Object[]{}));
            tamperResult.set("auditelementgroupname", ResManager.loadKDString("数据头分组", "AttachTemplateSavePlugin_5",
                    "fi-fgptas-opplugin", new Object[]{}));
            tamperResult.set("fieldtype", AuditElementFieldType.TEXT.getType());
            tamperResult.set("auditelementgroupno", "header");

            log.info("initDefaultTamperEntry add tamper_result");
        }

        // This runs after a possible tamper_result insert but matches only tamper_description, so
        // each tamper row is added on its own.
        boolean hasTamperDescription = entryEntityCollection.stream().anyMatch(entry -> "header".equals(entry.getString("auditelementgroupno")) && "tamper_description".equals(entry.getString("auditelementno")));
        if (!hasTamperDescription){// 篡改说明
            DynamicObject tamperDesc = entryEntityCollection.addNew();
            tamperDesc.set("auditelementno", "tamper_description");
            tamperDesc.set("auditelementgroupid", headerGroupId);
            tamperDesc.set("auditelementname", ResManager.loadKDString("篡改说明", "AttachTemplateSavePlugin_4",
                    "fi-fgptas-opplugin", new Object[]{}));
            tamperDesc.set("auditelementgroupname", ResManager.loadKDString("数据头分组", "AttachTemplateSavePlugin_5",
                    "fi-fgptas-opplugin", new Object[]{}));
            tamperDesc.set("fieldtype", AuditElementFieldType.TEXT.getType());
            tamperDesc.set("auditelementgroupno", "header");

            log.info("initDefaultTamperEntry add tamper_description");
        }
    }

}
