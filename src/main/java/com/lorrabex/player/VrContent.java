/*
 * Describes VR content as a label plus projection, stereo layout and lens field of view, with a
 * fixed preset table and a filename detector. detect builds a fresh instance from substrings of a
 * title or path, and indexOf maps a projection/stereo/FOV combination back to a preset's position
 * in ALL.
 */
package com.lorrabex.player;

/** 支持的 VR 内容类型（投影 + 立体布局），也是内容检测的结果 */
public final class VrContent {
    /** 顺序：平面 → 180 系列 → 鱼眼系列 → 360 系列 */
    public static final VrContent[] ALL = {
            new VrContent("平面 2D", 0, 0, 180),
            new VrContent("180° SBS", 1, 1, 180),
            new VrContent("180° 2D", 1, 0, 180),
            new VrContent("180° TB", 1, 2, 180),
            new VrContent("鱼眼 180", 3, 1, 180),
            new VrContent("鱼眼 200", 3, 1, 200),
            new VrContent("鱼眼 220", 3, 1, 220),
            new VrContent("360° SBS", 2, 1, 180),
            new VrContent("360° 2D", 2, 0, 180),
    };

    public final String label;
    public final int projection; // 0平面 1半球 2全球 3鱼眼
    public final int stereo;     // 0单目 1SBS左右 2TB上下
    public final int lensFov;

    private VrContent(String label, int projection, int stereo, int lensFov) {
        this.label = label;
        this.projection = projection;
        this.stereo = stereo;
        this.lensFov = lensFov;
    }

    /**
     * Lens FOV is compared only for fisheye (projection 3). indexOf(3, 1, 200) gives 5 and
     * indexOf(1, 1, x) gives 1 for any x. Combinations not in ALL, such as 360 top-bottom (2, 2),
     * give -1.
     */
    public static int indexOf(int projection, int stereo, int lensFov) {
        for (int i = 0; i < ALL.length; i++) {
            VrContent v = ALL[i];
            if (v.projection == projection && v.stereo == stereo
                    && (projection != Prefs.PROJ_FISHEYE || v.lensFov == lensFov)) return i;
        }
        return -1;
    }

    /**
     * 从标题/路径识别内容类型。
     * @param allowUnknown 识别不出时返回 null（让用户选），否则默认 2D
     */
    public static VrContent detect(String titleOrPath, boolean allowUnknown) {
        String n = (titleOrPath == null ? "" : titleOrPath.toLowerCase(java.util.Locale.US));
        boolean fisheye = n.contains("fisheye") || n.contains("mkx") || n.contains("vrca");
        // "ou" counts only as a word of its own, so "tour" or "house" is not top-bottom.
        boolean tb = n.contains("_tb") || n.contains("tb_") || n.matches(".*(^|[^a-z])ou([^a-z]|$).*")
                || n.contains("topbottom") || n.contains("top-bottom");
        boolean sbs = n.contains("sbs") || n.contains("_lr") || n.contains("lr_")
                || n.contains("side-by-side") || n.contains("sidebyside");
        // FOV is used only by fisheye results: any "220" wins, then any "200", and fisheye names
        // without "180" default to 200.
        int fov = 180;
        if (n.contains("mkx220") || n.contains("vrca220") || n.contains("220")) fov = 220;
        else if (n.contains("mkx200") || n.contains("200")) fov = 200;
        else if (fisheye && !n.contains("180")) fov = 200;

        // Fisheye outranks 360, which outranks 180, and top-bottom outranks side-by-side.
        // "clip_mkx200" gives fisheye 200 with stereo 1, matching preset 5.
        if (fisheye) {
            return new VrContent("鱼眼 " + fov, 3, tb ? 2 : 1, fov);
        } else if (n.contains("360")) {
            return new VrContent("360°", 2, tb ? 2 : (sbs ? 1 : 0), 180);
        } else if (n.contains("180")) {
            return new VrContent("180°", 1, tb ? 2 : (sbs ? 1 : 0), 180);
        }
        return allowUnknown ? null : new VrContent("平面 2D", 0, 0, 180);
    }
}
