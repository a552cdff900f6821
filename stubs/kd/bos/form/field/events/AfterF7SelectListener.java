// Stand-in for the host platform's API (kd.bos): called after a look-up returned its choice.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
