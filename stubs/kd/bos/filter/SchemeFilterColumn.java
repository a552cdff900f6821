// Stand-in for the host platform's API (kd.bos): a column of a filter panel's saved schemes.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class SchemeFilterColumn extends Control {
    /**
     * Ignored here, unlike the platform's column.
     */
    public void setFieldName(String fieldName) {
    }
}
