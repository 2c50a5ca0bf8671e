// Stand-in for Apollo's com.lunarclient.apollo.module.modsetting.ModSettingModule: getOptions(), the
// per-player mod settings sent to Lunar clients.
package com.lunarclient.apollo.module.modsetting;

import com.lunarclient.apollo.option.Options;

import java.util.logging.Logger;

public class ModSettingModule {
    private final Options options;

    public ModSettingModule(Logger logger) {
        this.options = new Options(logger);
    }

    public Options getOptions() {
        return options;
    }
}
