/*
 * Stops deletion of rule-repository records that a business service reports as still referenced.
 * The validator gathers the ids of the records being deleted and makes one call to that service,
 * which returns a flag for each id. Every record flagged true gets a fixed, localized error
 * message.
 */
package kd.fi.fgptas.opplugin.audit.rulerepo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description 通用检查规则库，删除校验器，被数据洞察引用的检查项无法删除
 */
public class RuleRepoDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {

        // The ids go into a set, so duplicates collapse before the single service call.
        Collection<Long> ids = Arrays.stream(getDataEntities()).mapToLong(d -> d.getDataEntity().getLong("id")).boxed().collect(Collectors.toSet());

        Map<Long, Boolean> result = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("data", "idi", "IDIRefrenceQueryService", "queryFgptasRuleRepo", new Object[]{ids});

        String errorMessage = ResManager.loadKDString("该通用检查项被数据洞察引用，不允许删除。", "RuleRepoDeletePlugin_0", "fi-fgptas-opplugin", new Object[0]);

        for (Map.Entry<Long, Boolean> er : result.entrySet()) {
            Long key = er.getKey();
            Boolean value = er.getValue();

            // A null or false flag lets the record through; only an explicit true adds the error.
            if (value != null && value) {
                Optional<ExtendedDataEntity> obj = Arrays.stream(this.getDataEntities()).filter(d -> key == d.getDataEntity().getLong("id")).findAny();
                if (obj.isPresent()) {
                    this.addErrorMessage(obj.get(), errorMessage);
                }
            }
        }

    }

}
