package com.lorrabex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrabex.player.imu.UsbFeed;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private Prefs prefs;

    @Before
    public void media() throws Exception {
        Ui.sampleMedia(tmp.getRoot());
        Shadows.shadowOf(app).grantPermissions(
                android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_IMAGES);
        // A phone's user touches the screen, so the grid is in touch mode as on the device.
        ReflectionHelpers.callStaticMethod(org.robolectric.shadows.ShadowWindowManagerGlobal.class, "setInTouchMode",
                ClassParameter.from(boolean.class, true));
        Ui.freshPrefs();
        prefs = Prefs.get(app);
        prefs.setPrivacyAccepted(true);
    }

    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.settle();
        return a;
    }

    private static String count(Activity a) { return ((TextView) a.findViewById(R.id.countText)).getText().toString(); }

    private static VideoItem item(Activity a, int pos) { return ((VideoAdapter) ((GridView) a.findViewById(R.id.grid)).getAdapter()).getItemAt(pos); }

    private static int find(Activity a, String title) {
        for (int i = 0; ; i++) if (item(a, i).title.equals(title)) return i;
    }

    private static void longPress(Activity a, String title) {
        GridView g = a.findViewById(R.id.grid);
        g.getOnItemLongClickListener().onItemLongClick(g, null, find(a, title), 0);
    }

    private static void chip(Activity a, int i) { ((LinearLayout) a.findViewById(R.id.chipRow)).getChildAt(i).performClick(); }

    @Test
    public void listsSearchesFiltersAndSortsTheLibrary() throws InterruptedException {
        MainActivity a = start();
        assertEquals("4 个项目", count(a));
        EditText search = a.findViewById(R.id.searchInput);
        search.setText(" 360 ");
        assertEquals("2 个项目", count(a));
        search.setText("no such name");
        assertEquals("0 个项目", count(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());
        search.setText("");
        chip(a, 1);   // 照片
        assertEquals("2 个项目", count(a));
        chip(a, 2);   // 视频
        a.findViewById(R.id.sortBtn).performClick();
        assertEquals("street.mp4", item(a, 0).title);
        assertEquals("trip_360.mp4", item(a, 1).title);
        // Thumbnail workers end once idle, so an adapter that is dropped keeps no thread alive.
        for (int i = 0; i < 30 && thumbWorkers() > 0; i++) Thread.sleep(100);
        assertEquals(0, thumbWorkers());
    }

    private static long thumbWorkers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Test
    public void firstLoadSeedsTheWhitelistAndMergesPickedFilesNewestFirst() {
        prefs.setHiddenIds(Collections.singleton(Ui.mediaUri("photo.png", true).getLastPathSegment()));
        VideoItem dupe = PickedMedia.describe(app, Ui.mediaUri("street.mp4", false));
        dupe.uri = Uri.parse("content://docs/street");
        VideoItem extra = PickedMedia.describe(app, Ui.mediaUri("pano_360.png", true));
        extra.uri = Uri.parse("content://docs/extra");
        extra.title = "extra.png";
        extra.dateAdded = Long.MAX_VALUE / 2;
        prefs.addPickedEntries(Arrays.asList(PickedMedia.encode(dupe), PickedMedia.encode(extra), "content://docs/bad\u0001x"));
        MainActivity a = start();
        assertEquals("4 个项目", count(a));   // photo hidden, street picked twice, bad entry dropped
        assertEquals("extra.png", item(a, 0).title);
        assertEquals(3, prefs.libraryIds().size());
        assertTrue(prefs.hiddenIds().isEmpty());
    }

    @Test
    public void clearsThenScansTheLibraryBack() {
        MainActivity a = start();
        EditText search = a.findViewById(R.id.searchInput);
        search.setText("360");   // a search that shows 2 of the 4 still clears and counts all 4
        chip(a, 3);
        assertEquals("清空媒体库", Ui.dialogTitle());
        Ui.tap("清空列表");
        assertEquals("0 个项目", count(a));
        assertEquals("已清空媒体库（4 项），手机里的文件没有动", Ui.toast());
        search.setText("");
        assertTrue(prefs.libraryIds().isEmpty());
        chip(a, 3);
        assertEquals("媒体库已经是空的", Ui.toast());
        a.findViewById(R.id.navScan).performClick();
        Start.settle();
        assertEquals("扫描完成：新增 4 个项目（共 4 个）", Ui.toast());
        assertEquals("4 个项目", count(a));
        a.findViewById(R.id.navScan).performClick();
        Start.settle();
        assertEquals("扫描完成：没有发现新的项目（共 4 个）", Ui.toast());
    }

    @Test
    public void picksLocalFilesIntoTheLibrary() {
        prefs.setLibrarySeeded(true);   // nothing scanned yet: only picked files show
        MainActivity a = start();
        a.findViewById(R.id.navLocal).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        Shadows.shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());   // picked nothing
        assertEquals("0 个项目", count(a));
        Shadows.shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Ui.mediaUri("photo.png", true)));
        Start.settle();
        assertEquals("已添加 1 个文件到媒体库", Ui.toast());
        assertEquals("1 个项目", count(a));
        assertEquals("photo.png", PickedMedia.decode(PickedStore.load(app).iterator().next()).title);
        longPress(a, "photo.png");
        Ui.tap("仅从列表移除（保留文件）");
        assertEquals("已从列表移除，文件仍保留在手机上（点「本地」可重新加入）", Ui.toast());
        assertEquals("0 个项目", count(a));
        assertTrue(PickedStore.load(app).isEmpty());
    }

    @Test
    public void settingsDialogSetsDefaultsAndShowsThePolicy() {
        MainActivity a = start();
        a.findViewById(R.id.navSettings).performClick();
        assertEquals("设置", Ui.dialogTitle());
        Ui.tap("360°");
        Ui.tap("上下");
        Ui.tap("220°");
        Ui.tap("手机传感器");
        assertEquals("2/2/220/1", prefs.projection() + "/" + prefs.stereo() + "/" + prefs.lensFov() + "/" + prefs.tracking());
        Ui.tap("隐私政策（全文）");
        assertEquals("隐私政策", Ui.dialogTitle());
    }

    @Test
    public void tapOpensThePlayerAndLongPressRemovesOrDeletes() {
        MainActivity a = start();
        GridView g = a.findViewById(R.id.grid);
        g.performItemClick(null, find(a, "trip_360.mp4"), 0);
        Intent play = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Ui.mediaUri("trip_360.mp4", false), play.getData());
        assertEquals("trip_360.mp4", play.getStringExtra("title"));
        assertTrue(play.getBooleanExtra("vr", false));

        longPress(a, "street.mp4");
        assertEquals("street.mp4", Ui.dialogTitle());
        Ui.tap("仅从列表移除（保留文件）");
        assertEquals("已从列表移除，文件仍保留在手机上（点「扫描」可重新加入）", Ui.toast());
        assertFalse(prefs.libraryIds().contains("v" + Ui.mediaUri("street.mp4", false).getLastPathSegment()));

        longPress(a, "photo.png");
        Ui.tap("删除文件本身（不可恢复）");
        assertEquals("删除文件", Ui.dialogTitle());
        Ui.tap("删除");
        ShadowActivity.IntentSenderRequest req = Shadows.shadowOf(a).getLastIntentSenderRequest();
        assertEquals(21, req.requestCode);
        req.send();   // the system's confirmation, answered yes
        media.FolderMediaStore.confirmDelete(Shadows.shadowOf(app).getNextStartedActivity());
        ReflectionHelpers.callInstanceMethod(a, "onActivityResult", ClassParameter.from(int.class, 21),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        Start.settle();
        assertEquals("文件已删除", Ui.toast());
        assertFalse(new File(tmp.getRoot(), "photo.png").exists());
        assertEquals("2 个项目", count(a));
    }

    @Test
    public void glassesStatusFollowsUsbAndSamplesArePurgedOnce() throws Exception {
        File samples = new File(app.getFilesDir(), "samples");
        samples.mkdirs();
        File demo = new File(samples, "demo_180.mp4");
        Files.write(demo.toPath(), new byte[]{1});
        prefs.addPickedEntries(Arrays.asList(Uri.fromFile(demo) + "\u0001demo_180.mp4\u00010\u00011\u00010\u00010\u00011",
                "content://docs/keep\u0001keep.mp4\u00010\u00011\u00010\u00010\u00011"));
        MainActivity a = start();
        assertFalse(samples.exists());
        assertEquals(1, prefs.pickedEntries().size());
        assertTrue(prefs.samplesPurged());

        TextView status = a.findViewById(R.id.statusText);
        assertEquals("眼镜未连接", status.getText().toString());
        a.findViewById(R.id.connectBtn).performClick();
        assertEquals("未检测到 XREAL 眼镜", Ui.dialogTitle());
        UsbDevice glasses = UsbFeed.attach(true, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        Start.settle();
        assertEquals("XREAL 已连接", status.getText().toString());
        a.findViewById(R.id.connectBtn).performClick();
        assertEquals("眼镜已连接，直接打开视频即可", Ui.toast());
        Shadows.shadowOf((UsbManager) app.getSystemService(UsbManager.class)).removeUsbDevice(glasses);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        Start.settle();
        assertEquals("眼镜未连接", status.getText().toString());
    }
}
