// Stand-in for Geyser's org.geysermc.geyser.api.GeyserApi: only the members AxoDisplay calls, plus
// setApi for the stand-in Geyser plug-in.
package org.geysermc.geyser.api;

import java.util.UUID;

public interface GeyserApi {

    /** The installed instance, or null when none is installed. */
    static GeyserApi api() {
        return InstanceHolder.api;
    }

    /** Installs the instance api() returns (null removes it). */
    static void setApi(GeyserApi api) {
        InstanceHolder.api = api;
    }

    boolean isBedrockPlayer(UUID uuid);
}
