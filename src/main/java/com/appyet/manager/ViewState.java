/*
 * Holds which view type is current; setCurrent replaces it and does nothing else.
 */
package com.appyet.manager;

import app.feed.model.AppEnums;

/**
 * Which kind of screen is in front.
 */
public class ViewState {
    private AppEnums.ViewTypeEnum current;

    public void setCurrent(AppEnums.ViewTypeEnum current) {
        this.current = current;
    }
}
