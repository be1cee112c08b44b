/*
 * Reads and writes the launcher's own settings in one private preferences file: first-time flags,
 * counters, user points, terminal look, keyboard options, text colors, campaign records and theme
 * history. Each put helper writes one key through apply(). The value reads back at once
 * in-process, and the disk write follows later. Keyboard getters fall back to a KeyboardTheme's
 * defaults when nothing is stored. getCurrentKeyboardStyle bundles those values into JSON, which
 * saveRestoredKeyboardStyle keeps as a restore point. resetLook removes only the look keys, so
 * counters, points and flags survive it.
 */
package indi.shinado.piping.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.aris.KeyboardTheme;
import com.ss.aris.open.console.functionality.ITextureAris;

import org.json.JSONException;
import org.json.JSONObject;

public class InternalConfigs {
    /**
     * This object supplies defaults only for keys that were never stored. Changing its values
     * changes what users who never set a value see.
     */
    private static final KeyboardTheme KEYBOARD = new KeyboardTheme();
    /**
     * These are the keys that resetLook removes. A new look setting must be listed here, or a
     * reset leaves it in place. floatingWindow is listed, so the popup window choice resets too.
     */
    private static final String[] LOOK = {"typeface", "startUpItems", "iconPack", "iconPackColor", "inputMethod",
            "keyboardButtonColor", "keyboardBackground", "keyboardTextColor", "keyboardStyle", "displaySymbols",
            "keyboardLayout", "keyboardSound", "keyboardVibrate", "textSize", "floatingWindow"};
    /**
     * Every key of this class lives in this one file. Prefixes such as used_, points_, color_,
     * displayed_ and campaignTime_ keep the per-key entries apart.
     */
    private final SharedPreferences sp;

    public InternalConfigs(Context context) {
        sp = context.getSharedPreferences("configs", Context.MODE_PRIVATE);
    }

    /**
     * Each helper opens its own editor and applies one value. Two calls in a row are two separate
     * writes, not one combined change.
     */
    private void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    private void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    /** Removes what a theme, the settings screen and the config dialogs set; records, points and flags stay. */
    public void resetLook() {
        // One editor gathers all removals and applies them together, so the whole look resets in a
        // single change.
        SharedPreferences.Editor editor = sp.edit();
        for (String key : LOOK) editor.remove(key);
        // The keys follow the same color_ plus enum name pattern as getTextColor and setTextColor,
        // for example color_THEME.
        for (ITextureAris.ColorType type : ITextureAris.ColorType.values()) editor.remove("color_" + type.name());
        editor.apply();
    }

    /**
     * Reading consumes the flag. The first call for a key returns true and marks it used, and
     * every later call returns false.
     */
    public boolean isFirstTimeUsing(String key) {
        boolean first = isFirstTimeWith(key);
        if (first) clearFirstTimeWith(key);
        return first;
    }

    /**
     * This reads without consuming. The stored flag means used, so an absent key reads as first
     * time.
     */
    public boolean isFirstTimeWith(String key) {
        return !sp.getBoolean("used_" + key, false);
    }

    public void clearFirstTimeWith(String key) {
        putBoolean("used_" + key, true);
    }

    /**
     * Each call increments before returning, so the first call yields 1 and the second 2. Reading
     * the count always bumps it.
     */
    public int getReportTimes() {
        int times = sp.getInt("reportTimes", 0) + 1;
        putInt("reportTimes", times);
        return times;
    }

    /**
     * The step starts at 0. nextTutorialStep stores and returns the incremented value, so 0
     * becomes 1.
     */
    public int tutorialStep() {
        return sp.getInt("tutorialStep", 0);
    }

    public int nextTutorialStep() {
        int step = tutorialStep() + 1;
        putInt("tutorialStep", step);
        return step;
    }

    /**
     * Points are kept per key under points_ plus the key and read as 0 when unset.
     * updateUserPoints overwrites the value and does not add to it.
     */
    public int getUserPoints(String key) {
        return sp.getInt("points_" + key, 0);
    }

    public void updateUserPoints(String key, int points) {
        putInt("points_" + key, points);
    }

    /**
     * Puts fonts/ before the stored name or, if none is stored, before the argument, so x.ttf
     * gives fonts/x.ttf. The setter stores the bare name.
     */
    public String getTerminalTypeface(String typeface) {
        return "fonts/" + sp.getString("typeface", typeface);
    }

    public void setTerminalTypeface(String typeface) {
        putString("typeface", typeface);
    }

    /**
     * An empty string means unset. ConfigTest reads plugin ids joined by semicolons, for example
     * 55;57.
     */
    public String getStartUpItems() {
        return sp.getString("startUpItems", "");
    }

    public void setStartUpItems(String items) {
        putString("startUpItems", items);
    }

    public void setIconPack(String pack) {
        putString("iconPack", pack);
    }

    public void setIconPackApplyColor(boolean apply) {
        putBoolean("iconPackColor", apply);
    }

    /**
     * Without a stored value, this falls back to the KeyboardTheme input method.
     */
    public int getInputMethod() {
        return sp.getInt("inputMethod", KEYBOARD.getInputMethod());
    }

    public void setInputMethod(int method) {
        putInt("inputMethod", method);
    }

    /**
     * The no-argument form uses the KeyboardTheme color as its default. The overload lets callers
     * pick their own fallback, and getKeyboardStyle follows the same pair pattern.
     */
    public int getKeyboardButtonColor() {
        return getKeyboardButtonColor(KEYBOARD.getKeyboardButtonColor());
    }

    public int getKeyboardButtonColor(int def) {
        return sp.getInt("keyboardButtonColor", def);
    }

    public void setKeyboardButtonColor(int color) {
        putInt("keyboardButtonColor", color);
    }

    public int getKeyboardBackground() {
        return sp.getInt("keyboardBackground", KEYBOARD.getKeyboardBackground());
    }

    public void setKeyboardBackground(int color) {
        putInt("keyboardBackground", color);
    }

    public int getKeyboardTextColor() {
        return sp.getInt("keyboardTextColor", KEYBOARD.getKeyboardTextColor());
    }

    public void setKeyboardTextColor(int color) {
        putInt("keyboardTextColor", color);
    }

    public int getKeyboardStyle() {
        return getKeyboardStyle(KEYBOARD.getKeyboardStyle());
    }

    public int getKeyboardStyle(int def) {
        return sp.getInt("keyboardStyle", def);
    }

    public void setKeyboardStyle(int style) {
        putInt("keyboardStyle", style);
    }

    public boolean getDisplaySymbols() {
        return sp.getBoolean("displaySymbols", KEYBOARD.getDisplaySymbols());
    }

    public void setDisplaySymbols(boolean display) {
        putBoolean("displaySymbols", display);
    }

    /**
     * The value is stored as keyboardLayout but exported as height in the style JSON, and it
     * defaults to 0.
     */
    public int getKeyboardLayout() {
        return sp.getInt("keyboardLayout", 0);
    }

    public void setKeyboardLayout(int height) {
        putInt("keyboardLayout", height);
    }

    /**
     * Key sound is on by default, while vibration below is off by default.
     */
    public boolean getKeyboardSound() {
        return sp.getBoolean("keyboardSound", true);
    }

    public void setKeyboardSound(boolean enabled) {
        putBoolean("keyboardSound", enabled);
    }

    public boolean getKeyboardVibrate() {
        return sp.getBoolean("keyboardVibrate", false);
    }

    public void setKeyboardVibrate(boolean vibrate) {
        putBoolean("keyboardVibrate", vibrate);
    }

    /**
     * The caller supplies the default here, so no KeyboardTheme fallback applies to text colors.
     */
    public int getTextColor(ITextureAris.ColorType type, int def) {
        return sp.getInt("color_" + type.name(), def);
    }

    public void setTextColor(ITextureAris.ColorType type, int color) {
        putInt("color_" + type.name(), color);
    }

    public int getTextSize(int def) {
        return sp.getInt("textSize", def);
    }

    public void setTextSize(int size) {
        putInt("textSize", size);
    }

    /**
     * Builds a snapshot of the six keyboard values, each with its fallback applied, as a JSON
     * string. AdsTest's kb string shows the shape, with keyboardLayout written as height.
     */
    public String getCurrentKeyboardStyle() {
        try {
            return new JSONObject().put("displaySymbols", getDisplaySymbols())
                    .put("keyboardStyle", getKeyboardStyle())
                    .put("keyboardTextColor", getKeyboardTextColor())
                    .put("keyboardBackground", getKeyboardBackground())
                    .put("height", getKeyboardLayout())
                    .put("keyboardButtonColor", getKeyboardButtonColor()).toString();
        } catch (JSONException e) {
            // With constant names and only int and boolean values, put cannot fail. A
            // JSONException here would mean a broken assumption, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * With nothing saved, this returns the style computed now, so applying it gives back the
     * present look.
     */
    public String getRestoredKeyboardStyle() {
        return sp.getString("restoredKeyboardStyle", getCurrentKeyboardStyle());
    }

    /**
     * Captures the current style as the restore point for a previewed keyboard. AdsTest calls it
     * before previewing a theme.
     */
    public void saveRestoredKeyboardStyle() {
        putString("restoredKeyboardStyle", getCurrentKeyboardStyle());
    }

    public int getDisplayedTime(String key) {
        return sp.getInt("displayed_" + key, 0);
    }

    /**
     * Counts per key under displayed_ plus the key, starting from 0, so the first call stores 1.
     */
    public void addDisplayedTime(String key) {
        putInt("displayed_" + key, getDisplayedTime(key) + 1);
    }

    public long getCampaignLastDisplayTime(String key) {
        return sp.getLong("campaignTime_" + key, 0);
    }

    /**
     * The time and the incremented count go through one editor, so they change together. A count
     * of 2 becomes 3.
     */
    public void updateCampaignLastDisplayTime(String key) {
        sp.edit().putLong("campaignTime_" + key, System.currentTimeMillis())
                .putInt("campaignTimes_" + key, getCampaignDisplayTimes(key) + 1).apply();
    }

    public int getCampaignDisplayTimes(String key) {
        return sp.getInt("campaignTimes_" + key, 0);
    }

    /**
     * Keeps a list of ids, each ended by a semicolon, such as "3;7;". The leading semicolon added
     * for the check lets the first id match too: theme 7 finds ";7;" in ";3;7;" and the list stays
     * the same, while theme 1 gives "3;7;1;". Without it, a check on stored "13;" for theme 3
     * would match "3;" at the end of 13. The list is written back either way.
     */
    public String applyTheme(int themeId) {
        String ids = sp.getString("appliedThemes", "");
        if (!(";" + ids).contains(";" + themeId + ";")) ids += themeId + ";";
        putString("appliedThemes", ids);
        return ids;
    }

    public int getAppliedThemesCount() {
        String ids = sp.getString("appliedThemes", "");
        // split drops trailing empty strings, so "3;7;" counts 2. The empty case is checked first
        // because "".split(";") yields one empty element.
        return ids.isEmpty() ? 0 : ids.split(";").length;
    }

    /**
     * Appends without a separator, so callers must supply their own delimiters.
     */
    public void addNewThemes(String names) {
        putString("newThemes", sp.getString("newThemes", "") + names);
    }

    public void setHasNewThemes(String previewUrl) {
        putString("newThemePreview", previewUrl);
    }

    /**
     * The restored theme defaults to an empty JSON object string, but getUnlockedTheme defaults to
     * null, so callers must handle both.
     */
    public String getRestoredTheme() {
        return sp.getString("restoredTheme", "{}");
    }

    public void setRestoredTheme(String theme) {
        putString("restoredTheme", theme);
    }

    public String getUnlockedTheme() {
        return sp.getString("unlockedTheme", null);
    }

    public void setUnlockedTheme(String theme) {
        putString("unlockedTheme", theme);
    }

    public boolean isPluginsLocked() {
        return sp.getBoolean("pluginsLocked", false);
    }

    public void setPluginsLocked(boolean locked) {
        putBoolean("pluginsLocked", locked);
    }

    /**
     * Defaults to enabled. In ConfigTest, one click on the popup window screen turns it off.
     */
    public boolean isFloatingWindowEnabled() {
        return sp.getBoolean("floatingWindow", true);
    }

    public void setFloatingWindowEnabled(boolean enabled) {
        putBoolean("floatingWindow", enabled);
    }
}
