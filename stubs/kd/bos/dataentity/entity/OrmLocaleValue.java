// Stand-in for the host platform's API (kd.bos): the value of a multilingual field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
    private final String value;

    public OrmLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
