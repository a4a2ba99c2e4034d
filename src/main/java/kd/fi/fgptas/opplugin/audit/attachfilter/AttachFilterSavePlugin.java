/*
 * Registers AttachFilterSaveValidator for the save operation and, when the save transaction ends,
 * keeps only one enabled filter per source bill type. For each saved record marked enabled that
 * has a source bill number, it queries fgptas_attachfilter for another enabled record of that
 * type. If one exists, the current record's enable is set to "0" and written back with a separate
 * update. This is the step that the validator's warning announces to the user.
 */
package kd.fi.fgptas.opplugin.audit.attachfilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件过滤条件保存操作插件
 * 负责：注册保存校验器，并在事务结束时处理业务状态切换（同源唯一生效规则）
 */
public class AttachFilterSavePlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(AttachFilterSavePlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AttachFilterSaveValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // Any enable value other than "1", including null, leaves the record untouched.
            String enableVal = dataEntity.getString("enable");
            // 仅处理被设置为"启用"的单据
            if (!AttachFilterSaveValidator.STATUS_ENABLE.equals(enableVal)) {
                continue;
            }
            // 通过安全路径获取单据类型编码
            DynamicObject srcBillType = dataEntity.getDynamicObject("srcbilltype");
            String entityNumber = null;
            if (srcBillType != null) {
                entityNumber = srcBillType.getString("number");
            }
            if (StringUtils.isBlank(entityNumber)) {
                continue;
            }
            Object currentId = dataEntity.getPkValue();
            // 按单据类型查询已存在的可用记录
            QFilter statusFilter = new QFilter("enable", "=", AttachFilterSaveValidator.STATUS_ENABLE);
            QFilter entityFilter = new QFilter("srcbilltype.number", "=", entityNumber);
            // Without this filter, the record just saved, already stored as enabled, would always
            // match and disable itself.
            QFilter notSelfFilter = new QFilter("id", "!=", currentId);

            DynamicObject existing = QueryServiceHelper.queryOne(
                    "fgptas_attachfilter",
                    "id",
                    new QFilter[]{statusFilter, entityFilter, notSelfFilter}
            );

            if (existing != null) {
                // 数据库中已有其他可用记录，将当前记录设为禁用
                try {
                    dataEntity.set("enable", AttachFilterSaveValidator.STATUS_DISABLE);
                    SaveServiceHelper.update(dataEntity);
                    log.info("AttachFilterSavePlugin: 同源单已有启用规则，将记录 id={} 置为禁用", currentId);
                } catch (Exception ex) {
                    log.error("AttachFilterSavePlugin: 更新记录为禁用状态失败 id={}", currentId, ex);
                }
            }
        }
    }
}
