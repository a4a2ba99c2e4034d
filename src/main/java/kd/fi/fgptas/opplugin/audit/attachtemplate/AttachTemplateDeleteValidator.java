/*
 * Rejects deleting attach templates that a remote reference query reports as in use. The ids of
 * all entities are gathered first, so the service is called once per batch. Each entity is then
 * looked up in the returned map and gets an error if it is referenced.
 */
package kd.fi.fgptas.opplugin.audit.attachtemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 删除附件模板校验
 */
public class AttachTemplateDeleteValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(AttachTemplateDeleteValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> attachTemplateIdList = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            long id = dyn.getLong("id");
            attachTemplateIdList.add(id);
        }
        // 校验模板是否被引用
        if (!attachTemplateIdList.isEmpty()) {
            Map<Long, Boolean> referenceMap = null;
            try {
                // The whole id list goes in as one argument, and the result is cast unchecked to a
                // map from template id to a referenced flag.
                referenceMap = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("data", "idi", "IDIRefrenceQueryService", "queryFgptasTemplate", new Object[]{attachTemplateIdList});
            } catch (Exception e) {
                log.info("获取附件模板引用关系异常：" + e.getMessage());
            }
            // When the call throws or returns null, validate returns without adding errors, so
            // every entity in the batch passes.
            if (referenceMap == null) {
                return;
            }
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dyn = dataEntity.getDataEntity();
                long id = dyn.getLong("id");
                Boolean referenced = referenceMap.get(id);
                // Ids missing from the map or mapped to false pass; only a true value blocks the
                // delete, with a localized message.
                if (referenced != null && referenced) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("该模板被智能数据洞察引用，不能删除。", "AttachTemplateDeleteValidator_0",
                            "fi-fgptas-opplugin", new Object[]{}));
                }
            }
        }
    }
}
