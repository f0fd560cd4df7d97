/*
 * Backs a list of local videos and images where each row shows a title, a size line, a duration or
 * image label, an optional tag and a thumbnail. getView recycles rows through a Holder kept in the
 * row's tag and fills in the text at once. It then shows a cached thumbnail or starts a background
 * load. Loads run on a two-thread pool, land in an LRU cache keyed by the URI string and are
 * posted to the main thread, where the image view's own tag decides whether the row still shows
 * that item.
 */
package com.lorrabex.player;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VideoAdapter extends BaseAdapter {

    private final Context ctx;
    private final LayoutInflater inflater;
    private final List<VideoItem> items = new ArrayList<>();

    /**
     * sizeOf counts every bitmap as 1, so the limit 3 * 16 caps the cache at 48 thumbnails
     * whatever their pixel size, evicting the least recently used first.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(3 * 16) {
        @Override protected int sizeOf(String key, Bitmap value) { return 1; }
    };
    /**
     * Two worker threads, so at most two thumbnails decode at once and later requests queue. Idle
     * workers end after a second, so an adapter that is dropped leaves no thread behind.
     */
    private final ThreadPoolExecutor pool =
            new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private final Handler main = new Handler(Looper.getMainLooper());

    public VideoAdapter(Context ctx) {
        this.ctx = ctx;
        this.inflater = LayoutInflater.from(ctx);
        pool.allowCoreThreadTimeOut(true);
    }

    /**
     * The list must not be null; its elements are copied into the adapter's own list, so later
     * changes to the caller's list don't show here.
     */
    public void setItems(List<VideoItem> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    /** 释放缩略图缓存 */
    public void clearThumbCache() {
        cache.evictAll();
    }

    public VideoItem getItemAt(int position) {
        return items.get(position);
    }

    @Override public int getCount() { return items.size(); }
    @Override public Object getItem(int position) { return items.get(position); }
    @Override public long getItemId(int position) { return items.get(position).id; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder h;
        // No row to recycle, so inflate one and look up its child views once, keeping them in a
        // Holder set as the row's tag for later reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_video, parent, false);
            h = new Holder();
            h.thumb = convertView.findViewById(R.id.thumb);
            h.duration = convertView.findViewById(R.id.duration);
            h.title = convertView.findViewById(R.id.title);
            h.meta = convertView.findViewById(R.id.meta);
            h.tag = convertView.findViewById(R.id.tag);
            convertView.setTag(h);
        } else {
            h = (Holder) convertView.getTag();
        }

        VideoItem item = items.get(position);
        h.title.setText(item.title);
        h.meta.setText(item.metaText());
        h.duration.setText(item.isImage ? "图片" : VideoItem.formatTime(item.durationMs));

        String tag = item.tagText();
        if (tag.length() > 0) {
            h.tag.setVisibility(View.VISIBLE);
            h.tag.setText(tag);
        } else {
            h.tag.setVisibility(View.GONE);
        }

        // 缩略图
        h.thumb.setTag(item.uri.toString());
        // The URI was written into the image view's tag before this lookup, so a load begun for
        // the item this recycled row showed earlier fails its tag check and can't overwrite it.
        Bitmap cached = cache.get(item.uri.toString());
        if (cached != null) {
            h.thumb.setImageBitmap(cached);
        } else {
            h.thumb.setImageDrawable(null);
            h.thumb.setBackgroundColor(0xFF1A1A21);
            loadThumb(item, h.thumb);
        }
        return convertView;
    }

    /**
     * A null result is neither cached nor posted, so the next getView for that item tries again.
     */
    private void loadThumb(final VideoItem item, final ImageView view) {
        final String key = item.uri.toString();
        pool.execute(new Runnable() {
            @Override public void run() {
                final Bitmap bmp = load(item);
                if (bmp == null) return;
                cache.put(key, bmp);
                main.post(new Runnable() {
                    @Override public void run() {
                        // 视图可能已被复用给别的条目
                        if (key.equals(view.getTag())) view.setImageBitmap(bmp);
                    }
                });
            }
        });
    }

    /**
     * On API 29+ asks the resolver for a 480×270 thumbnail; below that, media-store items get the
     * store's mini thumbnail by id, returned as is even when null. An exception, a null from
     * loadThumbnail, or a picked item on an older API all fall through to sampled decoding.
     */
    private Bitmap load(VideoItem item) {
        ContentResolver cr = ctx.getContentResolver();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                Bitmap b = cr.loadThumbnail(item.uri, new Size(480, 270), null);
                if (b != null) return b;
            } else if (!item.picked) {
                if (item.isImage) {
                    return MediaStore.Images.Thumbnails.getThumbnail(cr, item.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                } else {
                    return MediaStore.Video.Thumbnails.getThumbnail(cr, item.id, MediaStore.Video.Thumbnails.MINI_KIND, null);
                }
            }
        } catch (Exception ignored) { }
        // fallback：按采样率解码
        return decodeSampled(item.uri, 480);
    }

    /**
     * Reads the bounds first, then doubles the sample size while halving once more still leaves a
     * side of at least target. For 1920×1080 and target 480, 960 and 480 pass, but 240 and 135
     * don't, so sample = 4, about 480×270.
     */
    private Bitmap decodeSampled(Uri uri, int target) {
        ContentResolver cr = ctx.getContentResolver();
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            java.io.InputStream is = cr.openInputStream(uri);
            if (is == null) return null;
            BitmapFactory.decodeStream(is, null, o);
            is.close();
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            int sample = 1;
            while (o.outWidth / (sample * 2) >= target || o.outHeight / (sample * 2) >= target) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            is = cr.openInputStream(uri);
            if (is == null) return null;
            Bitmap b = BitmapFactory.decodeStream(is, null, o2);
            is.close();
            return b;
        } catch (Exception e) { return null; }
    }

    private static class Holder {
        ImageView thumb;
        TextView duration, title, meta, tag;
    }
}
