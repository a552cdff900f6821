// Stand-in for the host platform's API (kd.bos): a form's configuration; its caption is the form id.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final String caption;

    public FormConfig(String caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return new LocaleString(caption);
    }
}
