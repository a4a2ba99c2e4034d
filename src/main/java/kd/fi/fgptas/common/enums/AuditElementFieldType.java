/*
 * Field types of an audit element row; getType() is the code that the row stores in fieldtype.
 */
package kd.fi.fgptas.common.enums;

public enum AuditElementFieldType {

    TEXT("1");

    private final String type;

    AuditElementFieldType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
