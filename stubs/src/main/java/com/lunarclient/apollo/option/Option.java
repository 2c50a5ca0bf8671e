// Stand-in for Apollo's com.lunarclient.apollo.option.Option: a mod setting, by its key.
package com.lunarclient.apollo.option;

public record Option(String key) {
}
