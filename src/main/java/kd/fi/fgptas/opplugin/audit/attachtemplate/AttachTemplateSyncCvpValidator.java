/*
 * Rejects every entity in the operation while an attachment template sync to the visual
 * recognition service is flagged in the "fgptas" app cache. The flag is read once before the loop,
 * and any non-empty value counts as in progress, so all entities get the same error.
 */
package kd.fi.fgptas.opplugin.audit.attachtemplate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;

public class AttachTemplateSyncCvpValidator extends AbstractValidator {

    @Override
    public void validate() {
        boolean isDoing = StringUtils.isNotEmpty(AppCache.get("fgptas").get("fgptasSyncBdToCVP", String.class));
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (isDoing) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "附件模板正在同步至视觉识别服务，请稍后重试。",
                        "AttachTemplateSyncCvpValidator_0", "fi-fgptas-opplugin"));
            }
        }
    }
}
