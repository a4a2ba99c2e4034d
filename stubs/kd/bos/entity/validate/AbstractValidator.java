/*
 * Stand-in for the host platform's validator base: the host hands it the records that are still
 * in the operation and the shared validate context; errors and warnings go onto each record, and
 * the errors also into this validator's result.
 */
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private ValidateContext validateContext = new ValidateContext();
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        dataEntity.getErrors().add(message);
        validateResult.getAllErrorInfo().add(message);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        dataEntity.getWarnings().add(message);
    }
}
