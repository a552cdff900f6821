// Stand-in for the host platform's API (kd.bos): a control of a form, known by its key.
package kd.bos.form.control;

import host.Seen;

public class Control {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The runner sends every item click to the plug-ins. */
    public void addItemClickListener(Object listener) {
    }

    /** Clicks on this control reach the listening plug-in's click (the runner's "click" step). */
    public void addClickListener(kd.bos.form.plugin.AbstractFormPlugin listener) {
        listener.addClickListeners(key);
    }

    protected void show(String what) {
        Seen.add(what + " " + key);
    }
}
