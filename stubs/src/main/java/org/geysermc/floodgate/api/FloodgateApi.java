// Stand-in for Floodgate's org.geysermc.floodgate.api.FloodgateApi: only the members AxoDisplay
// calls, plus setInstance for the stand-in Floodgate plug-in.
package org.geysermc.floodgate.api;

import java.util.UUID;

public interface FloodgateApi {

    /** The installed instance, or null when none is installed. */
    static FloodgateApi getInstance() {
        return InstanceHolder.api;
    }

    /** Installs the instance getInstance returns (null removes it). */
    static void setInstance(FloodgateApi api) {
        InstanceHolder.api = api;
    }

    boolean isFloodgatePlayer(UUID uuid);
}
