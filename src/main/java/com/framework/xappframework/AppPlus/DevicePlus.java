/*
 * Adds no members; it only inherits the xAppWebView field from XAppPlus.
 */
package com.framework.xappframework.AppPlus;

public class DevicePlus extends XAppPlus {
}
