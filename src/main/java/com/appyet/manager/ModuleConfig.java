/*
 * Answers a forum module's URL and keys in two steps: it resolves the module id to its Module,
 * then finds the forum settings entry with the same guid. Every getter returns null when either
 * step finds nothing.
 */
package com.appyet.manager;

import com.appyet.data.Module;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModuleForum;

import app.data.model.AccountSession;

/**
 * The forum settings of the Forum modules (the metadata's MetadataModuleForums).
 */
public class ModuleConfig {
    private final ModuleManager moduleManager;
    private final Metadata metadata;

    public ModuleConfig(ModuleManager moduleManager, Metadata metadata) {
        this.moduleManager = moduleManager;
        this.metadata = metadata;
    }

    public String getForumUrl(long moduleId) {
        MetadataModuleForum forum = getModuleForum(moduleId);
        return forum == null ? null : forum.Url;
    }

    /**
     * The session only supplies its moduleId; the key itself comes from the metadata.
     */
    public String getClientKey(AccountSession session) {
        MetadataModuleForum forum = getModuleForum(session.moduleId);
        return forum == null ? null : forum.ClientKey;
    }

    public String getSecretKey(AccountSession session) {
        MetadataModuleForum forum = getModuleForum(session.moduleId);
        return forum == null ? null : forum.SecretKey;
    }

    private MetadataModuleForum getModuleForum(long moduleId) {
        Module module = moduleManager.getModule(moduleId);
        // The first entry whose guid equals the module's wins. With no module for the id, nothing
        // matches and null is returned.
        for (MetadataModuleForum forum : metadata.MetadataModuleForums) {
            if (module != null && forum.Guid.equals(module.getGuid())) {
                return forum;
            }
        }
        return null;
    }
}
