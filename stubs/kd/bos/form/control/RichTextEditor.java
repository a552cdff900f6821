// Stand-in for the host platform's API (kd.bos): a rich-text editor; shows the text it is given.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    public void setText(String text) {
        show("editor text \"" + text + "\":");
    }
}
