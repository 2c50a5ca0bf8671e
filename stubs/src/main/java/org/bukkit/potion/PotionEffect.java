// Stand-in for Bukkit's org.bukkit.potion.PotionEffect: an effect type with duration and amplifier.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    /**
     * A null type is accepted here, unlike Bukkit, which throws IllegalArgumentException.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }

    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }

    @Override
    public String toString() { return type + ":" + duration + "t*" + (amplifier + 1); }
}
