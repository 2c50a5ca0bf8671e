// Stand-in for Floodgate's org.geysermc.floodgate.api.InstanceHolder: holds the installed FloodgateApi.
package org.geysermc.floodgate.api;

final class InstanceHolder {
    static volatile FloodgateApi api;

    private InstanceHolder() {}
}
