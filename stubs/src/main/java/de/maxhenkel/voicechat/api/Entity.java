// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.Entity: only the members AxoDisplay calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Entity {

    UUID getUuid();
}
