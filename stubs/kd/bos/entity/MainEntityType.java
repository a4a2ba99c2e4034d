/*
 * Stand-in for the host platform's entity metadata. The stand-in keeps no metadata, so it is only
 * handed on to FilterBuilder.
 */
package kd.bos.entity;

public class MainEntityType {
}
