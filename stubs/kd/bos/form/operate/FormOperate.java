// Stand-in for the host platform's API (kd.bos): an operation started from a form.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    @Override
    public String getOperateKey() {
        return operateKey;
    }
}
