/*
 * Stand-in for the phone's media store, which Robolectric lacks: a ContentProvider under the
 * media authority that serves the files of one folder as MediaStore video and image rows (id,
 * name, size, width, height, duration, date added), opens their streams and deletes them. Sizes
 * and durations are read from the files by metadata-extractor. install also points Robolectric's
 * MediaPlayer shadow, which stands in for the device decoder, at each file's real duration.
 * A delete request (MediaStore.createDeleteRequest) gets a PendingIntent that opens the system's
 * confirmation; confirmDelete plays that confirmation answered yes and deletes the files it names.
 */
package media;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.mp4.Mp4Directory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Locale;

public class FolderMediaStore extends ContentProvider {
    private static File folder;

    /** Serves dir as the media store for this test or run. */
    public static void install(File dir) {
        folder = dir;
        Robolectric.setupContentProvider(FolderMediaStore.class, MediaStore.AUTHORITY);
        for (File f : files(false)) {
            Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(idOf(f)));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                    new ShadowMediaPlayer.MediaInfo((int) info(f)[2], 0));
        }
    }

    @Override public boolean onCreate() { return true; }

    private static boolean isImage(String name) {
        return name.toLowerCase(Locale.US).matches(".*\\.(jpe?g|png|webp|bmp|gif)");
    }

    private static boolean isVideo(String name) {
        return name.toLowerCase(Locale.US).matches(".*\\.(mp4|m4v|mov|mkv|webm)");
    }

    public static long idOf(File f) { return f.getName().hashCode() & 0x7fffffffL; }

    private static File[] files(boolean images) {
        File[] all = folder.listFiles(f -> f.isFile() && (images ? isImage(f.getName()) : isVideo(f.getName())));
        if (all == null) return new File[0];
        Arrays.sort(all);
        return all;
    }

    private static File fileOf(Uri uri) {
        boolean images = uri.getPath().contains("/images/");
        String id = uri.getLastPathSegment();
        for (File f : files(images)) if (String.valueOf(idOf(f)).equals(id)) return f;
        return null;
    }

    /** Width, height and duration in ms; zeros where the file does not say. */
    private static long[] info(File f) {
        long[] out = new long[3];
        if (f == null) return out;
        try {
            Metadata m = ImageMetadataReader.readMetadata(f);
            for (Directory d : m.getDirectories()) {
                for (com.drew.metadata.Tag t : d.getTags()) {
                    String n = t.getTagName();
                    Integer v = d.getInteger(t.getTagType());
                    if (v == null) continue;
                    if (out[0] == 0 && (n.equals("Image Width") || n.equals("Width"))) out[0] = v;
                    if (out[1] == 0 && (n.equals("Image Height") || n.equals("Height"))) out[1] = v;
                }
                if (d instanceof Mp4Directory && d.containsTag(Mp4Directory.TAG_DURATION)) {
                    long scale = Math.max(1, d.getLong(Mp4Directory.TAG_TIME_SCALE));
                    out[2] = d.getLong(Mp4Directory.TAG_DURATION) * 1000 / scale;
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        boolean images = uri.getPath().contains("/images/");
        MatrixCursor c = new MatrixCursor(projection);
        boolean single = uri.getPathSegments().size() > 3;   // .../media/<id>
        File one = single ? fileOf(uri) : null;
        for (File f : files(images)) {
            if (single && !f.equals(one)) continue;
            long[] info = info(f);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.MediaColumns._ID: row[i] = idOf(f); break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = f.getName(); break;
                    case MediaStore.MediaColumns.SIZE: row[i] = f.length(); break;
                    case MediaStore.MediaColumns.WIDTH: row[i] = info[0]; break;
                    case MediaStore.MediaColumns.HEIGHT: row[i] = info[1]; break;
                    case MediaStore.MediaColumns.DURATION: row[i] = info[2]; break;
                    case MediaStore.MediaColumns.DATE_ADDED: row[i] = f.lastModified() / 1000; break;
                    default: row[i] = null;
                }
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        File f = fileOf(uri);
        if (f == null) return null;
        String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase(Locale.US);
        if (isImage(f.getName())) return "image/" + (ext.equals("jpg") ? "jpeg" : ext);
        return "video/" + (ext.equals("m4v") ? "mp4" : ext.equals("mov") ? "quicktime" : ext);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileOf(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        // The mode is ignored and the file is always opened read-only, whereas the real media
        // store can open items for writing.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        File f = fileOf(uri);
        return f != null && f.delete() ? 1 : 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) return null;
        Intent confirm = new Intent(method);
        confirm.setClipData(extras.getParcelable("clip_data"));
        Bundle out = new Bundle();
        out.putParcelable("result", PendingIntent.getActivity(getContext(), 0, confirm, PendingIntent.FLAG_IMMUTABLE));
        return out;
    }

    /** The system's delete confirmation, answered yes: deletes every item that the request names. */
    public static void confirmDelete(Intent request) {
        ClipData clip = request.getClipData();
        for (int i = 0; i < clip.getItemCount(); i++)
            RuntimeEnvironment.getApplication().getContentResolver().delete(clip.getItemAt(i).getUri(), null, null);
    }

    /**
     * Insert and update do nothing here (null and 0), while the real media store adds and changes
     * rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
