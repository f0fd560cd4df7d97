/*
 * Runs the media library screen and checks for USB glasses. Photo and video rows are read from
 * MediaStore on a worker thread. Only rows whose key is in a persisted whitelist are kept,
 * manually picked entries are merged in, and the list is sorted newest first. The result is posted
 * back to the main thread into all. applyFilter then builds the visible list from all using the
 * search text, the category chip and the optional name sort, and passes it to the adapter. A long
 * press either edits the persisted list or deletes the file through an Android-version-specific
 * path, and pendingDeleteItem carries the chosen item across dialogs, permission results and
 * activity results.
 */
package com.lorrabex.player;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrabex.player.imu.XrealUsb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** 媒体库首页：网格列表 + USB 眼镜检测。 */
public class MainActivity extends Activity {

    /**
     * Every loaded library item, meaning whitelisted scans plus picked entries. loadLibrary
     * replaces it only on the main thread, and removeFromList and clearLibrary edit it in place.
     * showList always filters from this list.
     */
    private final List<VideoItem> all = new ArrayList<>();
    /**
     * Holds the items last handed to the adapter, refilled on every applyFilter.
     */
    private final List<VideoItem> shown = new ArrayList<>();

    private VideoAdapter adapter;
    private GridView grid;
    private TextView statusText;
    private LinearLayout statusPill;
    private TextView countText;
    private TextView emptyView;
    private EditText searchInput;
    private TextView sortBtn;
    private LinearLayout chipRow;

    /**
     * The value equals the chip index in buildChips. Index 3 is the clear action and is never
     * stored here.
     */
    private int filter = 0;          // 0=全部 1=照片 2=视频
    /**
     * When false, the newest-first order from loadLibrary is kept. When true, applyFilter re-sorts
     * the visible items by title, ignoring case.
     */
    private boolean sortByName = false;
    private BroadcastReceiver usbReceiver;

    /**
     * Worker threads in this class post every UI update through this main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // 删除流程中记住"正要删的是哪一项"，供后续回调使用。
    private VideoItem pendingDeleteItem;
    /**
     * All request codes must differ from each other and from the literal 10 used for media read
     * permission, because both result callbacks dispatch on the code alone.
     */
    private static final int REQ_DELETE_CONFIRM = 21;   // 系统删除确认弹窗的请求码
    private static final int REQ_DELETE_RETRY = 22;     // Android 10 删除授权弹窗的请求码
    private static final int REQ_WRITE_DELETE = 30;     // 运行时请求"写权限"的请求码
    // "本地"按钮打开系统文件选择器时用的请求码
    private static final int REQ_PICK = 31;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        grid = findViewById(R.id.grid);
        statusText = findViewById(R.id.statusText);
        statusPill = findViewById(R.id.statusPill);
        countText = findViewById(R.id.countText);
        emptyView = findViewById(R.id.emptyView);
        searchInput = findViewById(R.id.searchInput);
        sortBtn = findViewById(R.id.sortBtn);
        chipRow = findViewById(R.id.chipRow);

        // Grid positions map through adapter.getItemAt, so clicks resolve against the filtered and
        // sorted list, not against all.
        adapter = new VideoAdapter(this);
        grid.setAdapter(adapter);

        grid.setOnItemClickListener((parent, v, pos, id) -> {
            VideoItem it = adapter.getItemAt(pos);
            // looksVr on the item decides the vr extra that openPlayer sends.
            openPlayer(it.uri, it.title, it.looksVr());
        });

        grid.setOnItemLongClickListener((parent, v, pos, id) -> {
            showDeleteDialog(adapter.getItemAt(pos));
            // Returning true consumes the long press, so no item click fires after it.
            return true;
        });

        // The chips and search box exist before any data arrives. The list itself fills later,
        // when loadLibrary posts its result.
        buildChips();
        setupSearch();
        setupNav();
        registerUsbReceiver();

        // 一次性清理 filesDir/samples 下的示例片源及其列表记录。
        purgeBundledSamples();
        // Insets are applied before the privacy gate, so the gate already sees the padded content.
        applyEdgeInsets();

        // Media permission, and with it the first loadLibrary, is requested only after the policy
        // is accepted. Otherwise the gate receives requestMediaPermission as its callback.
        if (Prefs.get(this).privacyAccepted()) {
            requestMediaPermission();
        } else {
            PrivacyUi.showGate(this, this::requestMediaPermission);
        }
    }

    /* ---------- 系统栏避让：给根内容加系统栏/刘海区域内边距（四向） ---------- */
    private void applyEdgeInsets() {
        // This is the frame holding the inflated layout. Padding it on all four sides keeps the
        // whole screen clear of the system bars.
        View content = findViewById(android.R.id.content);
        if (content == null) return;
        content.setOnApplyWindowInsetsListener((v, insets) -> {
            int l, t, r, b;
            // From API 30 typed Insets are read, combining system bars and the display cutout.
            // Older versions read the system-window insets instead.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets in = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                l = in.left; t = in.top; r = in.right; b = in.bottom;
            } else {
                l = insets.getSystemWindowInsetLeft();
                t = insets.getSystemWindowInsetTop();
                r = insets.getSystemWindowInsetRight();
                b = insets.getSystemWindowInsetBottom();
            }
            v.setPadding(l, t, r, b);
            // The insets are returned as received, so child views still get them.
            return insets;
        });
        // This asks the framework to dispatch insets now, so the listener runs for the current
        // window state and does not wait for a later change.
        content.requestApplyInsets();
    }

    /* ---------- 搜索与排序 ---------- */
    private void setupSearch() {
        // Every text change reruns applyFilter over all right away, with no delay or batching.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { applyFilter(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        sortBtn.setOnClickListener(v -> {
            // The label names the active order: "名称" while sorting by title, "最近" for the loaded
            // newest-first order.
            sortByName = !sortByName;
            sortBtn.setText(sortByName ? "名称" : "最近");
            applyFilter();
        });
    }

    /* ---------- 分类筛选 chip ---------- */
    private void buildChips() {
        // Positions 0 to 2 match the filter values. Position 3 is the clear action.
        String[] labels = {"全部", "照片", "视频", "清空"};
        // The whole row is rebuilt on each selection so the selected style follows filter.
        // removeAllViews stops the chips from piling up.
        chipRow.removeAllViews();
        for (int i = 0; i < labels.length; i++) {
            final boolean isAction = (i == 3);
            final int idx = i;
            // "清空"不切换筛选，用红色系样式和筛选项区分开。
            TextView chip = UiKit.chip(this, labels[i], i == filter && !isAction, Color.parseColor("#4FE3C1"));
            if (isAction) {
                chip.setTextColor(Color.parseColor("#FF8A8A"));
                chip.setBackground(UiKit.round(this, Color.parseColor("#2A1A1E"), 100, Color.parseColor("#5A3038")));
            }
            // -2 is WRAP_CONTENT for both width and height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) lp.setMarginStart(UiKit.dp(this, 8));
            chip.setLayoutParams(lp);
            // idx and isAction are captured per chip, so each listener knows its own position.
            chip.setOnClickListener(v -> {
                if (isAction) { confirmClearLibrary(); return; }
                filter = idx;
                // The chips are rebuilt before filtering so the highlight and the list change
                // together.
                buildChips();
                applyFilter();
            });
            chipRow.addView(chip);
        }
    }

    /* ---------- 导航按钮 ---------- */
    private void setupNav() {
        // Home only scrolls the grid back to its first cell.
        findViewById(R.id.navHome).setOnClickListener(v -> grid.setSelection(0));
        findViewById(R.id.navLocal).setOnClickListener(v -> pickMedia());
        findViewById(R.id.navScan).setOnClickListener(v -> rescanLibrary());
        findViewById(R.id.navSettings).setOnClickListener(v -> showSettingsDialog());

        findViewById(R.id.connectBtn).setOnClickListener(v -> {
            // Glasses are looked up again at tap time rather than relying on the status text
            // shown.
            if (XrealUsb.findGlasses(this) == null) {
                new AlertDialog.Builder(this)
                        .setTitle("未检测到 XREAL 眼镜")
                        .setMessage("1. 用 Type-C 数据线把眼镜接到手机\n"
                                + "2. 手机需支持 USB-C 视频输出（DP Alt Mode）\n"
                                + "3. 眼镜会亮起并镜像手机画面\n\n"
                                + "接好后回到本页，状态会变成「XREAL 已连接」。播放视频时会自动申请 USB 权限并读取陀螺仪。")
                        .setPositiveButton("知道了", null)
                        .show();
            } else {
                Toast.makeText(this, "眼镜已连接，直接打开视频即可", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** "扫描"按钮：把系统媒体库里查到的全部项目加入 libraryIds 白名单，再重新加载列表，
     *  并用 toast 提示新增条数。 */
    private void rescanLibrary() {
        if (filter != 0) { filter = 0; buildChips(); }   // 扫描完切到"全部"，保证能看到结果
        // Clearing the search fires the text watcher, which runs applyFilter once over the old all
        // before the scan finishes.
        searchInput.setText("");
        Toast.makeText(this, "正在扫描手机里的照片和视频…", Toast.LENGTH_SHORT).show();
        // Both MediaStore queries and the Prefs updates run on a worker thread. Only the result is
        // posted back.
        new Thread(() -> {
            ContentResolver cr = getContentResolver();
            List<VideoItem> found = new ArrayList<>();
            queryVideos(cr, found);
            queryImages(cr, found);
            Prefs p = Prefs.get(this);
            Set<String> ids = p.libraryIds();
            int added = 0;
            // Set.add returns false for keys already present, so added counts only new keys. For
            // example, 10 found with 7 already listed gives added 3 and total 10.
            for (VideoItem it : found) if (ids.add(libKey(it))) added++;
            // Writing the set back persists the merged whitelist.
            p.setLibraryIds(ids);
            // Marking the library as seeded stops loadLibrary from rebuilding the whitelist from
            // scratch.
            p.setLibrarySeeded(true);
            int total = found.size();
            final int fAdded = added;
            main.post(() -> {
                // loadLibrary queries MediaStore again on its own thread. The toast numbers come
                // from this scan, not from that reload.
                loadLibrary();
                scrollToTop();
                Toast.makeText(this, fAdded > 0
                                ? "扫描完成：新增 " + fAdded + " 个项目（共 " + total + " 个）"
                                : "扫描完成：没有发现新的项目（共 " + total + " 个）",
                        Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    /** 让网格跳回顶部。 */
    private void scrollToTop() {
        // The selection is posted to the grid's queue so it applies after any pending layout.
        grid.post(() -> grid.setSelection(0));
    }

    /* ---------- "本地"按钮：系统文件选择器添加任意视频/图片 ---------- */
    private void pickMedia() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*", "image/*"});
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // The persistable grant flag lets importPicked later keep read access across restarts.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(i, REQ_PICK);
        } catch (Exception e) {
            // 打不开文档选择器时回退到 GET_CONTENT
            Intent fb = new Intent(Intent.ACTION_GET_CONTENT);
            fb.setType("*/*");
            fb.addCategory(Intent.CATEGORY_OPENABLE);
            fb.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            try { startActivityForResult(fb, REQ_PICK); }
            catch (Exception e2) { Toast.makeText(this, "没有可用的文件选择器", Toast.LENGTH_LONG).show(); }
        }
    }

    /**
     * ClipData from a multi-select takes precedence. getData is used only when no ClipData came
     * back.
     */
    private void importPicked(Intent data) {
        if (data == null) return;
        List<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                Uri u = data.getClipData().getItemAt(i).getUri();
                if (u != null) uris.add(u);
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // An empty pick returns early, with no Prefs write, toast or reload.
        if (uris.isEmpty()) return;
        List<String> entries = new ArrayList<>();
        for (Uri u : uris) {
            // 尽量取得持久读权限，失败则忽略
            try { getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (Exception ignored) {}
            // describe runs on the main thread for each uri, and its encoded string is what gets
            // stored.
            entries.add(PickedMedia.encode(PickedMedia.describe(this, u)));
        }
        Prefs.get(this).addPickedEntries(entries);
        if (filter != 0) { filter = 0; buildChips(); }   // 切回全部，确保能看到新加的
        // Clearing the search makes the new items visible once loadLibrary finishes.
        searchInput.setText("");
        Toast.makeText(this, "已添加 " + entries.size() + " 个文件到媒体库", Toast.LENGTH_SHORT).show();
        loadLibrary();      // 重新拼列表（含手动添加），结果回主线程上屏
        scrollToTop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 删除确认弹窗的返回：用户点"删除" → RESULT_OK，系统已真正删掉文件
        if (requestCode == REQ_DELETE_CONFIRM && resultCode == RESULT_OK) {
            VideoItem it = pendingDeleteItem;
            pendingDeleteItem = null;
            if (it != null) afterFileDeleted(it);
        } else if (requestCode == REQ_DELETE_RETRY && resultCode == RESULT_OK) {
            tryDeleteViaResolver();          // Android 10：授权后重试删除
        } else if (requestCode == REQ_PICK && resultCode == RESULT_OK) {
            // REQ_PICK results import every returned uri as a picked entry.
            importPicked(data);
        }
    }

    /* ---------- 清空媒体库列表 ----------
       只清"列表定义"（libraryIds + pickedEntries），手机上的原文件一概不删。 */
    private void confirmClearLibrary() {
        // The count is the whole library, whatever the current search and chip show, since
        // clearLibrary empties both persisted sets.
        if (all.isEmpty()) { Toast.makeText(this, "媒体库已经是空的", Toast.LENGTH_SHORT).show(); return; }
        new AlertDialog.Builder(this)
                .setTitle("清空媒体库")
                .setMessage("将从列表里移除全部 " + all.size() + " 个项目（照片和视频）。\n\n"
                        + "只清空这个列表，手机里的原文件一个都不会删。以后想找回来，点左侧的「扫描」重新扫描即可。")
                .setPositiveButton("清空列表", (d, w) -> clearLibrary())
                .setNegativeButton("取消", null).show();
    }

    private void clearLibrary() {
        Prefs p = Prefs.get(this);
        // n is the same whole count, used only in the toast.
        int n = all.size();
        p.setLibraryIds(new HashSet<>());       // 不再有扫描白名单项目
        p.setPickedEntries(new HashSet<>());    // 不再有手动添加项目
        // The in-memory list and the UI are cleared directly, so no MediaStore query runs.
        all.clear(); shown.clear();
        adapter.setItems(new ArrayList<>());
        countText.setText("0 个项目");
        emptyView.setVisibility(View.VISIBLE);
        Toast.makeText(this, "已清空媒体库（" + n + " 项），手机里的文件没有动", Toast.LENGTH_SHORT).show();
    }

    private List<VideoItem> showList() {
        // The query is trimmed and lower-cased with Locale.US. For example, " VR " becomes "vr"
        // and matches "MyVR.mp4". A null title counts as "" and matches only an empty query.
        String q = searchInput.getText().toString().trim().toLowerCase(Locale.US);
        List<VideoItem> out = new ArrayList<>();
        for (VideoItem it : all) {
            if (q.length() > 0) {
                String t = it.title == null ? "" : it.title.toLowerCase(Locale.US);
                if (!t.contains(q)) continue;
            }
            if (filter == 1 && !it.isImage) continue;   // 照片
            if (filter == 2 && it.isImage) continue;    // 视频
            out.add(it);
        }
        // A fresh list is returned, so applyFilter can sort it without reordering all.
        return out;
    }

    /* ---------- 设置弹窗 ---------- */
    private void showSettingsDialog() {
        // Each segment writes to Prefs as soon as it is chosen. "完成" only closes the dialog.
        Prefs p = Prefs.get(this);

        LinearLayout host = UiKit.vertical(this);
        int side = UiKit.dp(this, 20);
        host.setPadding(side, UiKit.dp(this, 8), side, 0);

        host.addView(UiKit.section(this, "默认片源"));
        host.addView(UiKit.segment(this, "默认投影",
                new String[]{"平面", "180°", "360°", "鱼眼"}, p.projection(), v -> p.setProjection(v)));
        host.addView(UiKit.segment(this, "默认立体格式",
                new String[]{"2D", "左右", "上下"}, p.stereo(), v -> p.setStereo(v)));
        final int[] fovVals = {180, 190, 200, 220};
        // The stored lensFov may not be one of the four choices, so the nearest one is selected.
        // Because the comparison is strict, a tie keeps the lower index. For example, 195 gives
        // distances 15, 5, 5 and 25, so 190 is selected.
        int fovIdx = 0;
        for (int i = 1; i < fovVals.length; i++)
            if (Math.abs(fovVals[i] - p.lensFov()) < Math.abs(fovVals[fovIdx] - p.lensFov())) fovIdx = i;
        host.addView(UiKit.segment(this, "默认鱼眼镜头 FOV",
                new String[]{"180°", "190°", "200°", "220°"}, fovIdx, v -> p.setLensFov(fovVals[v])));

        host.addView(UiKit.divider(this));
        host.addView(UiKit.section(this, "视角"));
        host.addView(UiKit.segment(this, "默认视角来源",
                new String[]{"眼镜 IMU", "手机传感器", "关闭"}, p.tracking(), v -> p.setTracking(v)));

        host.addView(UiKit.divider(this));
        host.addView(UiKit.section(this, "隐私"));
        TextView privacy = UiKit.button(this, "隐私政策（全文）", Color.parseColor("#1A1A21"), Color.parseColor("#F3F4F8"));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, UiKit.dp(this, 40));
        plp.topMargin = UiKit.dp(this, 8); privacy.setLayoutParams(plp);
        privacy.setOnClickListener(v -> PrivacyUi.showPolicy(this));
        host.addView(privacy);
        host.addView(UiKit.text(this, "本应用无联网权限，不收集任何个人信息；权限清单见政策第七条。", 10, Color.parseColor("#5C5D68")));

        host.addView(UiKit.text(this,
                "\nLorraBex Player 0.8.0\n"
                        + "• 通过 USB-C 直接读取 XREAL 眼镜 IMU（1000Hz）\n"
                        + "• 左右转头 = 画面水平移动，抬头低头 = 上下，歪头时画面同向倾斜\n"
                        + "• 左下「本地」可从任意文件夹添加视频/图片，添加后立即出现在列表顶部\n"
                        + "• 媒体库只保留你加入的项目：手机新增的照片/视频不会自动出现，点「扫描」才会导入\n"
                        + "• 支持平面 / 180° / 360° / 真鱼眼，SBS / TB 立体\n"
                        + "• 鱼眼按等距模型解码，镜头 FOV 可按片源选 180 / 190 / 200 / 220°\n"
                        + "• 播放页「FOV」按钮：观看视场角 + 镜头视场角，另有一键片源预设\n"
                        + "• 播放设置分「片源 / 画面 / 色彩 / 视角」四页，不再一条长列表\n",
                11, Color.parseColor("#8E8F9B")));
        // Both counts are read when the dialog is built and do not update while it is open.
        host.addView(UiKit.text(this,
                "媒体库状态：扫描白名单 " + p.libraryIds().size() + " 项 · 手动添加 "
                        + p.pickedEntries().size() + " 项（存在 picked_media.txt，重启后应保持不变）",
                10, Color.parseColor("#5C5D68")));

        ScrollView sv = new ScrollView(this);
        // -1 and -2 mean match-parent width and wrap-content height. Long content scrolls inside
        // the dialog.
        sv.addView(host, new FrameLayout.LayoutParams(-1, -2));
        new AlertDialog.Builder(this).setTitle("设置").setView(sv).setPositiveButton("完成", null).show();
    }

    private void openPlayer(Uri uri, String title, boolean vr) {
        Intent i = new Intent(this, PlayerActivity.class);
        // The item uri travels as the intent data, and the extras use the keys "title" and "vr".
        i.setData(uri);
        i.putExtra("title", title);
        i.putExtra("vr", vr);
        startActivity(i);
    }

    /* ---------- 长按：仅移除或删除文件两种操作 ---------- */
    private void showDeleteDialog(VideoItem it) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = UiKit.dp(this, 20);
        box.setPadding(pad, UiKit.dp(this, 6), pad, 0);

        TextView tip = UiKit.text(this, it.metaText(), 12, Color.parseColor("#8E8F9B"));
        box.addView(tip);

        TextView listOnly = UiKit.button(this, "仅从列表移除（保留文件）", Color.parseColor("#1E2A38"), Color.parseColor("#9EC5FF"));
        LinearLayout.LayoutParams b1 = new LinearLayout.LayoutParams(-1, UiKit.dp(this, 44));
        b1.topMargin = UiKit.dp(this, 14); listOnly.setLayoutParams(b1);

        TextView deleteFile = UiKit.button(this, "删除文件本身（不可恢复）", Color.parseColor("#3A1E22"), Color.parseColor("#FF8A8A"));
        LinearLayout.LayoutParams b2 = new LinearLayout.LayoutParams(-1, UiKit.dp(this, 44));
        b2.topMargin = UiKit.dp(this, 8); deleteFile.setLayoutParams(b2);

        box.addView(listOnly);
        box.addView(deleteFile);

        // The dialog is created before the button listeners so their lambdas can dismiss it.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(it.title)
                .setView(box)
                .setNegativeButton("取消", null)
                .create();

        // The dialog is dismissed first, then the chosen action may open its own dialog or toast.
        listOnly.setOnClickListener(v -> { dlg.dismiss(); removeFromList(it); });
        deleteFile.setOnClickListener(v -> { dlg.dismiss(); confirmDeleteFile(it); });
        dlg.show();
    }

    /** 仅从列表定义移除，**不碰磁盘原文件**。 */
    private void removeFromList(VideoItem it) {
        Prefs p = Prefs.get(this);
        // Picked items are removed by passing their uri string to removePickedEntry. Scanned items
        // lose their libKey from the whitelist.
        if (it.picked) {
            // 手动添加的：从 pickedEntries 里删掉，保留其余手动添加项
            p.removePickedEntry(it.uri.toString());
        } else {
            // 扫描进来的：移出扫描白名单
            Set<String> ids = p.libraryIds();
            // The type-prefixed key means removing image 5 leaves video 5 listed.
            ids.remove(libKey(it));
            p.setLibraryIds(ids);
        }
        // 从当前已加载列表里也摘掉这一项，不必等下一次整表重载
        java.util.Iterator<VideoItem> it2 = all.iterator();
        while (it2.hasNext()) if (sameItem(it2.next(), it)) it2.remove();
        applyFilter();
        Toast.makeText(this, it.picked ? "已从列表移除，文件仍保留在手机上（点「本地」可重新加入）"
                : "已从列表移除，文件仍保留在手机上（点「扫描」可重新加入）", Toast.LENGTH_SHORT).show();
    }

    /** 手动添加的项按 uri 比较，扫描的项按 id 和类型比较。 */
    private static boolean sameItem(VideoItem a, VideoItem b) {
        // Same instance always matches. A picked item never matches a scanned one.
        if (a == b) return true;
        if (a.picked != b.picked) return false;
        // A picked item with a null uri matches nothing but itself.
        if (a.picked) return a.uri != null && a.uri.equals(b.uri);
        // Image and video ids come from separate MediaStore tables and can be equal, so isImage is
        // compared too.
        return a.id == b.id && a.isImage == b.isImage;
    }

    /** 删除文件前的二次确认。 */
    private void confirmDeleteFile(VideoItem it) {
        // Only the positive button goes on to deleteFile. Cancel leaves pendingDeleteItem
        // untouched.
        new AlertDialog.Builder(this)
                .setTitle("删除文件")
                .setMessage("将从手机存储中永久删除「" + it.title + "」。\n\n"
                        + "此操作无法撤销，确定要删除吗？")
                .setPositiveButton("删除", (d, w) -> deleteFile(it))
                .setNegativeButton("取消", null)
                .show();
    }

    /** 真正删除文件，按 Android 版本分三支： */
    private void deleteFile(VideoItem it) {
        // Set first because every branch, and the later permission or activity results, read the
        // item from here.
        pendingDeleteItem = it;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // createDeleteRequest is called by reflection. The system dialog deletes the file
                // on confirm and reports back through REQ_DELETE_CONFIRM.
                PendingIntent pi = (PendingIntent) MediaStore.class
                        .getMethod("createDeleteRequest", ContentResolver.class, java.util.Collection.class)
                        .invoke(null, getContentResolver(), Collections.singletonList(it.uri));
                startIntentSenderForResult(pi.getIntentSender(), REQ_DELETE_CONFIRM, null, 0, 0, 0);
            } catch (Exception e) {
                // Reflection wraps the real error as the cause, so the cause's message is
                // preferred when present.
                Throwable c = e.getCause();
                Toast.makeText(this, "删除失败：" + (c != null ? c.getMessage() : e.getMessage()),
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Android 10 tries the delete directly and may be routed to a grant prompt.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) { tryDeleteViaResolver(); return; }
        // Android 9 及以下需要运行时写权限
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The result arrives in onRequestPermissionsResult under REQ_WRITE_DELETE, which
            // retries the delete when granted.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_WRITE_DELETE);
            return;
        }
        tryDeleteViaResolver();
    }

    /** 通过 resolver.delete 删除；Android 10 可能抛 RecoverableSecurityException，走授权回调。 */
    private void tryDeleteViaResolver() {
        // The item is read at call time, because this method is also reached from the permission
        // result and from the retry result.
        VideoItem it = pendingDeleteItem;
        if (it == null) return;
        new Thread(() -> {
            String err = null;
            boolean need10Auth = false;
            try {
                // delete returns the number of rows removed. A return of 0 is reported as the file
                // missing or already deleted.
                int n = getContentResolver().delete(it.uri, null, null);
                // A successful delete returns here, so the failure toast below is skipped.
                if (n > 0) { main.post(() -> afterFileDeleted(it)); return; }
                err = "文件不存在或已被删除";
            } catch (RecoverableSecurityException e) {
                need10Auth = true;
                try {
                    // The system grant prompt returns under REQ_DELETE_RETRY, and onActivityResult
                    // then calls this method again.
                    startIntentSenderForResult(e.getUserAction().getActionIntent().getIntentSender(),
                            REQ_DELETE_RETRY, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException se) { err = se.getMessage(); }
            } catch (SecurityException e) { err = "没有删除权限，请到系统设置授予存储权限";
            } catch (Exception e) { err = e.getMessage(); }
            // When a grant prompt was launched, no failure toast is shown.
            if (!need10Auth) {
                final String msg = err;
                main.post(() -> Toast.makeText(this, "删除失败：" + msg, Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /** 文件删除后：提示、清缩略图缓存并重新加载列表。 */
    private void afterFileDeleted(VideoItem it) {
        Toast.makeText(this, "文件已删除", Toast.LENGTH_SHORT).show();
        pendingDeleteItem = null;
        // The thumbnail cache is cleared here, and loadLibrary clears it again after rebuilding
        // the list.
        adapter.clearThumbCache();
        // The reload drops the deleted row because MediaStore no longer returns it. Its whitelist
        // key is left in place.
        loadLibrary();
    }

    /** 读取媒体权限（10）与删除用写权限的请求结果。 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_WRITE_DELETE) {
            // Only the first grant is checked, since exactly one permission was requested under
            // this code.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) tryDeleteViaResolver();
            else { Toast.makeText(this, "没有写入权限，无法删除文件", Toast.LENGTH_LONG).show(); pendingDeleteItem = null; }
        } else if (requestCode == 10) {
            // Any single grant counts. For example, images granted with video denied still sets
            // granted.
            boolean granted = false; for (int x : grantResults) if (x == PackageManager.PERMISSION_GRANTED) granted = true;
            if (!granted) Toast.makeText(this, "没有读取权限，无法扫描本地视频和图片", Toast.LENGTH_LONG).show();
            // The library loads even when nothing was granted, so picked entries still appear. The
            // MediaStore queries swallow any exception they hit.
            loadLibrary();
        }
    }

    /* ---------- 权限 + 媒体扫描 ---------- */
    private void requestMediaPermission() {
        // From API 33 video and images are separate permissions, and only the missing ones are
        // requested. Older versions need one storage read permission.
        if (Build.VERSION.SDK_INT >= 33) {
            List<String> need = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.READ_MEDIA_VIDEO);
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.READ_MEDIA_IMAGES);
            if (!need.isEmpty()) {
                // Returning here leaves loadLibrary to the permission result callback under code
                // 10.
                requestPermissions(need.toArray(new String[0]), 10);
                return;
            }
        } else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
            return;
        }
        loadLibrary();
    }

    private void loadLibrary() {
        new Thread(() -> {
            ContentResolver cr = getContentResolver();
            Prefs p = Prefs.get(this);
            List<VideoItem> found = new ArrayList<>();
            // Videos are queried before images, so the shared size caps inside the queries apply
            // in that order.
            queryVideos(cr, found);
            queryImages(cr, found);

            // 首次加载：把此刻扫到的项目（旧 hiddenIds 中的除外）全部记入 libraryIds 白名单，
            // 之后只显示白名单里的和手动添加的项目。
            if (!p.librarySeeded() && !found.isEmpty()) {
                Set<String> hid = p.hiddenIds();
                Set<String> ids = new HashSet<>();
                for (VideoItem it : found) {
                    // hiddenIds holds bare id strings with no type prefix, so one hidden id
                    // excludes both an image and a video with that id.
                    if (hid.contains(String.valueOf(it.id))) continue;   // 旧隐藏列表中的项目不加入
                    ids.add(libKey(it));
                }
                p.setLibraryIds(ids);
                p.setHiddenIds(new HashSet<>());   // 清空旧隐藏列表
                p.setLibrarySeeded(true);
            }
            // 按白名单保留
            Set<String> visible = p.libraryIds();
            List<VideoItem> filtered = new ArrayList<>();
            // Only scanned rows whose key is in the whitelist survive this step.
            for (VideoItem it : found) if (visible.contains(libKey(it))) filtered.add(it);
            // 合并"手动添加"的条目
            addPicked(filtered);
            // 按导入时间倒序——最新的在最前
            Collections.sort(filtered, new Comparator<VideoItem>() {
                @Override public int compare(VideoItem a, VideoItem b) {
                    // Arguments are swapped so larger dateAdded values come first.
                    return Long.compare(b.dateAdded, a.dateAdded);
                }
            });
            // all is replaced only on the main thread, so showList and applyFilter never read it
            // while a worker writes.
            main.post(() -> {
                all.clear();
                all.addAll(filtered);
                adapter.clearThumbCache();     // 重新拼列表后清缩略图缓存
                applyFilter();
            });
        }).start();
    }

    private static String libKey(VideoItem it) {
        // Image 42 gives "i42" and video 42 gives "v42". These keys are what libraryIds stores.
        return (it.isImage ? "i" : "v") + it.id;
    }

    private void queryVideos(ContentResolver cr, List<VideoItem> out) {
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DATE_ADDED,
        };
        // DESC puts the newest rows first, so the size cap below keeps the most recent ones.
        String sort = MediaStore.Video.Media.DATE_ADDED + " DESC";
        Cursor c = null;
        try {
            c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, sort);
            // A null cursor leaves out unchanged.
            if (c == null) return;
            // A missing column throws, the catch below swallows it, and no videos are added.
            int iId = c.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int iName = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            int iDur = c.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            int iSize = c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
            int iW = c.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH);
            int iH = c.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT);
            int iDate = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
            // The cap checks out.size(), which already counts earlier rows, so videos stop once
            // out holds 800 items.
            while (c.moveToNext() && out.size() < 800) {
                VideoItem it = new VideoItem();
                it.id = c.getLong(iId);
                it.title = c.getString(iName);
                it.durationMs = c.getLong(iDur);
                it.sizeBytes = c.getLong(iSize);
                it.width = c.getInt(iW);
                it.height = c.getInt(iH);
                it.dateAdded = c.getLong(iDate);
                // The content uri is built from the row id, the same id that libKey and sameItem
                // use.
                it.uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        String.valueOf(it.id));
                out.add(it);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
    }

    private void queryImages(ContentResolver cr, List<VideoItem> out) {
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.DATE_ADDED,
        };
        String sort = MediaStore.Images.Media.DATE_ADDED + " DESC";
        Cursor c = null;
        try {
            c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sort);
            if (c == null) return;
            int iId = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int iName = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int iSize = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            int iW = c.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
            int iH = c.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
            int iDate = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            // The cap counts the whole list. After 800 videos, at most 400 images fit under 1200.
            while (c.moveToNext() && out.size() < 1200) {
                VideoItem it = new VideoItem();
                it.id = c.getLong(iId);
                it.title = c.getString(iName);
                it.sizeBytes = c.getLong(iSize);
                it.width = c.getInt(iW);
                it.height = c.getInt(iH);
                // isImage is set only here. Videos keep the default, and images never get
                // durationMs.
                it.isImage = true;
                it.dateAdded = c.getLong(iDate);
                it.uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        String.valueOf(it.id));
                out.add(it);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
    }

    /** 把"手动添加"的文件追加进列表，按文件名 + 大小跳过已有的重复项。 */
    private void addPicked(List<VideoItem> into) {
        // seen is prefilled from the scanned items, so a picked file with the same name and size
        // as a scanned one is skipped.
        Set<String> seen = new HashSet<>();
        for (VideoItem i : into) seen.add(dupeKey(i));
        int cap = 500;   // 最多追加 500 条
        for (String s : Prefs.get(this).pickedEntries()) {
            // Entries that fail to decode return null and are skipped without counting toward the
            // cap.
            VideoItem it = PickedMedia.decode(s);
            if (it == null) continue;
            String k = dupeKey(it);
            // add returns false for a repeated key, which also drops duplicates among the picked
            // entries themselves.
            if (!seen.add(k)) continue;
            into.add(it);
            // The cap falls only after an item is actually added, so the loop stops after 500
            // additions.
            if (--cap <= 0) break;
        }
    }

    /** 查重用：文件名 + 大小。 */
    private static String dupeKey(VideoItem i) {
        // For example, "clip.mp4" with 1048576 bytes gives "clip.mp4|1048576". A null title
        // contributes "".
        return (i.title == null ? "" : i.title) + "|" + i.sizeBytes;
    }

    /** 一次性清理 filesDir/samples 下的示例片源及对应的手动添加记录。只执行一次。 */
    private void purgeBundledSamples() {
        Prefs p = Prefs.get(this);
        // The persisted flag makes the cleanup run at most once per install of the preferences.
        if (p.samplesPurged()) return;
        java.io.File dir = new java.io.File(getFilesDir(), "samples");
        // listFiles returns null when the folder does not exist, and then the loop is skipped.
        if (dir.listFiles() != null) {
            // Only direct children are deleted. dir.delete below succeeds only if the folder ends
            // up empty.
            for (java.io.File f : dir.listFiles()) f.delete();
        }
        dir.delete();
        // The file uri plus a trailing slash matches entries under that folder only, not sibling
        // names that merely start the same way.
        String prefix = Uri.fromFile(dir).toString() + "/";
        Set<String> entries = p.pickedEntries();
        boolean changed = false;
        java.util.Iterator<String> it = entries.iterator();
        while (it.hasNext()) {
            // Any stored entry whose text begins with the prefix is removed.
            if (it.next().startsWith(prefix)) { it.remove(); changed = true; }
        }
        // The set is written back only when something was removed.
        if (changed) p.setPickedEntries(entries);
        // The flag is set even if some deletes failed, so the cleanup is never retried.
        p.setSamplesPurged(true);
    }

    private void applyFilter() {
        List<VideoItem> show = showList();     // 已按搜索 + 分类过滤

        if (sortByName) {
            Collections.sort(show, new Comparator<VideoItem>() {
                @Override public int compare(VideoItem a, VideoItem b) {
                    // String.valueOf turns a null title into "null", so such items sort as that
                    // text instead of throwing.
                    return String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title));
                }
            });
        }

        shown.clear();
        shown.addAll(show);
        // The adapter gets the freshly built list, the same contents copied into shown.
        adapter.setItems(show);
        countText.setText(show.size() + " 个项目");
        // The empty view appears whenever the filters leave nothing, even when all itself is not
        // empty.
        emptyView.setVisibility(show.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /* ---------- USB 检测 ---------- */
    private void registerUsbReceiver() {
        // The receiver ignores the intent's contents and re-queries the glasses on every attach or
        // detach.
        usbReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                refreshUsbStatus();
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 the exported flag can be passed, and RECEIVER_EXPORTED is used so the system
        // USB broadcasts are delivered.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(usbReceiver, f, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(usbReceiver, f);
        }
    }

    private void refreshUsbStatus() {
        // A non-null result from findGlasses selects the connected style.
        if (XrealUsb.findGlasses(this) != null) {
            statusText.setText("XREAL 已连接");
            statusText.setTextColor(Color.parseColor("#4FE3C1"));
            statusPill.setBackground(UiKit.round(this, Color.parseColor("#1E3B36"), 100,
                    Color.parseColor("#4FE3C1")));
        } else {
            statusText.setText("眼镜未连接");
            statusText.setTextColor(Color.parseColor("#8E8F9B"));
            statusPill.setBackground(UiKit.round(this, Color.parseColor("#1A1A21"), 100,
                    Color.parseColor("#24242D")));
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // onCreate never calls refreshUsbStatus, so each resume, including the first, is what sets
        // the initial status.
        refreshUsbStatus();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (usbReceiver != null) {
            // Unregistering is guarded and the field is cleared, so a second pass does nothing.
            try { unregisterReceiver(usbReceiver); } catch (Exception ignored) {}
            usbReceiver = null;
        }
    }
}
