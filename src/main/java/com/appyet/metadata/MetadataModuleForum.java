/*
 * Forum connection settings, matched to their module by Guid.
 */
package com.appyet.metadata;

/**
 * Forum settings of a Forum module; Guid is the module's, Url the forum server's address.
 */
public class MetadataModuleForum {
    public String Guid;
    public String Url;
    public String ClientKey;
    public String SecretKey;
}
