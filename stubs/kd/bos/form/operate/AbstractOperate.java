// Stand-in for the host platform's API (kd.bos): an operation of a form.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();
}
