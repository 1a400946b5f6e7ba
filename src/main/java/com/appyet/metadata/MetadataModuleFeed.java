/*
 * A feed from the metadata, linked to its module by ModuleId, with its delete permission.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
    /** The feed's id in the database (FeedGroup JSON names feeds by it). */
    public long Id;
    public String Guid;
    public long ModuleId;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
