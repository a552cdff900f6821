// Stand-in for the host platform's API (kd.bos): an embedded page; its address is what a user sees.
package kd.bos.form.control;

import host.Seen;

public class IFrame extends Control {
    public void setSrc(String src) {
        Seen.add("iframe " + getKey() + ": " + src);
    }
}
