/*
 * Adds no members; it only inherits the xAppWebView field from XAppPlus.
 */
package com.framework.xappframework.AppPlus;

public class TestPlus extends XAppPlus {
}
