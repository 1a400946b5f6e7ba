/*
 * Theme colours as strings, whose defaults remain when the metadata omits them.
 */
package com.appyet.metadata;

public class MetadataTheme {
    public boolean IsDarkTheme;
    public String ActionBarBgColor = "#1565C0";
    public String FloatActionButtonBgColor = "#FF6F00";
}
