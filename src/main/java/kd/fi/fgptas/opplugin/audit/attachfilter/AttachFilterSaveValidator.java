/*
 * Validates attachment filter records on save with checks that run independently for each record;
 * all report through addErrorMessage except the last, which only warns. filtertype "1" needs an
 * extension class name that loads and implements IAttachFilterExtService. filtertype "2" needs
 * filterjson_tag that deserializes to a FilterCondition and builds a non-null QFilter against the
 * source bill's entity metadata. Any record marked enabled needs a source bill, and gets a warning
 * if fgptas_attachfilter already holds another enabled record for that bill type. The warning says
 * the record will be saved disabled, which AttachFilterSavePlugin does after the transaction.
 */
package kd.fi.fgptas.opplugin.audit.attachfilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachFilterExtService;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件过滤条件保存校验器
 * 校验项：
 * 1. 过滤条件配置选"配置规则"时，通用过滤条件不能为空
 * 2. 过滤条件配置选"使用扩展服务"时，扩展服务名称不能为空，且该类必须存在并实现 IAttachFilterExtService
 * 3. 启用时源单不能为空；同一源单已存在可用的过滤条件（enable=1）时给出警告
 */
public class AttachFilterSaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(AttachFilterSaveValidator.class);

    static final String RESOURCE = "fi-fgptas-opplugin";
    static final String FIELD_SRC_BILL_TYPE = "srcbilltype";
    private static final String FIELD_FILTER_TYPE = "filtertype";
    private static final String FIELD_EXT_SVC_NAME = "extsvcname";
    private static final String FIELD_FILTER_JSON_TAG = "filterjson_tag";
    // 启用状态字段
    static final String FIELD_ENABLE = "enable";
    // filtertype 枚举值
    private static final String FILTER_TYPE_EXT = "1";
    private static final String FILTER_TYPE_RULE = "2";
    // enable 枚举值：1=启用，0=禁用
    static final String STATUS_ENABLE = "1";
    static final String STATUS_DISABLE = "0";


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extEntity : dataEntities) {
            DynamicObject dataEntity = extEntity.getDataEntity();

            // ---------- 校验1：filtertype=1 时扩展服务名称不能为空，且类须存在并实现接口 ----------
            String filterType = dataEntity.getString(FIELD_FILTER_TYPE);
            // filtertype values other than "1" and "2", including null, skip both configuration
            // checks, so only the enable check below applies.
            if (FILTER_TYPE_EXT.equals(filterType)) {
                String extSvcName = dataEntity.getString(FIELD_EXT_SVC_NAME);
                if (StringUtils.isBlank(extSvcName)) {
                    this.addErrorMessage(extEntity,
                            ResManager.loadKDString("过滤条件配置选择“使用扩展服务”时，扩展服务名称不能为空。",
                                    "AttachFilterSaveValidator_0", RESOURCE));
                } else {
                    try {
                        // Class.forName resolves the name with this class's loader and initializes
                        // the class, so the string must be a fully qualified binary class name.
                        Class<?> clazz = Class.forName(extSvcName);
                        // isAssignableFrom accepts the interface itself and any class or interface
                        // that extends or implements it. An existing class outside that hierarchy
                        // gets the AttachFilterSaveValidator_4 error.
                        if (!IAttachFilterExtService.class.isAssignableFrom(clazz)) {
                            this.addErrorMessage(extEntity,
                                    ResManager.loadKDString("扩展服务“%s”未实现 IAttachFilterExtService 接口，请检查类名。",
                                            "AttachFilterSaveValidator_4", RESOURCE, extSvcName));
                        }
                    } catch (ClassNotFoundException e) {
                        this.addErrorMessage(extEntity,
                                ResManager.loadKDString("扩展服务类“%s”不存在，请检查类名是否正确。",
                                        "AttachFilterSaveValidator_5", RESOURCE, extSvcName));
                    } catch (Exception e) {
                        log.warn("AttachFilterSaveValidator: 校验扩展服务类异常 className={}", extSvcName, e);
                        this.addErrorMessage(extEntity,
                                ResManager.loadKDString("扩展服务类“%s”加载失败，请检查类名。",
                                        "AttachFilterSaveValidator_6", RESOURCE, extSvcName));
                    }
                }
            }

            // ---------- 校验1-b：filtertype=2 时通用过滤条件不能为空 ----------
            if (FILTER_TYPE_RULE.equals(filterType)) {
                String filterJson = dataEntity.getString(FIELD_FILTER_JSON_TAG);
                if (StringUtils.isBlank(filterJson)) {
                    this.addErrorMessage(extEntity,
                            ResManager.loadKDString("过滤条件配置选择“配置规则”时，通用过滤条件不能为空。",
                                    "AttachFilterSaveValidator_1", RESOURCE));
                } else {
                    try {
                        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
                        // filterEmpty starts true and is cleared only when every step succeeds. A
                        // null FilterCondition, a blank source bill number or a null QFilter all
                        // end in the AttachFilterSaveValidator_1 error. Example: filtertype "2"
                        // with non-blank JSON but no source bill still reports that the conditions
                        // are empty.
                        boolean filterEmpty = true;

                        if (filterCondition != null) {
                            DynamicObject srcBillTypeForCheck = dataEntity.getDynamicObject(FIELD_SRC_BILL_TYPE);
                            String entityNumberForCheck = srcBillTypeForCheck == null ? null : srcBillTypeForCheck.getString("number");
                            if (StringUtils.isNotBlank(entityNumberForCheck)) {
                                // The FilterBuilder builds the condition against the source bill's
                                // entity metadata.
                                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumberForCheck);
                                FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition, true);
                                // 检查是否真的构建出了 QFilter。如果 getQFilter 为 null 说明条件被清空了
                                filterBuilder.buildFilter(false);
                                if (filterBuilder.getQFilter() != null) {
                                    filterEmpty = false; // 只要成功解析出有效的 QFilter，就不为空
                                }
                            }
                        }

                        if (filterEmpty) {
                            this.addErrorMessage(extEntity,
                                    ResManager.loadKDString("过滤条件配置选择“配置规则”时，通用过滤条件不能为空。",
                                            "AttachFilterSaveValidator_1", RESOURCE));
                        }
                    } catch (Exception e) {
                        log.warn("Failed to parse filter condition json: {}, exception: {}", filterJson, e);
                        this.addErrorMessage(extEntity,
                                ResManager.loadKDString("表达式有语法错误：%s",
                                        "AttachFilterSaveValidator_8", RESOURCE, e.getMessage()));
                    }
                }
            }

            // ---------- 校验2（warning）：同一源单已存在可用记录时给出警告，不阻塞保存 ----------
            String enableVal = dataEntity.getString(FIELD_ENABLE);
            // This check runs for every record, whatever filtertype is and whatever the checks
            // above found.
            if (STATUS_ENABLE.equals(enableVal)) {
                DynamicObject srcBillType = dataEntity.getDynamicObject(FIELD_SRC_BILL_TYPE);
                String entityNumber = srcBillType == null ? null : srcBillType.getString("number");
                String srcBillTypeName = srcBillType == null ? "" : srcBillType.getString("name");

                // A missing or blank source bill is an error only for enabled records; a disabled
                // record may be saved without one.
                if (StringUtils.isBlank(entityNumber)) {
                    this.addErrorMessage(extEntity,
                            ResManager.loadKDString("源单不能为空。", "AttachFilterSaveValidator_3", RESOURCE));
                } else {
                    Object currentId = dataEntity.getPkValue();
                    QFilter statusFilter = new QFilter(FIELD_ENABLE, "=", STATUS_ENABLE);
                    QFilter entityFilter = new QFilter("srcbilltype.number", "=", entityNumber);
                    // The record's own id is excluded, so saving an already-enabled record does
                    // not find the record itself.
                    QFilter notSelfFilter = new QFilter("id", "!=", currentId);

                    DynamicObject existing = QueryServiceHelper.queryOne(
                            "fgptas_attachfilter",
                            "id,number",
                            new QFilter[]{statusFilter, entityFilter, notSelfFilter}
                    );
                    // The warning is added only while neither the validation context's errors nor
                    // this validator's result hold any error. It therefore never appears alongside
                    // a blocking error already recorded there. The query above runs either way.
                    if (this.getValidateContext().getValidateResults().getValidateErrors().size() <= 0 && this.getValidateResult().getAllErrorInfo().size() <= 0) {
                        if (existing != null) {
                            // 源单已存在可用规则，给出警告但不阻塞保存
                            String existingNumber = existing.getString("number");
                            // existingNumber fills both %2$s and %3$s, so the stored record's code
                            // appears twice in the message.
                            this.addWarningMessage(extEntity,
                                    ResManager.loadKDString(
                                            "源单类型“%1$s”已存在一条可用状态的规则：编码“%2$s”。当前规则保存为禁用状态，如需使用应先禁用“%3$s”后，再启用本条规则。",
                                            "AttachFilterSaveValidator_7", RESOURCE,
                                            srcBillTypeName, existingNumber, existingNumber));
                        }
                    }
                }
            }
        }
    }
}
