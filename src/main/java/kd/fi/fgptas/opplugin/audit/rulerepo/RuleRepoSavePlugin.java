/*
 * Keeps two multi-select base-data collections, attachment templates and keyword libraries, in
 * step with the rule mapping rows when a record is saved. The listed properties make sure these
 * fields are loaded, and the save validator runs first. Inside the operation transaction, each
 * record's mapping rows add any missing keys to the collections. Then every collection row whose
 * key no mapping row names is pruned.
 */
package kd.fi.fgptas.opplugin.audit.rulerepo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description 通用检查规则库，保存插件，将检查项引用的附件模板、关键词库同步到对应的多选基础资料
 */
public class RuleRepoSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields not listed here may be missing from the entities handled by the transaction hook
        // and the validator.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add( "number" );
        fieldKeys.add( "multi_template" );
        fieldKeys.add( "multi_kwlib" );
        fieldKeys.add( "multi_rule_field" );
        fieldKeys.add( "rule_mapping.type" );
        fieldKeys.add( "rule_mapping.primary_key" );
        fieldKeys.add( "rule_mapping.field_mapping_v" );
        fieldKeys.add( "rule_mapping.rule_field_id" );

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RuleRepoSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        for (DynamicObject dataEntity : e.getDataEntities()) {
            // 附件模板、关键词库多选基础资料
            DynamicObjectCollection multiTemplate = dataEntity.getDynamicObjectCollection("multi_template");
            DynamicObjectCollection multiKwlib = dataEntity.getDynamicObjectCollection("multi_kwlib");
            // 规则映射分录
            DynamicObjectCollection ruleMapping = dataEntity.getDynamicObjectCollection("rule_mapping");

            // 收集规则映射引用的附件模板和关键词库主键
            Set<String> templatePKs = new HashSet<>(16);
            Set<String> sensPKs = new HashSet<>(16);
            // Each mapping row is routed by its type string; rows of any other type are ignored.
            for (DynamicObject rm : ruleMapping) {
                String type = rm.getString("type");
                // Template rows take their key from primary_key, while keyword-library rows below
                // use field_mapping_v. Blank keys never reach the key sets.
                if ("fgptas_attachtemplate".equals(type)) {
                    String pkString = rm.getString("primary_key");
                    if (StringUtils.isBlank(pkString)) {
                        continue;
                    }
                    templatePKs.add(pkString);
                    // 判断是否已经存在重复字段
                    boolean exist = multiTemplate.stream().map(tem -> tem.get("fbasedataid_id")).anyMatch(pk -> StringUtils.equals(pk + StringUtils.EMPTY, pkString));
                    if (!exist) {
                        DynamicObject dynamicObject = multiTemplate.addNew();
                        // A key that cannot be parsed, such as "abc", is stored as 0 rather than
                        // failing the save.
                        dynamicObject.set("fbasedataId", NumberUtils.toLong(pkString, 0));
                    }
                } else if ("idi_keyword_library".equals(type)) {
                    String pkString = rm.getString("field_mapping_v");
                    if (StringUtils.isBlank(pkString)) {
                        continue;
                    }
                    sensPKs.add(pkString);
                    boolean exist = multiKwlib.stream().map(lib -> lib.get("fbasedataid_id")).anyMatch(pk -> StringUtils.equals(pk + StringUtils.EMPTY, pkString));
                    if (!exist) {
                        DynamicObject dynamicObject = multiKwlib.addNew();
                        dynamicObject.set("fbasedataId", NumberUtils.toLong(pkString, 0));
                    }
                }
            }

            // 移除未被规则映射引用的项
            multiTemplate.removeIf(tem -> !templatePKs.contains(tem.get("fbasedataid") + StringUtils.EMPTY)&&!templatePKs.contains(tem.get("fbasedataid_id") + StringUtils.EMPTY));
            multiKwlib.removeIf(tem -> !sensPKs.contains(tem.get("fbasedataid") + StringUtils.EMPTY)&&!sensPKs.contains(tem.get("fbasedataid_id") + StringUtils.EMPTY));

        }
    }
}
