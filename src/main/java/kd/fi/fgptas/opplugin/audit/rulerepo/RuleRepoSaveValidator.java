/*
 * Checks each record before it is saved. Every field chosen in the multi-select rule field list
 * must be used by at least one rule mapping row, and the number must match a letter-led identifier
 * pattern. Each failure adds its own localized message, so one record can collect several errors.
 */
package kd.fi.fgptas.opplugin.audit.rulerepo;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 在通用检查规则库中，执行字段仅支持该检查项配置的通用检查字段
 */
public class RuleRepoSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection ruleMapping = dynamicObject.getDynamicObjectCollection("rule_mapping");
            DynamicObjectCollection multiRuleField = dynamicObject.getDynamicObjectCollection("multi_rule_field");
            // 规则映射中已配置的通用检查字段ID
            Set<Long> ruleFieldId = ruleMapping.stream().map(r -> r.getLong("rule_field_id")).collect(Collectors.toSet());
            // 编码
            String number = dynamicObject.getString("number");
            for (DynamicObject field : multiRuleField) {
                DynamicObject fbasedataid = field.getDynamicObject("fbasedataid");
                long id = fbasedataid.getLong("id");
                String name = fbasedataid.getString("name");
                // For example, if fields 11 and 12 are selected but the mappings only use 11, the
                // name of field 12 is reported.
                if (!ruleFieldId.contains(id)) {
                    // 规则字段未配置字段映射
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("规则字段%1$s未配置任何字段映射，无法进行检查，请配置或删除。", "RuleRepoSavePlugin_0", "fi-fgptas-opplugin", new Object[]{})
                            , name));
                }
            }
            // The number check runs whether or not the field checks failed.
            if (!checkEngLetter(number)) {
               addErrorMessage(dataEntity, ResManager.loadKDString("编号不符合规范，请采用英文字母、数字和下划线命名。", "AttachTemplateSaveValidator_0", "fi-fgptas-opplugin", new Object[]{}));
           }
        }
    }
    // 空编号视为合法；否则须以字母开头，仅含字母、数字和下划线
    private boolean checkEngLetter(String number) {
        if(number==null || number.isEmpty()){
            return true;
        }
        // For example, "Rule_01" matches. "1rule" fails because it starts with a digit, and
        // "rule-1" fails because a hyphen is not an allowed character.
        String eng = "^[a-zA-Z][a-zA-Z0-9_]*$";
        Pattern pattern = Pattern.compile(eng);
        Matcher matcher = pattern.matcher(number);
        if (matcher.matches()){
            return true;
        }
        return false;
    }
}
