// Stand-in for the host platform's API (kd.bos): what form to show, with its parameters.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String caption;
    private final Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String pageId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** Every form here belongs to the module's app. */
    public String getAppId() {
        return "bdm";
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public <T> T getCustomParam(String key) {
        @SuppressWarnings("unchecked")
        T value = (T) customParams.get(key);
        return value;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public FormConfig getFormConfig() {
        return new FormConfig(formId);
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new java.util.LinkedHashMap<>();
        customParams.forEach((k, v) -> shown.put(k, v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : v));
        return formId + (caption == null ? "" : " \"" + caption + "\"") + " " + openStyle.getShowType()
                + (customParams.isEmpty() ? "" : " params " + shown);
    }
}
