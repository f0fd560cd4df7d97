package com.lorrabex.player;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.InputStream;
import java.util.Locale;

/**
 * 把选中的文件（URI + 元数据）编码成一个字符串，或从该字符串解析回 VideoItem；
 * 并可从 URI 补全元数据。
 */
public final class PickedMedia {

    static final String SEP = "\u0001";

    private PickedMedia() {}

    // 用 SEP 做分隔，编码 7 段。
    public static String encode(VideoItem it) {
        return it.uri.toString() + SEP
                + sanitize(it.title) + SEP
                + (it.isImage ? "1" : "0") + SEP
                + it.sizeBytes + SEP
                + it.width + SEP
                + it.height + SEP
                + it.dateAdded;
    }

    // 把标题里的换行/回车压平成空格。
    private static String sanitize(String t) {
        if (t == null) return "";
        return t.replace('\n', ' ').replace('\r', ' ');
    }

    /** 解析回 VideoItem；失败返回 null */
    public static VideoItem decode(String s) {
        if (s == null) return null;
        String[] f = s.split(SEP, -1);
        if (f.length < 7) return null;
        try {
            VideoItem it = new VideoItem();
            it.uri = Uri.parse(f[0]);
            it.title = f[1];
            it.isImage = "1".equals(f[2]);
            it.sizeBytes = Long.parseLong(f[3]);
            it.width = Integer.parseInt(f[4]);
            it.height = Integer.parseInt(f[5]);
            it.dateAdded = Long.parseLong(f[6]);
            it.picked = true;
            it.id = f[0].hashCode();
            return it;
        } catch (Exception e) {
            return null;
        }
    }

    /** 从 URI 补全元数据（大小/名称/分辨率）；取不到时用默认值 */
    public static VideoItem describe(Context ctx, Uri uri) {
        VideoItem it = new VideoItem();
        it.uri = uri;
        it.picked = true;
        it.id = uri.toString().hashCode();
        it.dateAdded = System.currentTimeMillis() / 1000;

        // 名称 + 大小
        String name = null;
        long size = 0;
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (c != null && c.moveToFirst()) {
                int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int si = c.getColumnIndex(OpenableColumns.SIZE);
                if (ni >= 0) name = c.getString(ni);
                if (si >= 0) size = c.getLong(si);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        if (name == null || name.length() == 0) {
            name = uri.getLastPathSegment();
        }
        it.title = name != null ? name : "未命名";
        it.sizeBytes = size;

        // 扩展名 / MIME 判图片
        String mime = null;
        try { mime = ctx.getContentResolver().getType(uri); } catch (Exception ignored) {}
        String lower = it.title.toLowerCase(Locale.US);
        it.isImage = (mime != null && mime.startsWith("image/"))
                || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".webp") || lower.endsWith(".bmp") || lower.endsWith(".gif")
                || lower.endsWith(".heic") || lower.endsWith(".heif") || lower.endsWith(".avif")
                || lower.endsWith(".jfif");

        // 图片取宽高
        if (it.isImage) {
            InputStream is = null;
            try {
                is = ctx.getContentResolver().openInputStream(uri);
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, o);
                it.width = o.outWidth;
                it.height = o.outHeight;
            } catch (Exception ignored) {
            } finally {
                closeQuietly(is);
            }
        }
        return it;
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) { try { is.close(); } catch (Exception ignored) {} }
    }
}
