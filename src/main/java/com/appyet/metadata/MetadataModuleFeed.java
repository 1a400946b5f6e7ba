package com.appyet.metadata;

public class MetadataModuleFeed {
    public String Guid;
    public long ModuleId;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
