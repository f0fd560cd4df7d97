/*
 * Holds one local video or image and turns its fields into display text: content tags guessed from
 * the title, a resolution and size line, and duration strings.
 */
package com.lorrabex.player;

import android.net.Uri;

/** 一条本地视频 */
public class VideoItem {
    public long id;
    public Uri uri;
    public String title;
    public String path;
    public long durationMs;
    public long sizeBytes;
    public int width, height;
    public long dateAdded;
    public boolean isImage;
    public boolean picked; // 用户选取的文件，缩略图不走 MediaStore 路径

    /** 根据文件名猜是不是 VR / 全景 / 鱼眼内容（启发式） */
    public boolean looksVr() {
        // Lower-cases with a fixed locale and matches substrings anywhere, so "ou" or "vr" inside
        // any word counts; a null title matches nothing.
        String n = title == null ? "" : title.toLowerCase(java.util.Locale.US);
        return n.contains("180") || n.contains("360") || n.contains("vr")
                || n.contains("sbs") || n.contains("3d") || n.contains("fisheye")
                || n.contains("mkx") || n.contains("_tb") || n.contains("ou")
                || n.contains("pano") || n.contains("equirect");
    }

    public String tagText() {
        String n = title == null ? "" : title.toLowerCase(java.util.Locale.US);
        // Checks run in order, images first and 360 before 180, so "dome_180_360" gets 360°.
        if (isImage) return "图片";
        if (n.contains("360")) return "360°";
        if (n.contains("180")) return "180°";
        if (n.contains("sbs")) return "SBS";
        if (n.contains("fisheye") || n.contains("mkx")) return "FISHEYE";
        return "";
    }

    public String metaText() {
        StringBuilder sb = new StringBuilder();
        if (width > 0 && height > 0) sb.append(width).append("×").append(height).append("  ·  ");
        sb.append(formatSize(sizeBytes));
        return sb.toString();
    }

    public static String formatSize(long bytes) {
        if (bytes <= 0) return "--";
        // Binary units: 734003200 bytes (700 MiB) gives "700 MB" and 1.5 GiB gives "1.5 GB".
        double gb = bytes / (1024.0 * 1024 * 1024);
        if (gb >= 1) return String.format(java.util.Locale.US, "%.1f GB", gb);
        return String.format(java.util.Locale.US, "%.0f MB", bytes / (1024.0 * 1024));
    }

    public static String formatTime(long ms) {
        if (ms < 0) ms = 0;
        long s = ms / 1000;
        // 3725000 ms gives s = 3725, h = 1, m = 2, sec = 5, so "1:02:05". Under an hour, 65000 ms
        // gives "01:05", and negatives show "00:00".
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        if (h > 0) return String.format(java.util.Locale.US, "%d:%02d:%02d", h, m, sec);
        return String.format(java.util.Locale.US, "%02d:%02d", m, sec);
    }
}
