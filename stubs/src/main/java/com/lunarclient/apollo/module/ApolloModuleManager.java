// Stand-in for Apollo's module manager (com.lunarclient.apollo.module.ApolloModuleManager): getModule
// for the two modules AxoDisplay uses, ModSetting and Nametag.
package com.lunarclient.apollo.module;

import com.lunarclient.apollo.module.modsetting.ModSettingModule;
import com.lunarclient.apollo.module.nametag.NametagModule;

import java.util.Map;
import java.util.logging.Logger;

public class ApolloModuleManager {
    private final Map<Class<?>, Object> modules;

    public ApolloModuleManager(Logger logger) {
        modules = Map.of(ModSettingModule.class, new ModSettingModule(logger), NametagModule.class, new NametagModule(logger));
    }

    public <T> T getModule(Class<T> type) {
        return type.cast(modules.get(type));
    }
}
