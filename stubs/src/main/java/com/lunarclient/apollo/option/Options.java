// Stand-in for Apollo's com.lunarclient.apollo.option.Options: set(player, option, value) sends a mod
// setting to that player's client, logged as "[Apollo-Bukkit] Bob <- ModSetting nametag.enabled=false".
package com.lunarclient.apollo.option;

import com.lunarclient.apollo.player.ApolloPlayer;

import java.util.logging.Logger;

public class Options {
    private final Logger logger;

    public Options(Logger logger) {
        this.logger = logger;
    }

    public void set(ApolloPlayer player, Option option, Object value) {
        logger.info(player.getName() + " <- ModSetting " + option.key() + "=" + value);
    }
}
