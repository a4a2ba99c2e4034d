/*
 * Sets up validation and sync marking for deleting attach templates. Both validators run before
 * the delete. After the transaction, if any entity was processed, one statement on the fi route
 * sets fisneedsync to '1' on every row of t_fgptas_attachtemplate, not only on the deleted ids.
 */
package kd.fi.fgptas.opplugin.audit.attachtemplate;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 *  附件模板删除插件
 */
public class AttachTemplateDeletePlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(AttachTemplateDeletePlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AttachTemplateSyncCvpValidator());
        e.getValidators().add(new AttachTemplateDeleteValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if (e.getDataEntities().length > 0) {
            // 删除后将所有模板标记为需要同步
            DB.execute(DBRoute.of("fi"), "update t_fgptas_attachtemplate set fisneedsync = '1'");
        }
    }
}
