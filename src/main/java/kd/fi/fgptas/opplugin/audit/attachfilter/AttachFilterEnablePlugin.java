/*
 * Blocks enabling attachment filter records when that would leave more than one enabled record for
 * the same source bill type. onPreparePropertys makes the operation load the number, source bill
 * type and enable fields. onAddValidators registers the nested validator. For each selected
 * record, the validator checks first against enabled records already stored, then against earlier
 * records in the same batch.
 */
package kd.fi.fgptas.opplugin.audit.attachfilter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件过滤条件启用操作插件
 * 校验：同一单据类型是否已存在其他可用的记录
 */
public class AttachFilterEnablePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields the validator reads to the properties loaded for this operation.
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("srcbilltype");
        e.getFieldKeys().add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new EnableValidator());
    }

    private static class EnableValidator extends AbstractValidator {

        private static final String RESOURCE = "fi-fgptas-opplugin";
        private static final String FIELD_SRC_BILL_TYPE = "srcbilltype";
        private static final String FIELD_ENABLE = "enable";
        private static final String STATUS_ENABLE = "1";

        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // key: 批次内单据类型编码, value: 首条对应的数据实体，用于批次内重复校验
            Map<String, ExtendedDataEntity> batchEntityNumberMap = new HashMap<>();

            for (ExtendedDataEntity extEntity : dataEntities) {
                DynamicObject dataEntity = extEntity.getDataEntity();

                DynamicObject srcBillType = dataEntity.getDynamicObject(FIELD_SRC_BILL_TYPE);
                if (srcBillType == null) {
                    // A record with no source bill type, or with a blank type number, is skipped
                    // without an error rather than rejected.
                    continue;
                }
                String entityNumber = srcBillType.getString("number");
                if (StringUtils.isBlank(entityNumber)) {
                    continue;
                }

                // 跳过自身，按单据类型查询已存在的可用记录
                Object currentId = dataEntity.getPkValue();
                QFilter statusFilter = new QFilter(FIELD_ENABLE, "=", STATUS_ENABLE);
                QFilter entityFilter = new QFilter("srcbilltype.number", "=", entityNumber);
                // Excluding the record's own id keeps an already-enabled record from matching
                // itself when it is enabled again.
                QFilter notSelfFilter = new QFilter("id", "!=", currentId);

                DynamicObject existing = QueryServiceHelper.queryOne(
                        "fgptas_attachfilter",
                        "id,number",
                        new QFilter[]{statusFilter, entityFilter, notSelfFilter}
                );

                // The stored conflict is checked first. A record that clashes with both the
                // database and the batch gets only the message that names the stored record's
                // number.
                if (existing != null) {
                    // 数据库中已有其他可用记录，阻止启用
                    String existingNumber = existing.getString("number");
                    this.addErrorMessage(extEntity,
                            ResManager.loadKDString(
                                    "每种单据类型仅支持一条可用的过滤条件，请先禁用编码为“%s”的记录后再启用。",
                                    "AttachFilterEnablePlugin_0", RESOURCE, existingNumber));
                } else if (batchEntityNumberMap.containsKey(entityNumber)) {
                    // 本次批次内已有同单据类型的可用记录（防止同时全选启用多条）
                    this.addErrorMessage(extEntity,
                            ResManager.loadKDString(
                                    "每种单据类型仅支持一条可用的过滤条件，本次操作中已包含源单类型为“%s”的启用记录，不能同时启用多条。",
                                    "AttachFilterEnablePlugin_1", RESOURCE,
                                    srcBillType.getString("name")));
                } else {
                    // Only records that pass both checks are remembered, so the first record of a
                    // bill type wins. Example: A, B and C all point to bill type X, and none is
                    // enabled in the database; A is stored here, and B and C each get the batch
                    // error.
                    batchEntityNumberMap.put(entityNumber, extEntity);
                }
            }
        }
    }
}
