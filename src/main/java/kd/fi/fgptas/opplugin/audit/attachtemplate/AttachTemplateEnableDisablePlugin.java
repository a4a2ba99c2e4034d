/*
 * Marks templates for sync when they are enabled or disabled. The sync validator runs first,
 * isneedsync is loaded into the entities, and inside the transaction every entity in the batch
 * gets isneedsync set to '1'.
 */
package kd.fi.fgptas.opplugin.audit.attachtemplate;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class AttachTemplateEnableDisablePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AttachTemplateSyncCvpValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("isneedsync");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Unlike the delete plugin, this flags only the entities in the current operation.
        Arrays.stream(e.getDataEntities()).forEach(attachTemplate -> attachTemplate.set("isneedsync", "1"));
    }
    
}
