// Stand-in for Apollo's com.lunarclient.apollo.module.nametag.Nametag: the lines and visibility
// override of a name tag, made with builder().
package com.lunarclient.apollo.module.nametag;

import java.util.List;

import net.kyori.adventure.text.Component;

public record Nametag(List<Component> lines, NametagVisibilityOverride visibilityOverride) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Component> lines = List.of();
        private NametagVisibilityOverride visibilityOverride;

        public Builder lines(List<Component> lines) {
            this.lines = List.copyOf(lines);
            return this;
        }

        public Builder visibilityOverride(NametagVisibilityOverride visibilityOverride) {
            this.visibilityOverride = visibilityOverride;
            return this;
        }

        public Nametag build() {
            return new Nametag(lines, visibilityOverride);
        }
    }
}
