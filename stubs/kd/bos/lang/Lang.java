// Stand-in for the host platform's API (kd.bos): a language.
package kd.bos.lang;

public enum Lang {
    /**
     * Only zh_CN is defined in this stub, while the platform's Lang also lists other languages
     * such as en_US.
     */
    zh_CN;

    public String getLangTag() {
        return name();
    }
}
