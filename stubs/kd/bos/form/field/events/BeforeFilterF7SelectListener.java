// Stand-in for the host platform's API (kd.bos): called before a filter panel's look-up opens.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent args);
}
