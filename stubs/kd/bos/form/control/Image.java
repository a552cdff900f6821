// Stand-in for the host platform's API (kd.bos): an image; shows the URL it is given.
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        show("image url \"" + url + "\":");
    }
}
