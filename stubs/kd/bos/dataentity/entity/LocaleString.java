// Stand-in for the host platform's API (kd.bos): a text in the current language.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    public String getLocaleValue() {
        return value;
    }
}
