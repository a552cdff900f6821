// Stand-in for the host platform's API (kd.bos): a label; shows the text it is given.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        show("label text \"" + text + "\":");
    }
}
