/*
 * Extension point: a customer's audit element parser implements this interface and is named in an
 * attachment template's transplugin.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

public interface IAuditElementParser {
}
