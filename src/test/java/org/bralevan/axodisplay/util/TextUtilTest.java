package org.bralevan.axodisplay.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.junit.jupiter.api.Test;

class TextUtilTest {

    @Test
    void legacyCodesMixWithMiniMessageAndSerializeBackToSectionCodes() {
        assertEquals("§aHola §lmundo", TextUtil.toLegacy(TextUtil.parse("&aHola <bold>mundo</bold>")));
        assertEquals("§x§f§f§0§0§0§0x", TextUtil.toLegacy(TextUtil.parse("&#FF0000x")));
        // Placeholder output in Bukkit's hex form, and a colour code ending earlier decorations.
        assertEquals("§x§1§2§3§4§5§6a§c§lb§9c",
                TextUtil.toLegacy(TextUtil.parse("§x§1§2§3§4§5§6a&c&lb§9c")));
        assertEquals("§6<gold> & co", TextUtil.toLegacy(TextUtil.parse("<gold>\\<gold> & co")));
    }

    @Test
    void resolverOperatorAppliesWithoutMiniPlaceholdersAndFailuresGivePlainText() {
        TagResolver who = TagResolver.resolver("who", Tag.selfClosingInserting(Component.text("Ana")));
        Component named = TextUtil.parse("<who>!", null, resolver -> TagResolver.resolver(resolver, who));
        assertEquals("Ana!", TextUtil.toLegacy(named));
        Component failed = TextUtil.parse("&a<who>", null, resolver -> {
            throw new IllegalStateException("fallo");
        });
        assertEquals(Component.text("&a<who>"), failed);
        assertEquals(Component.empty(), TextUtil.parse(null));
    }
}
