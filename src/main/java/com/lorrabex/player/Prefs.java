package com.lorrabex.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Prefs {
    private static Prefs instance;
    private final SharedPreferences sp;
    private final Context app;

    private Prefs(Context c) {
        app = c.getApplicationContext();
        sp = app.getSharedPreferences("lorrabex", Context.MODE_PRIVATE);
    }

    public static synchronized Prefs get(Context c) {
        if (instance == null) instance = new Prefs(c);
        return instance;
    }

    // projection: 0=flat 1=180 2=360 3=fisheye
    public static final int PROJ_FLAT = 0;
    public static final int PROJ_180 = 1;
    public static final int PROJ_360 = 2;
    public static final int PROJ_FISHEYE = 3;
    public int projection() { return sp.getInt("projection", PROJ_180); }
    public void setProjection(int v) { sp.edit().putInt("projection", v).apply(); }

    // stereo: 0=off 1=sbs(side-by-side) 2=tb(top-bottom)
    public static final int STEREO_OFF = 0;
    public static final int STEREO_SBS = 1;
    public static final int STEREO_TB = 2;
    public int stereo() { return sp.getInt("stereo", STEREO_OFF); }
    public void setStereo(int v) { sp.edit().putInt("stereo", v).apply(); }

    // eye selection for stereo: 0=left 1=right 2=dual(render both)
    public static final int EYE_LEFT = 0;
    public static final int EYE_RIGHT = 1;
    public static final int EYE_DUAL = 2;
    public int eye() { return sp.getInt("eye", EYE_LEFT); }
    public void setEye(int v) { sp.edit().putInt("eye", v).apply(); }

    public static final int DEF_FOV = 50;
    public int fov() { return sp.getInt("fov2", DEF_FOV); }
    public void setFov(int v) { sp.edit().putInt("fov2", v).apply(); }

    // lens FOV in degrees, clamped to 150..220 on save
    public static final int DEF_LENS_FOV = 180;
    public int lensFov() { return sp.getInt("lensFov", DEF_LENS_FOV); }
    public void setLensFov(int v) {
        sp.edit().putInt("lensFov", Math.max(150, Math.min(220, v))).apply();
    }

    public static final int DEF_SCREEN_SIZE = 200;
    public static final int DEF_DISTANCE = 100;
    public int screenSize() { return sp.getInt("screenSize2", DEF_SCREEN_SIZE); }
    public void setScreenSize(int v) { sp.edit().putInt("screenSize2", v).apply(); }
    public int distance() { return sp.getInt("distance", DEF_DISTANCE); }
    public void setDistance(int v) { sp.edit().putInt("distance", v).apply(); }
    public void resetScreenField() {
        sp.edit().putInt("fov2", DEF_FOV)
                 .putInt("screenSize2", DEF_SCREEN_SIZE)
                 .putInt("distance", DEF_DISTANCE)
                 .apply();
    }

    // screen curvature: 0 = flat
    public int curvature() { return sp.getInt("curvature", 0); }
    public void setCurvature(int v) { sp.edit().putInt("curvature", v).apply(); }

    // 0 Off, 1 Cover, 2 Contain; falls back to the legacy "fitScreen" flag.
    public static final int FIT_OFF = 0;
    public static final int FIT_COVER = 1;
    public static final int FIT_CONTAIN = 2;
    public int fitMode() {
        if (!sp.contains("fitMode")) {
            return sp.getBoolean("fitScreen", false) ? FIT_COVER : FIT_OFF;
        }
        return sp.getInt("fitMode", FIT_OFF);
    }
    public void setFitMode(int v) {
        sp.edit().putInt("fitMode", v).remove("fitScreen").apply();
    }

    // interpupillary distance in mm
    public static final int DEF_IPD = 63;
    public int ipd() { return sp.getInt("ipd", DEF_IPD); }
    public void setIpd(int v) { sp.edit().putInt("ipd", v).apply(); }

    // head tracking source: 0=glasses 1=phone 2=off
    public static final int TRACK_GLASSES = 0;
    public static final int TRACK_PHONE = 1;
    public static final int TRACK_OFF = 2;
    public int tracking() { return sp.getInt("tracking", TRACK_GLASSES); }
    public void setTracking(int v) { sp.edit().putInt("tracking", v).apply(); }

    public boolean showStats() { return sp.getBoolean("stats", false); }
    public void setShowStats(boolean v) { sp.edit().putBoolean("stats", v).apply(); }

    // screen roll
    public int roll() { return sp.getInt("roll", 0); }
    public void setRoll(int v) { sp.edit().putInt("roll", v).apply(); }

    // ids of entries the user has hidden
    public Set<String> hiddenIds() {
        Set<String> s = sp.getStringSet("hiddenIds", null);
        return s == null ? new HashSet<String>() : new HashSet<>(s);
    }
    public void setHiddenIds(Set<String> ids) {
        sp.edit().putStringSet("hiddenIds", ids).apply();
    }

    // ids of entries in the user's library
    public Set<String> libraryIds() {
        Set<String> s = sp.getStringSet("libraryIds", null);
        return s == null ? new HashSet<String>() : new HashSet<>(s);
    }
    public void setLibraryIds(Set<String> ids) {
        sp.edit().putStringSet("libraryIds", new HashSet<>(ids)).commit();
    }

    public boolean librarySeeded() { return sp.getBoolean("librarySeeded", false); }
    public void setLibrarySeeded(boolean v) { sp.edit().putBoolean("librarySeeded", v).commit(); }

    /**
     * Entries the user picked, each stored as the id, a \u0001 separator, then the entry.
     *
     * Backed by PickedStore (a text file in the app's files dir). When the file
     * is empty and no migration has happened yet, any legacy SharedPreferences
     * entries are copied into the file.
     */
    public Set<String> pickedEntries() {
        Set<String> s = PickedStore.load(app);
        if (s.isEmpty() && !sp.getBoolean("pickedMigrated", false)) {
            Set<String> legacy = sp.getStringSet("pickedEntries", null);
            if (legacy != null && !legacy.isEmpty()) {
                s.addAll(legacy);
                PickedStore.save(app, s);
            }
            sp.edit().putBoolean("pickedMigrated", true).commit();
        }
        return s;
    }
    public void setPickedEntries(Set<String> ids) {
        Set<String> snapshot = new HashSet<>(ids);
        PickedStore.save(app, snapshot);
        // Also mirrored to the legacy SharedPreferences key.
        sp.edit().putStringSet("pickedEntries", new HashSet<>(snapshot))
                 .putBoolean("pickedMigrated", true)
                 .commit();
    }

    /** Rows are the id, a \u0001 separator, then the entry; the latest entry for an id wins. */
    public void addPickedEntries(List<String> rows) {
        Set<String> next = pickedEntries();
        for (String row : rows) {
            String id = row.split(PickedMedia.SEP, -1)[0];
            Iterator<String> it = next.iterator();
            while (it.hasNext()) if (it.next().startsWith(id + PickedMedia.SEP)) it.remove();
            next.add(row);
        }
        setPickedEntries(next);
    }

    public void removePickedEntry(String id) {
        Set<String> next = pickedEntries();
        Iterator<String> it = next.iterator();
        while (it.hasNext()) if (it.next().startsWith(id + PickedMedia.SEP)) it.remove();
        setPickedEntries(next);
    }

    /** True once the sample entries have been purged. */
    public boolean samplesPurged() { return sp.getBoolean("samplesPurged", false); }
    public void setSamplesPurged(boolean v) { sp.edit().putBoolean("samplesPurged", v).commit(); }

    // swap left/right eyes
    public boolean eyeSwap() { return sp.getBoolean("eyeSwap", false); }
    public void setEyeSwap(boolean v) { sp.edit().putBoolean("eyeSwap", v).apply(); }

    // flip vertically
    public boolean flipY() { return sp.getBoolean("flipY", false); }
    public void setFlipY(boolean v) { sp.edit().putBoolean("flipY", v).apply(); }

    /** Brightness override: -1 = system default. */
    public int screenBrightness() { return sp.getInt("screenBrightness", -1); }
    public void setScreenBrightness(int v) { sp.edit().putInt("screenBrightness", v).apply(); }

    // ── Video color adjustments ──
    /** Contrast percent: 100 = unchanged */
    public int contrast() { return sp.getInt("contrast", 100); }
    public void setContrast(int v) { sp.edit().putInt("contrast", v).apply(); }

    /** Saturation percent: 100 = unchanged */
    public int saturation() { return sp.getInt("saturation", 100); }
    public void setSaturation(int v) { sp.edit().putInt("saturation", v).apply(); }

    /** Hue rotation: 0 = unchanged */
    public int hue() { return sp.getInt("hue", 0); }
    public void setHue(int v) { sp.edit().putInt("hue", v).apply(); }

    // decoder: 0=Auto 1=Hardware (forced) 2=Software (forced)
    public static final int DEC_AUTO = 0;
    public static final int DEC_HW = 1;
    public static final int DEC_SW = 2;
    public int decoder() { return sp.getInt("decoder", DEC_AUTO); }
    public void setDecoder(int v) { sp.edit().putInt("decoder", v).apply(); }

    /** Whether the privacy notice has been accepted. */
    public boolean privacyAccepted() { return sp.getBoolean("privacyAccepted", false); }
    public void setPrivacyAccepted(boolean v) { sp.edit().putBoolean("privacyAccepted", v).commit(); }
}
