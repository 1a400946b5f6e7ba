/*
 * Twitter timeline settings, matched to their module by Guid; TimelineType decides how the two
 * value fields are read, as the field comment lists.
 */
package com.appyet.metadata;

/**
 * Timeline settings of a Twitter module; Guid is the module's.
 */
public class MetadataModuleTwitter {
    public String Guid;
    public String ConsumerKey;
    public String ConsumerSecret;
    /** User (Value1 = screen name), Search (Value1 = query), Collection (Value1 = id), List (Value1 = owner, Value2 = slug). */
    public String TimelineType;
    public String TimelineTypeValue1;
    public String TimelineTypeValue2;
}
