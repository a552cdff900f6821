// Stand-in for the host platform's API (kd.bos): a check run by the operation pipeline on the
// objects of an operation; errors are collected per object.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private final ValidateResult result = new ValidateResult();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        result.getAllErrorInfo().add(new OperateErrorInfo(dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(), message));
    }

    public ValidateResult getValidateResult() {
        return result;
    }
}
