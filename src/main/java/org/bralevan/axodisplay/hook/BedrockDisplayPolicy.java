/*
 * Decides whether a display layer may be shown to a viewer: Bedrock viewers get only TEXT layers,
 * and a platform of JAVA or BEDROCK restricts a layer to that kind of viewer.
 */
package org.bralevan.axodisplay.hook;

import org.bralevan.axodisplay.config.DisplayLayerTemplate;

public final class BedrockDisplayPolicy {

    private BedrockDisplayPolicy() {}

    public static boolean supports(DisplayLayerTemplate.Type type, boolean bedrockViewer) {
        return !bedrockViewer || type == DisplayLayerTemplate.Type.TEXT;
    }

    public static boolean supports(DisplayLayerTemplate layer, boolean bedrockViewer) {
        if (layer == null) return false;
        // Enforce platform-based rendering policy before checking Bedrock type compatibility.
        if (layer.platform().equals("JAVA") && bedrockViewer) return false;
        if (layer.platform().equals("BEDROCK") && !bedrockViewer) return false;
        // Any other platform value falls through to the type check alone.
        return supports(layer.type(), bedrockViewer);
    }
}
