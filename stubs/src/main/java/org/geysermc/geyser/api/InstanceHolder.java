// Stand-in holder of the installed org.geysermc.geyser.api.GeyserApi (Geyser keeps it elsewhere).
package org.geysermc.geyser.api;

final class InstanceHolder {
    static volatile GeyserApi api;

    private InstanceHolder() {}
}
