/*
 * Extension point: a customer's attachment filter service implements this interface and is named
 * in an attachment filter's extsvcname.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

public interface IAttachFilterExtService {
}
