// Part of the host stand-in: the operation pipeline. Fires the plug-ins' events in the host's
// order, runs the validators, drops the objects with errors, then applies the operation
// (save, delete, enable, disable; other operations change no data).
package host;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;

/**
 * Validators passed in and those added in onAddValidators all run before any transaction hook.
 * Rows a validator flags by index are dropped and the rest still go through, so success can be
 * false while getSuccessPkIds lists the rows done. When every row fails, no transaction hook runs.
 * A cancel in beforeExecuteOperationTransaction throws before apply, so nothing is stored. Submit
 * is stored the same way as save.
 */
public final class Operations {
    private Operations() {
    }

    /**
     * Runs an operation. Each of the plug-ins is an operation plug-in or a validator that the host
     * runs on its own.
     */
    public static OperationResult execute(List<Object> plugins, String entity, String opKey, DynamicObject[] data) {
        OperationResult result = new OperationResult();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        List<AbstractOperationServicePlugIn> ops = new ArrayList<>();
        for (Object p : plugins) {
            if (p instanceof AbstractValidator) {
                validatorArgs.addValidator((AbstractValidator) p);
            } else {
                ops.add((AbstractOperationServicePlugIn) p);
            }
        }
        try {
            for (AbstractOperationServicePlugIn op : ops) {
                op.onPreparePropertys(new PreparePropertysEventArgs());
            }
            for (AbstractOperationServicePlugIn op : ops) {
                op.onAddValidators(validatorArgs);
            }
            ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
            for (int i = 0; i < data.length; i++) {
                extended[i] = new ExtendedDataEntity(data[i], i);
            }
            Set<Integer> failed = new LinkedHashSet<>();
            for (AbstractValidator v : validatorArgs.getValidators()) {
                v.setDataEntities(extended);
                v.validate();
                if (!v.getValidateResult().getAllErrorInfo().isEmpty()) {
                    result.getValidateResult().getValidateErrors().add(v.getValidateResult());
                    for (OperateErrorInfo info : v.getValidateResult().getAllErrorInfo()) {
                        failed.add(info.getIndex());
                        Seen.add("validation error: " + entity + " row " + info.getIndex() + ": " + info.getMessage());
                    }
                }
            }
            List<DynamicObject> valid = new ArrayList<>();
            for (int i = 0; i < data.length; i++) {
                if (!failed.contains(i)) {
                    valid.add(data[i]);
                }
            }
            DynamicObject[] validArray = valid.toArray(new DynamicObject[0]);
            if (validArray.length > 0) {
                BeforeOperationArgs before = new BeforeOperationArgs(opKey, validArray);
                for (AbstractOperationServicePlugIn op : ops) {
                    op.beforeExecuteOperationTransaction(before);
                }
                if (before.isCancel()) {
                    throw new KDException(before.getCancelMessage());
                }
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, validArray);
                for (AbstractOperationServicePlugIn op : ops) {
                    op.beginOperationTransaction(begin);
                }
                apply(entity, opKey, validArray);
                for (DynamicObject obj : validArray) {
                    result.getSuccessPkIds().add(obj.getPkValue());
                }
            }
            result.setSuccess(failed.isEmpty());
            result.setMessage(failed.isEmpty() ? "" : result.getAllErrorInfo().get(0).getMessage());
        } catch (KDException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            Seen.add("operation failed: " + e.getMessage());
        }
        Seen.add("operation " + opKey + " on " + entity + ": " + (result.isSuccess() ? "success" : "failed")
                + ", done " + result.getSuccessPkIds());
        return result;
    }

    private static void apply(String entity, String opKey, DynamicObject[] data) {
        for (DynamicObject obj : data) {
            switch (opKey) {
                case "save":
                case "submit":
                    Store.save(obj);
                    break;
                case "delete":
                    Store.delete(entity, obj.getPkValue());
                    break;
                case "enable":
                case "disable":
                    obj.set("enable", "enable".equals(opKey) ? "1" : "0");
                    Store.save(obj);
                    break;
                default:
                    break;
            }
        }
    }
}
