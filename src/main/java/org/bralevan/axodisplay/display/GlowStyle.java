/*
 * Describes an animated glow colour that is validated on construction, parsed from a
 * colon-separated text form, and sampled per tick. The colour is computed from the tick and speed
 * alone, so it carries no state between ticks.
 */
package org.bralevan.axodisplay.display;

import java.util.List;

import org.bukkit.Color;

public record GlowStyle(String type, double speed, List<String> colors) {
    /**
     * Copies the colour list, then rejects non-finite or negative speeds, unknown types, gradients
     * with fewer than two colours, and colours not in #RRGGBB form.
     */
    public GlowStyle { colors=List.copyOf(colors); if(!Double.isFinite(speed)||speed<0)throw new IllegalArgumentException("Invalid glow speed"); if(!List.of("fixed","rainbow","gradient","off").contains(type))throw new IllegalArgumentException("Invalid glow type"); if(type.equals("gradient")&&colors.size()<2)throw new IllegalArgumentException("Gradient requires two colors"); for(String c:colors)if(!c.matches("#[0-9a-fA-F]{6}"))throw new IllegalArgumentException("Glow color requires #RRGGBB"); }
    /**
     * Splits into at most three parts; "fixed" needs exactly two and "gradient" exactly three,
     * while "rainbow" may omit its speed and defaults to 1.
     */
    public static GlowStyle parse(String spec) { if(spec==null||spec.isBlank())throw new IllegalArgumentException("Empty glow specification"); if(spec.equals("off"))return new GlowStyle("off",0,List.of()); String[] p=spec.split(":",3); if((p[0].equals("fixed")&&p.length!=2)||(p[0].equals("gradient")&&p.length!=3))throw new IllegalArgumentException("Incomplete glow specification"); return switch(p[0]){case "fixed"->new GlowStyle("fixed",0,List.of(p[1]));case "rainbow"->new GlowStyle("rainbow",p.length>1?Double.parseDouble(p[1]):1,List.of());case "gradient"->new GlowStyle("gradient",Double.parseDouble(p[1]),List.of(p[2].split(",")));default->throw new IllegalArgumentException("Use fixed:#RRGGBB, rainbow:speed, gradient:speed:#RRGGBB,#RRGGBB, off");}; }
    /**
     * For a gradient with speed 2 at tick 75, position is 1.5, so two colours give index 1 and
     * fraction 0.5, halfway from the second colour back to the first.
     */
    public Color color(long tick){ if(type.equals("fixed"))return color(colors.get(0)); if(type.equals("rainbow"))return Color.fromRGB(java.awt.Color.HSBtoRGB((float)(tick*speed/100.0%1.0),1,1)&0xffffff); if(type.equals("off"))return Color.WHITE; double position=tick*speed/100.0; int index=(int) Math.floor(position)%colors.size(); double fraction=position-Math.floor(position); Color a=color(colors.get(index)), b=color(colors.get((index+1)%colors.size())); return Color.fromRGB((int)(a.getRed()+(b.getRed()-a.getRed())*fraction),(int)(a.getGreen()+(b.getGreen()-a.getGreen())*fraction),(int)(a.getBlue()+(b.getBlue()-a.getBlue())*fraction)); }
    /**
     * Strips the leading '#' and reads the six hex digits as one RGB integer.
     */
    private static Color color(String c){ return Color.fromRGB(Integer.parseInt(c.substring(1),16)); }
}
