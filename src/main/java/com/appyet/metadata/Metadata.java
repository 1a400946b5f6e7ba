/*
 * Root object that Gson fills from the metadata JSON, one public field per top-level key. Every
 * field starts non-null, so a key missing from the file leaves an empty list or a default object.
 */
package com.appyet.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings file (assets/metadata.json), read with Gson.
 */
public class Metadata {
    public MetadataTheme MetadataTheme = new MetadataTheme();
    public MetadataSetting MetadataSetting = new MetadataSetting();
    public List<MetadataModule> MetadataModules = new ArrayList<>();
    public List<MetadataModuleFeed> MetadataModuleFeeds = new ArrayList<>();
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls = new ArrayList<>();
    public List<MetadataModuleTwitter> MetadataModuleTwitters = new ArrayList<>();
    public List<MetadataModuleForum> MetadataModuleForums = new ArrayList<>();
}
