/*
 * App-wide switches from the metadata; SearchMode starts at 1, so a file without it keeps the
 * search action in the menu.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    /** 1 = search action in the menu, 2 = search field in the app bar. */
    public int SearchMode = 1;
}
