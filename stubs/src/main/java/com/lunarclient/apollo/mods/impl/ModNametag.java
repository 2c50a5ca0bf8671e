// Stand-in for Apollo's com.lunarclient.apollo.mods.impl.ModNametag: the Nametag mod's settings
// AxoDisplay sets.
package com.lunarclient.apollo.mods.impl;

import com.lunarclient.apollo.option.Option;

public final class ModNametag {
    public static final Option ENABLED = new Option("nametag.enabled");
    public static final Option NAMETAG = new Option("nametag.nametag");
    public static final Option TOGGLE_NAMETAGS = new Option("nametag.toggle-nametags");
    public static final Option HIDE_NAMETAG_F5PASSENGERS = new Option("nametag.hide-nametag-f5-passengers");

    private ModNametag() {
    }
}
