// Stand-in for Apollo's com.lunarclient.apollo.recipients.Recipients: ofEveryone(), every Apollo player.
package com.lunarclient.apollo.recipients;

import com.lunarclient.apollo.Apollo;
import com.lunarclient.apollo.player.ApolloPlayer;

import java.util.function.Consumer;

public final class Recipients {
    private static final Recipients EVERYONE = new Recipients();

    private Recipients() {
    }

    public static Recipients ofEveryone() {
        return EVERYONE;
    }

    public void forEach(Consumer<ApolloPlayer> action) {
        Apollo.getPlayerManager().getPlayers().forEach(action);
    }
}
