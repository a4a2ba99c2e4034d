/*
 * Registers the delete validator on this delete operation, so each delete runs the reference check
 * before any record is removed.
 */
package kd.fi.fgptas.opplugin.audit.rulerepo;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * @Description 通用检查规则库，删除插件
 */
public class RuleRepoDeletePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RuleRepoDeleteValidator());
    }

}
