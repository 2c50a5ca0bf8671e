// Stand-in for Apollo's com.lunarclient.apollo.module.nametag.NametagVisibilityOverride: only HIDDEN.
package com.lunarclient.apollo.module.nametag;

public enum NametagVisibilityOverride {
    HIDDEN
}
