// Stand-in for the host platform's API (kd.bos): called before a look-up opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
