// Stand-in for the host platform's API (kd.bos): a custom (HTML) control; shows the data sent to it.
package kd.bos.ext.form.control;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Object data) {
        Object shown = data instanceof Map ? new TreeMap<>((Map<?, ?>) data) : data;
        show("data " + com.alibaba.fastjson.JSON.toJSONString(shown) + " sent to");
    }
}
