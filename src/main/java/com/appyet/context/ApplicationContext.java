package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import com.appyet.manager.Analytics;
import com.appyet.manager.BarController;
import com.appyet.manager.MetadataManager;
import com.appyet.manager.ModuleConfig;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.Preferences;
import com.appyet.manager.ThemeManager;
import com.appyet.manager.UiSettings;
import com.appyet.manager.ViewState;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;

import app.core.data.forum.ForumState;
import app.core.service.ForumRepository;
import app.data.model.Selection;

/**
 * The application: reads the metadata and holds the managers that the screens share.
 */
public class ApplicationContext extends Application {
    public MetadataManager metadataManager;
    public Metadata metadata;
    public ThemeManager themeManager;
    public ModuleManager moduleManager;
    public Preferences preferences;
    public UiSettings uiSettings;
    public ViewState viewState;
    public BarController barController;
    public Analytics analytics;
    // forum
    public ModuleConfig moduleConfig;
    public ForumRepository forumManager;
    public ForumState forumState;
    public Selection selection;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        metadataManager = new MetadataManager(this);
        metadata = metadataManager.getMetadata();
        themeManager = new ThemeManager(metadata.MetadataTheme);
        moduleManager = new ModuleManager(metadata);
        preferences = new Preferences(this);
        uiSettings = new UiSettings(metadata.MetadataSetting);
        viewState = new ViewState();
        barController = new BarController();
        analytics = new Analytics();
        // forum
        moduleConfig = new ModuleConfig(moduleManager, metadata);
        forumManager = new ForumRepository(this);
        forumState = new ForumState();
        selection = new Selection();
    }

    /** Screens start activities from this context, which has no task of its own. */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
