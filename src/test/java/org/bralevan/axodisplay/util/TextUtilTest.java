package org.bralevan.axodisplay.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextUtilTest {

    @Test
    void legacyCodesMixWithMiniMessageAndSerializeBackToSectionCodes() {
        assertEquals("§aHola §lmundo", TextUtil.toLegacy(TextUtil.parse("&aHola <bold>mundo</bold>")));
        assertEquals("§x§f§f§0§0§0§0x", TextUtil.toLegacy(TextUtil.parse("&#FF0000x")));
        // Placeholder output in Bukkit's hex form, and a colour code ending earlier decorations.
        assertEquals("§x§1§2§3§4§5§6a§c§lb§9c",
                TextUtil.toLegacy(TextUtil.parse("§x§1§2§3§4§5§6a&c&lb§9c")));
    }
}
