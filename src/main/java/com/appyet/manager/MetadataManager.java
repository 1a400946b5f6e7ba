/*
 * Parses assets/metadata.json with Gson once, in the constructor, and keeps the result. A missing
 * or malformed file becomes an IllegalStateException, so no instance exists without metadata.
 * getModuleTwitter looks up Twitter module settings by guid.
 */
package com.appyet.manager;

import android.content.Context;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModuleTwitter;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's settings from assets/metadata.json and looks up module settings in it.
 */
public class MetadataManager {
    private final Metadata metadata;

    public MetadataManager(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            throw new IllegalStateException("assets/metadata.json cannot be read", ex);
        }
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public MetadataModuleTwitter getModuleTwitter(String moduleGuid) {
        // A linear scan that returns the first match, or null when no entry has that guid.
        for (MetadataModuleTwitter twitter : metadata.MetadataModuleTwitters) {
            if (twitter.Guid.equals(moduleGuid)) {
                return twitter;
            }
        }
        return null;
    }
}
