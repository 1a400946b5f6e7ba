/*
 * Exposes the search mode of the metadata's MetadataSetting, reading the held object on every
 * call.
 */
package com.appyet.manager;

import com.appyet.metadata.MetadataSetting;

public class UiSettings {
    private final MetadataSetting setting;

    public UiSettings(MetadataSetting setting) {
        this.setting = setting;
    }

    /** 1 = search action in the menu, 2 = search field in the app bar. */
    public int getSearchMode() {
        return setting.SearchMode;
    }
}
