// Stand-in for HMCCosmetics' com.hibiscusmc.hmccosmetics.cosmetic.CosmeticSlot: only the slot
// AxoDisplay reads.
package com.hibiscusmc.hmccosmetics.cosmetic;

public enum CosmeticSlot {
    HELMET
}
