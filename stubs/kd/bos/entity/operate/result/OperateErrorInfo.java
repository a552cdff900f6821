// Stand-in for the host platform's API (kd.bos): one error of an operation.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private final Object pkValue;
    private final int index;
    private final String message;

    public OperateErrorInfo(Object pkValue, int index, String message) {
        this.pkValue = pkValue;
        this.index = index;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getIndex() {
        return index;
    }

    public String getMessage() {
        return message;
    }
}
