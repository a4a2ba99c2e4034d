/*
 * The pages that seal recognition reads; getCode() is the code that a template stores in
 * pageoptions. FIRST needs prepage, LAST needs lastpage, FIRST_AND_LAST needs both.
 */
package kd.fi.fgptas.common.enums;

public enum SealPageOption {

    FIRST("1"),
    LAST("2"),
    FIRST_AND_LAST("3");

    private final String code;

    SealPageOption(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
