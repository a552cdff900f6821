// Stand-in for the host platform's API (kd.bos): the editor of a field; shows caption and
// required-flag changes.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setCaption(LocaleString caption) {
        show("caption \"" + caption + "\":");
    }

    public void setMustInput(boolean mustInput) {
        show("must input " + mustInput + ":");
    }
}
