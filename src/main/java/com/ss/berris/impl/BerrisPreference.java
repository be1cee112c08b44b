/*
 * Wraps the "berris" SharedPreferences file with typed getters and setters for premium, promotion,
 * push, widget, ad and theme-check state. The constructor stamps a promotion end time 48 hours
 * after the first construction and keeps it afterwards, so the window runs from first use rather
 * than from each call. Every setter writes with apply, so the value is readable at once in this
 * process while the disk write happens asynchronously.
 */
package com.ss.berris.impl;

import android.content.Context;
import android.content.SharedPreferences;

public class BerrisPreference {
    /**
     * 48 hours in milliseconds: 48 × 60 × 60 × 1000 = 172,800,000.
     */
    private static final long PROMOTION_DURATION = 48L * 60 * 60 * 1000;
    private final SharedPreferences sp;

    public BerrisPreference(Context context) {
        sp = context.getSharedPreferences("berris", Context.MODE_PRIVATE);
        if (!sp.contains("promotionEndTime")) {
            sp.edit().putLong("promotionEndTime", System.currentTimeMillis() + PROMOTION_DURATION).apply();
        }
    }

    public long getPromotionEndTime() {
        // The default 0 applies only if the key is absent, which the constructor prevents.
        return sp.getLong("promotionEndTime", 0);
    }

    public boolean isPremiumVIP() {
        return sp.getBoolean("premiumVIP", false);
    }

    public void setPremiumVIP(boolean vip) {
        sp.edit().putBoolean("premiumVIP", vip).apply();
    }

    public String getOriginal() {
        return sp.getString("original", null);
    }

    public void setOriginal(String original) {
        sp.edit().putString("original", original).apply();
    }

    public long getReceivePushTime() {
        return sp.getLong("receivePushTime", 0);
    }

    public void setReceivePushTime(long time) {
        sp.edit().putLong("receivePushTime", time).apply();
    }

    public boolean isUnlockWidget4Free() {
        return sp.getBoolean("unlockWidget4Free", false);
    }

    public void setUnlockWidget4Free() {
        // This only ever sets true; nothing in this class clears it.
        sp.edit().putBoolean("unlockWidget4Free", true).apply();
    }

    public boolean isAdBlocked() {
        return sp.getBoolean("adBlocked", false);
    }

    public void setAdBlocked(boolean blocked) {
        sp.edit().putBoolean("adBlocked", blocked).apply();
    }

    public boolean isConfigurable() {
        // Defaults to true, and this class has no setter for it.
        return sp.getBoolean("configurable", true);
    }

    public long getLastThemesCheckTime() {
        return sp.getLong("lastThemesCheckTime", 0);
    }

    public void updateLastThemesCheckTime() {
        sp.edit().putLong("lastThemesCheckTime", System.currentTimeMillis()).apply();
    }
}
