/*
 * Copies each metadata module entry into a Module once, keeping the metadata order. getModule
 * finds one by id with a linear scan, returning the first with that id or null.
 */
package com.appyet.manager;

import com.appyet.data.Module;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The modules of the metadata, in their order.
 */
public class ModuleManager {
    private final List<Module> modules = new ArrayList<>();

    public ModuleManager(Metadata metadata) {
        for (MetadataModule m : metadata.MetadataModules) {
            Module module = new Module();
            module.setModuleId(m.Id);
            module.setGuid(m.Guid);
            module.setName(m.Name);
            module.setType(m.Type);
            module.setLayout(m.Layout);
            module.setJsonData(m.JsonData);
            modules.add(module);
        }
    }

    public List<Module> getModules() {
        return modules;
    }

    public Module getModule(long moduleId) {
        for (Module module : modules) {
            // The stored id is unboxed for the comparison, so ids compare by numeric value rather
            // than by Long identity.
            if (module.getModuleId() == moduleId) {
                return module;
            }
        }
        return null;
    }
}
