/*
 * Plays a single video or image, taken from the launching Intent, through a GLSurfaceView renderer
 * that can show it as a flat screen, a 180° or 360° sphere, or a fisheye projection. The view
 * direction comes from a drag, a phone tracker or a glasses IMU tracker. onCreate reads the
 * Intent, guesses the content type and initial projection, builds the renderer, pushes the saved
 * Prefs into it, starts tracking and opens the media. Video goes to either MediaPlayer or
 * CodecPlayer, one at a time, and both draw into a Surface built from the SurfaceTexture the
 * renderer hands back. A main-thread Handler runs the auto-hide timer, the progress refresh and
 * the delayed recenter. Every settings change writes Prefs and the renderer together and usually
 * rebuilds the panel from Prefs.
 */
package com.lorrabex.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrabex.player.gl.VrRenderer;
import com.lorrabex.player.imu.HeadTracker;
import com.lorrabex.player.imu.PhoneTracker;
import com.lorrabex.player.imu.XrealImuTracker;

import java.io.InputStream;

/** VR 播放器：拖动视角 / IMU 头控 / 半球 180° / 全景 360° / 鱼眼 / 平面大屏。 */
public class PlayerActivity extends Activity {

    /**
     * The renderer is created on this view in onCreate. The touch listener installed in setupTouch
     * also reads taps and drags from it.
     */
    private GLSurfaceView glView;
    private VrRenderer renderer;
    private MediaPlayer player;
    private CodecPlayer codecPlayer;   // 硬/软解分支；与 player 互斥
    /**
     * True while a finger is on the progress bar. updateProgress then leaves the bar and time
     * labels alone, so the thumb does not snap back to the playing position mid-drag.
     */
    private boolean userSeeking;
    /**
     * All delayed work posts here: auto-hide, the progress loop, auto-recenter and codec start
     * retries. onDestroy clears every pending message at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView hint, titleText, trackText, timeNow, timeTotal;
    private TextView btnProj, btnFov, btnFit, btnSpeed;
    private ImageView btnPlay;
    private SeekBar seek, volume, brightness;
    private LinearLayout topBar, bottomBar, settingsPanel;
    private UiKit.ChipGroup colorPresetChips;
    private AudioManager audio;

    /**
     * Mirrors the visibility of the top and bottom bars. Only setControlsVisible writes it, and
     * tap handling flips it.
     */
    private boolean controlsVisible = true;
    /**
     * The touch-down point until the finger passes the slop, then the previous point. Once moved,
     * each MOVE takes its delta from here and overwrites it, so renderer.drag gets small
     * increments.
     */
    private float lastX, lastY;
    /**
     * Latches to true once the finger is past the slop from the touch-down point. It resets only on
     * the next DOWN, and on UP it decides between a tap and a drag.
     */
    private boolean touchMoved;

    /**
     * Null in manual mode (tracking 2). Finger drags steer the view only while it is null.
     */
    private HeadTracker tracker;
    private Prefs prefs;
    /**
     * Index 1 (1.0x) is the starting speed. The speed button walks this array and wraps around.
     */
    private static final float[] SPEEDS = {0.5f, 1.0f, 1.5f, 2.0f};
    private int speedIndex = 1;

    // 设置面板：片源 / 画面 / 色彩 / 视角 四个 tab
    private static final String[] TABS = {"片源", "画面", "色彩", "视角"};
    /**
     * Index into TABS. buildSettingsPanel maps 1 to the screen tab, 2 to the colour tab
     * (buildColorTab), 3 to the view tab, and any other value to the source tab.
     */
    private int panelTab = 0;

    private final float[] rotation = new float[4];

    // 追踪稳定后自动校准视角。
    private final Runnable autoRecenter = new Runnable() {
        @Override public void run() { renderer.recenter(); }
    };

    /**
     * Order matters here. Views are bound before titleText is set. isImage must be known before
     * setupMedia. applyInitialProjection writes Prefs before applyPrefs copies them into the
     * renderer, and the renderer must exist before applyPrefs and setupTracker use it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = Prefs.get(this);
        setContentView(R.layout.activity_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bindViews();

        String title = getIntent().getStringExtra("title");
        boolean vr = getIntent().getBooleanExtra("vr", false);
        // An Intent with data but no title extra is an outside open. The title falls back to the
        // URI's last path segment and the VR flag is forced on.
        if (title == null && getIntent().getData() != null) {
            title = getIntent().getData().getLastPathSegment();
            vr = true;   // 外部打开：交给智能识别
        }
        titleText.setText(title != null ? title : "正在播放");
        isImage = detectImage(getIntent().getData(), getIntent().getType(), title);

        applyInitialProjection(title, vr);

        // The surface listener may fire only after the GL surface is created. Media setup below
        // therefore has to cope with pendingTexture still being null.
        glView.setEGLContextClientVersion(2);
        glView.setPreserveEGLContextOnPause(true);
        renderer = new VrRenderer(this, glView);
        // Stores the texture and calls attachSurface. On the MediaPlayer path this wires a fresh
        // Surface into the player; on the codec path it builds the shared Surface that
        // setupCodecPlayer keeps polling for.
        renderer.setSurfaceListener((surfaceTexture, textureId) -> {
            pendingTexture = surfaceTexture;
            attachSurface();
        });
        glView.setRenderer(renderer);
        // Continuous rendering redraws every frame, so new video frames and tracker motion show up
        // without explicit render requests.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        applyPrefs();
        setupTracker();
        setupMedia(getIntent().getData());
        buildSettingsPanel();
        updateChipText();
        immersive();
        scheduleHide();
    }

    // 按屏幕高度限制设置面板的高度，避免面板撑出屏幕。
    private void capSettingsPanelHeight() {
        ScrollView sv = findViewById(R.id.settingsScroll);
        if (sv == null) return;
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        float hDp = dm.heightPixels / dm.density;
        int maxPx = (int) Math.max(UiKit.dp(this, 180),
                (hDp - 96f) * dm.density);
        android.view.ViewGroup.LayoutParams lp = sv.getLayoutParams();
        lp.height = Math.min(UiKit.dp(this, 392), maxPx);
    }

    /**
     * Must run after setContentView because every lookup depends on the inflated layout. It also
     * wires all toolbar, seek-bar and gesture listeners.
     */
    private void bindViews() {
        glView = findViewById(R.id.glView);
        hint = findViewById(R.id.hint);
        titleText = findViewById(R.id.titleText);
        trackText = findViewById(R.id.trackText);
        timeNow = findViewById(R.id.timeNow);
        timeTotal = findViewById(R.id.timeTotal);
        btnProj = findViewById(R.id.btnProj);
        btnFov = findViewById(R.id.btnFov);
        btnFit = findViewById(R.id.btnFit);
        btnSpeed = findViewById(R.id.btnSpeed);
        btnPlay = findViewById(R.id.btnPlay);
        seek = findViewById(R.id.seek);
        volume = findViewById(R.id.volume);
        brightness = findViewById(R.id.brightness);
        topBar = findViewById(R.id.topBar);
        bottomBar = findViewById(R.id.bottomBar);
        settingsPanel = findViewById(R.id.settingsPanel);
        capSettingsPanelHeight();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // The toast wording differs in phone mode (tracking 1), where recentering sets the
        // reference pose that later phone turns are measured from.
        findViewById(R.id.btnRecenter).setOnClickListener(v -> {
            renderer.recenter();
            Toast.makeText(this, prefs.tracking() == Prefs.TRACK_PHONE
                    ? "已把画面摆到正中：手机之后相对这个位置转动才是视角"
                    : "视角已重置", Toast.LENGTH_SHORT).show();
        });
        // The hide timer is cancelled while the panel is open. hideControls also refuses to hide
        // the bars while the panel is visible, so they stay up until the panel closes.
        findViewById(R.id.btnSettings).setOnClickListener(v -> {
            if (settingsPanel.getVisibility() != View.VISIBLE) {
                buildSettingsPanel();   // 每次打开重建面板，读取最新设置
                settingsPanel.setVisibility(View.VISIBLE);
                ui.removeCallbacks(hideControls);
            } else {
                settingsPanel.setVisibility(View.GONE);
                scheduleHide();
            }
        });
        findViewById(R.id.btnClosePanel).setOnClickListener(v -> {
            settingsPanel.setVisibility(View.GONE);
            scheduleHide();
        });

        findViewById(R.id.btnPlay).setOnClickListener(v -> togglePlay());
        findViewById(R.id.btnFwd10).setOnClickListener(v -> seekBy(10000));
        findViewById(R.id.btnBack10).setOnClickListener(v -> seekBy(-10000));

        // 倍速：循环 0.5 / 1.0 / 1.5 / 2.0
        btnSpeed.setOnClickListener(v -> {
            // Wraps with modulo, so from 2.0x (index 3) the next press goes back to 0.5x (index
            // 0).
            speedIndex = (speedIndex + 1) % SPEEDS.length;
            float sp = SPEEDS[speedIndex];
            btnSpeed.setText(String.format(java.util.Locale.US, "%.1fx", sp));
            if (player != null) {
                // The exception is swallowed, so the label still advances even if the system
                // player refuses the new speed, for example before it is prepared.
                try { player.setPlaybackParams(player.getPlaybackParams().setSpeed(sp)); }
                catch (Exception ignored) { }
            }
            if (codecPlayer != null) codecPlayer.setSpeed(sp);
        });

        // 投影循环：平面 → 180° → 360° → 鱼眼
        btnProj.setOnClickListener(v -> {
            // Wraps 0→1→2→3→0. The new value is saved first so that updateChipText, which reads
            // Prefs, shows it.
            int next = (prefs.projection() + 1) % 4;
            prefs.setProjection(next);
            renderer.setProjection(next);
            updateChipText();
            Toast.makeText(this, next == Prefs.PROJ_FLAT
                    ? "平面：普通 2D 画面"
                    : next == Prefs.PROJ_180 ? "180°：VR180 半球"
                    : next == Prefs.PROJ_360 ? "360°：整颗球"
                    : "鱼眼：双鱼眼片源，镜头 FOV " + prefs.lensFov() + "°", Toast.LENGTH_SHORT).show();
            scheduleHide();   // 用户在动 → 重启自动隐藏计时
        });
        // 一键打开设置面板到"画面"tab：直接调观赏 FOV
        btnFov.setOnClickListener(v -> {
            // Jumps straight to tab 1, the screen tab, and cancels the hide timer so the bars and
            // panel stay on screen together.
            panelTab = 1;
            buildSettingsPanel();
            settingsPanel.setVisibility(View.VISIBLE);
            setControlsVisible(true);
            ui.removeCallbacks(hideControls);
        });
        // 全屏方式三档循环：正常大小 → 全屏铺满 → 全屏完整
        btnFit.setOnClickListener(v -> {
            // Wraps through 0, 1, 2. The renderer gets the same value Prefs stored.
            int next = (prefs.fitMode() + 1) % 3;
            prefs.setFitMode(next);
            renderer.setFitMode(next);
            updateChipText();
            Toast.makeText(this, next == Prefs.FIT_COVER ? "全屏·铺满：画面撑满视野（多余部分裁掉，没有黑边）"
                    : next == Prefs.FIT_CONTAIN ? "全屏·完整：整幅画面完整显示（比例不符时有黑边）"
                    : "正常大小：空间中的虚拟银幕，转动头部可看向画面边缘",
                    Toast.LENGTH_SHORT).show();
            scheduleHide();
        });

        // 进度条
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The bar runs from 0 to 1000. While dragging, only the MediaPlayer path shows a live
            // time: a 120000 ms duration at progress 250 displays 30000 ms. The long multiply
            // cannot overflow.
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                if (fromUser && player != null && prepared) {
                    long dur = player.getDuration();
                    timeNow.setText(VideoItem.formatTime(dur * p / 1000));
                }
            }
            // Cancels auto-hide so the bars do not disappear under the finger.
            @Override public void onStartTrackingTouch(SeekBar sb) {
                userSeeking = true; ui.removeCallbacks(hideControls);
            }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                userSeeking = false;
                // The seek happens only on release, as a fraction of the duration. Progress 500 on
                // a 90000 ms file seeks to 45000 ms.
                if (prepared && hasSource())
                    seekToMs((int) (durationMs() * (sb.getProgress() / 1000.0)));
                scheduleHide();
            }
        });

        // 共享进度条：音量随 STREAM_MUSIC，亮度认 per-window
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            volume.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volume.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean from) {
                if (from && audio != null) audio.setStreamVolume(AudioManager.STREAM_MUSIC, p, 0);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { ui.removeCallbacks(hideControls); }
            @Override public void onStopTrackingTouch(SeekBar sb) { scheduleHide(); }
        });
        // 亮度：未保存过就读取系统亮度；拖动时覆盖本窗口亮度并记住。
        screenBrightnessPct = prefs.screenBrightness();
        // A stored value of 0 or less means nothing was saved, so the current system brightness
        // becomes the starting point.
        if (screenBrightnessPct <= 0) screenBrightnessPct = readSystemBrightness();
        applyScreenBrightness(screenBrightnessPct);
        brightness.setMax(100);
        brightness.setProgress(screenBrightnessPct);
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean from) {
                // Only finger moves are persisted. The bar is also set from code by
                // syncToolbarBars and applyScreenBrightness with from == false, and this guard
                // stops those calls from feeding back.
                if (!from) return;
                prefs.setScreenBrightness(p);
                applyScreenBrightness(p);
                maybeWarnBrightnessPermission();
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { ui.removeCallbacks(hideControls); }
            @Override public void onStopTrackingTouch(SeekBar sb) { scheduleHide(); }
        });

        // 手势：点画面切换控件；拖动看视角
        glView.setOnClickListener(v -> {
            setControlsVisible(!controlsVisible);
            if (controlsVisible) scheduleHide();
        });
        setupTouch();
    }

    // 拖动阈值取系统触摸阈值的 2 倍，避免轻点被当成拖动。
    // 没有头部追踪时，单指拖动调整视角。
    private void setupTouch() {
        // Until the finger has moved past the slop, it is measured from where it went down.
        int slop = ViewConfiguration.get(this).getScaledTouchSlop() * 2;
        glView.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true on DOWN is what makes the view deliver the following MOVE and
                    // UP events to this listener.
                    lastX = e.getX(); lastY = e.getY(); touchMoved = false; return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getX() - lastX, dy = e.getY() - lastY;
                    if (Math.abs(dx) + Math.abs(dy) > slop) touchMoved = true;
                    if (touchMoved) { lastX = e.getX(); lastY = e.getY(); }
                    // With a tracker active, a drag still counts as movement, which blocks the tap
                    // toggle on UP, but it does not rotate the view.
                    if (touchMoved && tracker == null) {
                        if (controlsVisible) {
                            // The bars hide as soon as a drag starts, and the pending hide is
                            // dropped because the bars are already gone.
                            setControlsVisible(false);
                            ui.removeCallbacks(hideControls);
                        }
                        renderer.drag(dx, dy);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 没明显移动视为点击 → 切工具栏。
                    if (!touchMoved) { setControlsVisible(!controlsVisible); if (controlsVisible) scheduleHide(); }
                    return true;
            }
            // Other actions, such as extra pointers, are not consumed.
            return false;
        });
    }

    /** 按标题智能识别片源类型，设投影 / 立体 / 镜头 FOV 初值。 */
    private void applyInitialProjection(String title, boolean fromLauncherVr) {
        // A null result leaves the saved projection, stereo mode and lens FOV untouched. Lens FOV
        // is overwritten only when the detected projection is fisheye (3).
        VrContent c = VrContent.detect(title, fromLauncherVr);
        if (c != null) {
            prefs.setProjection(c.projection);
            prefs.setStereo(c.stereo);
            if (c.projection == Prefs.PROJ_FISHEYE) prefs.setLensFov(c.lensFov);
        }
    }

    /** 判断是否为图片：Intent MIME（视频列表/外部打开）→ 标题扩展名 → contentResolver。 */
    private boolean detectImage(Uri uri, String intentType, String title) {
        // Checked from cheapest to most involved: Intent MIME, then the title's extension, then a
        // resolver type lookup whose failures count as not an image. A title such as "trip.HEIC"
        // is lowercased first, so it matches ".heic".
        if (intentType != null && intentType.startsWith("image/")) return true;
        String nm = title != null ? title.toLowerCase(java.util.Locale.US) : "";
        for (String e : new String[]{".jpg", ".jpeg", ".png", ".webp", ".bmp", ".gif",
                ".heic", ".heif", ".avif", ".jfif"}) {
            if (nm.endsWith(e)) return true;
        }
        if (uri != null) {
            try {
                String t = getContentResolver().getType(uri);
                if (t != null && t.startsWith("image/")) return true;
            } catch (Exception ignored) { }
        }
        return false;
    }

    /**
     * Copies every saved setting into the renderer. Phone roll and aim mode apply only in phone
     * mode (tracking 1); any other mode sends roll 0 and aim off.
     */
    private void applyPrefs() {
        renderer.setProjection(prefs.projection());
        renderer.setStereo(prefs.stereo());
        renderer.setEye(prefs.eye());
        renderer.setFov(prefs.fov());
        renderer.setLensFov(prefs.lensFov());
        renderer.setScreenSize(prefs.screenSize());
        renderer.setDistance(prefs.distance());
        renderer.setCurvature(prefs.curvature());
        renderer.setFitMode(prefs.fitMode());
        renderer.setIpd(prefs.ipd());
        renderer.setPhoneRoll(prefs.tracking() == Prefs.TRACK_PHONE ? prefs.roll() : 0);
        renderer.setAimMode(prefs.tracking() == Prefs.TRACK_PHONE);
        renderer.setEyeSwap(prefs.eyeSwap());
        renderer.setFlipY(prefs.flipY());
        renderer.setContrast(prefs.contrast());
        renderer.setSaturation(prefs.saturation());
        renderer.setHue(prefs.hue());
    }

    /**
     * Can be called again from the view tab, so any previous tracker is stopped before it is
     * replaced. Mode 2 leaves tracker null for drag control, mode 1 builds the phone tracker, and
     * every other value builds the glasses IMU tracker.
     */
    private void setupTracker() {
        int mode = prefs.tracking();
        renderer.setPhoneRoll(mode == Prefs.TRACK_PHONE ? prefs.roll() : 0);
        renderer.setAimMode(mode == Prefs.TRACK_PHONE);
        if (tracker != null) tracker.stop();
        if (mode == Prefs.TRACK_OFF) {
            tracker = null;
            renderer.setTracker(null);
            trackText.setText("手动视角 · 在画面上滑动调整");
            return;
        }
        tracker = (mode == Prefs.TRACK_PHONE) ? new PhoneTracker(this) : new XrealImuTracker(this);

        // Each status message repaints the label. A settled report also schedules the automatic
        // recenter.
        tracker.setListener((msg, settled) -> {
            trackText.setText(msg);
            trackText.setTextColor(settled ? ACCENT : MUTED);
            if (settled) { ui.removeCallbacks(autoRecenter); ui.postDelayed(autoRecenter, 1400); }
        });
        renderer.setTracker(tracker);
        tracker.start();
        // The status text is read after start so the label reflects the tracker's state once it is
        // running.
        trackText.setText(tracker.status());
    }

    /**
     * Set by whichever loader finishes (system player, codec or image) and cleared by
     * releasePlayers. Playback controls do nothing until it is true.
     */
    private boolean prepared;     // 媒体已就绪（视频/图片共用）
    private boolean isImage;
    private Uri mediaUri;
    private SurfaceTexture pendingTexture;
    private Surface surface;
    /**
     * Incremented on each codec start and on every release. Callbacks compare the value they
     * captured with the current one and drop themselves if it has moved on.
     */
    private int loadToken;        // 切换解码器 / 释放播放器时让旧回调失效
    /**
     * -1 means no pending restore. Callers store -1 for position 0, and the onPrepared handlers
     * seek only for values above 0.
     */
    private int resumeSeekMs = -1; // 切解码器后要恢复的位置

    /**
     * Decoder 0 uses MediaPlayer, 1 uses CodecPlayer with hardware allowed, and 2 uses CodecPlayer
     * in software-only mode. Images bypass all three.
     */
    private void setupMedia(Uri uri) {
        mediaUri = uri;
        if (uri == null) { hint.setText("没有可播放的内容"); return; }
        if (isImage) { loadImage(uri); return; }
        if (prefs.decoder() == Prefs.DEC_AUTO) setupSystemPlayer(uri);
        else setupCodecPlayer(uri, prefs.decoder() == Prefs.DEC_SW, 0);
    }

    /** 硬/软解播放：需要 SurfaceTexture 已就绪。等不到就稍后重试。 */
    private void setupCodecPlayer(Uri uri, boolean softOnly, int attempt) {
        // CodecPlayer needs a Surface right away. Until the renderer has delivered its texture
        // this retries every 60 ms, up to 40 retries (about 2.4 s), before showing a failure.
        final Surface s = ensureSurface();
        if (s == null) {
            if (attempt < 40) {
                ui.postDelayed(() -> setupCodecPlayer(uri, softOnly, attempt + 1), 60);
            } else {
                hint.setText("显示初始化失败，无法启动解码器");
                hint.setVisibility(View.VISIBLE);
            }
            return;
        }
        hint.setText(softOnly ? "软解启动中…" : "硬解启动中…");
        hint.setVisibility(View.VISIBLE);
        // Captured by every callback below. After releasePlayers or another start bumps loadToken,
        // late callbacks from this instance are ignored.
        final int token = ++loadToken;
        codecPlayer = new CodecPlayer(this, uri, s, softOnly, new CodecPlayer.Listener() {
            @Override public void onPrepared(int w, int h, long durationMs) {
                // Callbacks are posted to the main thread, so the view and field updates run there
                // whichever thread calls them.
                ui.post(() -> {
                    if (token != loadToken || codecPlayer == null) return;
                    prepared = true;
                    hint.setVisibility(View.GONE);
                    renderer.setVideoSize(w, h);
                    timeTotal.setText(VideoItem.formatTime(durationMs));
                    // Restores the position saved when the user switched decoders, then clears it
                    // so a later prepare does not seek again.
                    if (resumeSeekMs > 0) {
                        codecPlayer.seekTo(resumeSeekMs);
                        resumeSeekMs = -1;
                    }
                    // The speed the button shows carries over to a new or fallback player.
                    codecPlayer.setSpeed(SPEEDS[speedIndex]);
                    updatePlayIcon();
                    // Removing before posting keeps exactly one progressTick loop running, even if
                    // prepare happens more than once.
                    ui.removeCallbacks(progressTick);
                    ui.post(progressTick);
                    scheduleHide();
                });
            }
            @Override public void onError(String msg) {
                ui.post(() -> {
                    // A stale error is ignored. A current one falls back to MediaPlayer for the
                    // same URI, and releasePlayers bumps the token first so this codec instance
                    // can no longer report.
                    if (token != loadToken) return;
                    Toast.makeText(PlayerActivity.this,
                            "该解码器播放不了这个文件（" + msg + "），已改用系统播放器",
                            Toast.LENGTH_LONG).show();
                    releasePlayers();
                    setupSystemPlayer(uri);
                });
            }
            @Override public void onCompleted() {
                ui.post(() -> updatePlayIcon());
            }
        });
    }

    /**
     * The player is created on the main thread, so its listeners also run there and can touch
     * views directly. Preparation is asynchronous; the onPrepared handler attaches the Surface,
     * starts playback, then applies any pending resume seek and the speed the button shows.
     */
    private void setupSystemPlayer(Uri uri) {
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
        player.setOnPreparedListener(mp -> {
            prepared = true;
            hint.setVisibility(View.GONE);
            renderer.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            timeTotal.setText(VideoItem.formatTime(mp.getDuration()));
            // Covers the case where the texture arrived before prepare. If it arrives later, the
            // renderer's surface listener calls attachSurface again.
            attachSurface();
            mp.start();
            if (resumeSeekMs > 0) { mp.seekTo(resumeSeekMs); resumeSeekMs = -1; }
            try { mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(SPEEDS[speedIndex])); }
            catch (Exception ignored) { }
            updatePlayIcon();
            ui.removeCallbacks(progressTick); ui.post(progressTick);
            scheduleHide();
        });
        player.setOnCompletionListener(mp -> updatePlayIcon());
        player.setOnErrorListener((mp, what, extra) -> {
            hint.setText("无法播放这个文件\n错误码 " + what + " / " + extra
                    + "\n\n可以试试换一个编码更常规的片源（H.264 / H.265）");
            hint.setVisibility(View.VISIBLE);
            return true;   // 已处理错误，不再触发完成回调
        });
        // Failures while opening or preparing show the exception message instead of playing. The
        // error listener covers failures after preparation starts.
        try { player.setDataSource(this, uri); player.prepareAsync(); }
        catch (Exception e) { hint.setText("打开失败：" + e.getMessage()); hint.setVisibility(View.VISIBLE); }
    }

    /**
     * Decoding runs on a plain background thread. Only the finished Bitmap, or null, is posted
     * back to the main thread for the renderer and views.
     */
    private void loadImage(Uri uri) {
        hint.setText("正在加载图片…"); hint.setVisibility(View.VISIBLE);
        new Thread(() -> {
            Bitmap bmp = null;
            // Throwable is caught so that running out of memory on a huge image shows the failure
            // hint instead of killing the thread.
            try { bmp = decodeBounded(uri, 4096); } catch (Throwable ignored) { }
            final Bitmap result = bmp;
            ui.post(() -> {
                if (result == null) {
                    hint.setText("无法打开这张图片\n格式可能不受系统支持（可试试转成 JPG/PNG）");
                    hint.setVisibility(View.VISIBLE);
                    return;
                }
                prepared = true;
                hint.setVisibility(View.GONE);
                renderer.setImageBitmap(result);
                // 图片没有进度和倍速：禁用进度条与倍速按钮。
                timeNow.setText("--:--");
                timeTotal.setText("图片");
                seek.setEnabled(false);
                btnSpeed.setText("--");
                btnSpeed.setEnabled(false);
                updatePlayIcon();
                scheduleHide();
            });
        }).start();
    }

    /**
     * Decodes in two passes. The first reads only the dimensions, then the sample size doubles
     * until both edges fit. A 10000×5000 image with maxEdge 4096 goes 1 → 2 (5000 wide, still too
     * big) → 4, giving 2500×1250. If the bounds pass fails the width stays 0 and the sample stays
     * 1. The stream is opened again because the first pass consumed it.
     */
    private Bitmap decodeBounded(Uri uri, int maxEdge) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        try (InputStream in = open(uri)) { BitmapFactory.decodeStream(in, null, opt); }
        catch (Exception ignored) { }
        int w = opt.outWidth, h = opt.outHeight;
        int sample = 1;
        while (w > 0 && h > 0 && (w / sample > maxEdge || h / sample > maxEdge)) sample *= 2;
        opt = new BitmapFactory.Options();
        opt.inSampleSize = sample;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream in = open(uri)) {
            Bitmap b = BitmapFactory.decodeStream(in, null, opt);
            if (b != null) return b;
        } catch (Exception ignored) { }
        // 兜底：用 ImageDecoder 解（支持 HEIF/AVIF 等 BitmapFactory 不一定支持的）
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                ImageDecoder.Source src = ImageDecoder.createSource(getContentResolver(), uri);
                return ImageDecoder.decodeBitmap(src, (dec, info, s) -> {
                    int iw = info.getSize().getWidth(), ih = info.getSize().getHeight();
                    int smp = 1;
                    while (iw / smp > maxEdge || ih / smp > maxEdge) smp *= 2;
                    dec.setTargetSampleSize(smp);
                    dec.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                });
            } catch (Throwable ignored) { }
        }
        return null;
    }

    private InputStream open(Uri uri) throws Exception {
        return getContentResolver().openInputStream(uri);
    }

    /**
     * Builds the Surface at most once and reuses it. It returns null until the renderer has
     * delivered a SurfaceTexture.
     */
    private Surface ensureSurface() {
        if (surface == null && pendingTexture != null) surface = new Surface(pendingTexture);
        return surface;
    }

    private void attachSurface() {
        // 系统播放器分支：释放旧 Surface，用新的 SurfaceTexture 建 Surface 接给 player。
        if (player != null) {
            // With no texture yet there is nothing to attach. The renderer's surface listener will
            // call back here once one exists.
            if (pendingTexture == null) return;
            try {
                // Each call releases the old Surface and wraps the current texture again, so a
                // texture re-delivered by the renderer is picked up by the player.
                if (surface != null) surface.release();
                surface = new Surface(pendingTexture);
                player.setSurface(surface);
            } catch (Exception e) {
                hint.setText("显示初始化失败：" + e.getMessage());
                hint.setVisibility(View.VISIBLE);
            }
            return;
        }
        // 硬/软解分支：SurfaceTexture 准备就绪 → 拿 Surface 给独立解码线程使用。
        // setupCodecPlayer 轮询 ensureSurface 自取，这里不用做别的。
        ensureSurface();
    }

    /**
     * The accessors below dispatch to whichever player is active and fall back to false or 0 when
     * neither exists, for example for images.
     */
    private boolean hasSource() { return player != null || codecPlayer != null; }

    private boolean playingNow() {
        if (player != null) return player.isPlaying();
        if (codecPlayer != null) return codecPlayer.isPlaying();
        return false;
    }

    private int positionMs() {
        if (player != null) return player.getCurrentPosition();
        // The codec's long milliseconds are narrowed to int, which holds values up to about 24.8
        // days.
        if (codecPlayer != null) return (int) codecPlayer.getPositionMs();
        return 0;
    }

    private int durationMs() {
        if (player != null) return player.getDuration();
        if (codecPlayer != null) return (int) codecPlayer.getDurationMs();
        return 0;
    }

    private void seekToMs(int ms) {
        if (player != null) player.seekTo(ms);
        else if (codecPlayer != null) codecPlayer.seekTo(ms);
    }

    /**
     * Leaves surface in place, so the next player created by setupMedia reuses it.
     */
    private void releasePlayers() {
        // 同时让进行中的 onPrepared/onError 回调失效。
        loadToken++;
        if (player != null) { try { player.release(); } catch (Exception ignored) { } player = null; }
        if (codecPlayer != null) { codecPlayer.release(); codecPlayer = null; }
        prepared = false;
    }

    /**
     * With neither player nor preparation done, for example for images, the button does nothing.
     */
    private void togglePlay() {
        if (!hasSource() || !prepared) return;
        if (playingNow()) {
            if (player != null) player.pause();
            if (codecPlayer != null) codecPlayer.pause();
        } else {
            if (player != null) player.start();
            if (codecPlayer != null) codecPlayer.start();
        }
        updatePlayIcon();
        scheduleHide();
    }

    /**
     * For images prepared is true but no player exists, so playingNow is false and the play icon
     * stays.
     */
    private void updatePlayIcon() {
        boolean playing = prepared && playingNow();
        btnPlay.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    private void seekBy(int deltaMs) {
        if (!hasSource() || !prepared) return;
        // Clamped to the file: at 5000 ms, −10000 gives 0; at 55000 ms of 60000, +10000 gives
        // 60000.
        seekToMs(Math.max(0, Math.min(durationMs(), positionMs() + deltaMs)));
        scheduleHide();
    }

    // ── 自动隐藏 / 进度刷新 ──
    private final Runnable hideControls = () -> {
        // While the settings panel is open the bars stay, whatever timer fired.
        if (settingsPanel != null && settingsPanel.getVisibility() == View.VISIBLE) return;
        setControlsVisible(false);
    };

    // 每 500ms 刷新一次进度，并同步音量 / 亮度条。
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            updateProgress();
            ui.postDelayed(this, 500);
        }
    };

    private void updateProgress() {
        // The volume and brightness bars are synced even before media is ready, so the toolbar
        // stays correct for images and during loading.
        syncToolbarBars();
        if (!hasSource() || !prepared) return;
        if (!userSeeking) {
            // The minimum of 1 guards against dividing by zero when the duration is 0 or unknown.
            int dur = Math.max(1, durationMs());
            int pos = positionMs();
            // Maps the position onto the 0–1000 bar. 30000 ms of 120000 gives 250. The long cast
            // matters because pos × 1000 overflows int once pos passes about 2147483 ms (about
            // 35.8 minutes).
            seek.setProgress((int) ((long) pos * 1000 / dur));
            timeNow.setText(VideoItem.formatTime(pos));
            timeTotal.setText(VideoItem.formatTime(dur));
        }
        updatePlayIcon();
    }

    /** 工具条里的音量 / 亮度进度条：按当前实际值刷新；用户正在拖动时跳过。 */
    private void syncToolbarBars() {
        // Reading the stream volume on each tick lets the bar follow changes made with the
        // hardware keys. A pressed bar is skipped so the drag is not overridden.
        if (audio != null && volume != null && !volume.isPressed()) {
            int v = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (v != volume.getProgress()) volume.setProgress(v);
        }
        if (brightness == null || brightness.isPressed()) return;
        if (brightness.getProgress() != screenBrightnessPct) brightness.setProgress(screenBrightnessPct);
    }

    // ── 屏幕亮度（播放页 per-window 覆盖）──
    private int screenBrightnessPct = 60;
    private boolean brightnessWarned;

    /**
     * Clamps to 1–100 and stores the value. The window override is set to pct/100 (60 gives 0.6).
     * If the app may write system settings, the system brightness is also set on its 0–255 scale:
     * 60 → 60 × 255 / 100 = 153.
     */
    private void applyScreenBrightness(int pct) {
        pct = Math.max(1, Math.min(100, pct));
        screenBrightnessPct = pct;
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = pct / 100f;
            getWindow().setAttributes(lp);
        } catch (Exception ignored) { }
        if (android.provider.Settings.System.canWrite(this)) {
            try {
                android.provider.Settings.System.putInt(getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS, pct * 255 / 100);
            } catch (Exception ignored) { }
        }
        // Keeps the toolbar bar in step when the change came from the panel slider. Because
        // setProgress comes from code, the toolbar listener's from flag stays false.
        if (brightness != null && brightness.getProgress() != pct) brightness.setProgress(pct);
    }

    private void maybeWarnBrightnessPermission() {
        // The warning shows at most once per activity instance, and never if the app may already
        // write system settings.
        if (brightnessWarned || android.provider.Settings.System.canWrite(this)) return;
        brightnessWarned = true;
        Toast.makeText(this, "已调节本播放页的屏幕亮度；要让系统亮度一起变，请到系统设置里允许 LorraBex「修改系统设置」",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Converts the 0–255 system value to 1–100: 128 → 128 × 100 / 255 = 50.2, rounded to 50. Any
     * failure to read it falls back to 60.
     */
    private int readSystemBrightness() {
        try {
            return Math.max(1, Math.min(100,
                    Math.round(android.provider.Settings.System.getInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS) * 100f / 255f)));
        } catch (Exception e) {
            return 60;
        }
    }

    /**
     * Touches only the top and bottom bars. The settings panel has its own visibility handling.
     */
    private void setControlsVisible(boolean v) {
        controlsVisible = v;
        topBar.setVisibility(v ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(v ? View.VISIBLE : View.GONE);
    }
    /**
     * Every call restarts the 4.2 s countdown, so any interaction that calls it keeps the bars up
     * a little longer.
     */
    private void scheduleHide() { ui.removeCallbacks(hideControls); ui.postDelayed(hideControls, 4200); }

    // ── 胶囊文字 ──
    private void updateChipText() {
        String[] projectionNames = {"平面", "180°", "360°", "鱼眼"};
        boolean planar = prefs.projection() == Prefs.PROJ_FLAT;
        boolean fisheye = prefs.projection() == Prefs.PROJ_FISHEYE;
        String fovPart = fisheye ? String.valueOf(prefs.lensFov()) : "";
        String stereoPart = prefs.stereo() == Prefs.STEREO_SBS ? " SBS"
                : (prefs.stereo() == Prefs.STEREO_TB ? " TB" : "");
        btnProj.setText(projectionNames[Math.max(0, Math.min(3, prefs.projection()))]
                + fovPart + stereoPart);
        // 非平面投影的胶囊用青色高亮，平面置灰；鱼眼时 FOV 胶囊高亮。
        btnProj.setTextColor(planar ? Color.parseColor("#B9BAC4") : ACCENT);
        btnFov.setText("FOV " + prefs.fov() + "°");
        btnFov.setTextColor(fisheye ? ACCENT : Color.parseColor("#B9BAC4"));
        // 全屏方式胶囊：平面才显示。0=正常（弱标），1=铺满，2=完整
        btnFit.setVisibility(planar ? View.VISIBLE : View.GONE);
        int fm = prefs.fitMode();
        btnFit.setText(fm == Prefs.FIT_COVER ? "铺满" : fm == Prefs.FIT_CONTAIN ? "完整" : "正常");
        btnFit.setTextColor(fm == Prefs.FIT_OFF
                ? Color.parseColor("#B9BAC4") : ACCENT);
    }

    // ── 设置面板：四 tab（片源 / 画面 / 色彩 / 视角） ──
    private static final int ACCENT = 0xFF4FE3C1;
    private static final int MUTED = 0xFF8E8F9B;
    private static final int FAINT = 0xFF5C5D68;

    /**
     * Discards every child and rebuilds the current tab from Prefs. Handlers call it after a
     * change so highlights and conditional rows match the new values. A tab click rebuilds only
     * when the tab actually changes.
     */
    private void buildSettingsPanel() {
        LinearLayout content = findViewById(R.id.settingsContent);
        content.removeAllViews();

        // tab 行：占满等宽，方便选
        LinearLayout tabs = UiKit.horizontal(this);
        for (int i = 0; i < TABS.length; i++) {
            final int idx = i;
            TextView t = UiKit.chip(this, TABS[i], i == panelTab, ACCENT);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, UiKit.dp(this, 34), 1f);
            if (i > 0) lp.setMarginStart(UiKit.dp(this, 6));
            t.setLayoutParams(lp);
            t.setOnClickListener(v -> {
                if (panelTab == idx) return;
                panelTab = idx; buildSettingsPanel();
            });
            tabs.addView(t);
        }
        content.addView(tabs);

        switch (panelTab) {
            case 1: buildScreenTab(content); break;
            case 2: buildColorTab(content); break;
            case 3: buildTrackTab(content); break;
            default: buildSourceTab(content);
        }
    }

    // ── 片源 tab：智能识别模板 + 投影/3D + 解码器 ──
    private void buildSourceTab(LinearLayout c) {
        c.addView(UiKit.text(this,
                "先认片源：选一个类型，投影 / 立体 / 镜头 FOV 一次配好。",
                11f, MUTED));
        String[] names = new String[VrContent.ALL.length];
        for (int i = 0; i < names.length; i++) names[i] = VrContent.ALL[i].label;
        int autoIdx = VrContent.indexOf(prefs.projection(), prefs.stereo(), prefs.lensFov());
        c.addView(UiKit.chipWrap(this, names, autoIdx, 4, idx -> applyContent(VrContent.ALL[idx])));

        c.addView(UiKit.divider(this));

        // 投影 + 3D（手动覆写）
        c.addView(UiKit.segment(this, "投影映射",
                new String[]{"平面", "180°", "360°", "鱼眼"}, prefs.projection(), idx -> {
            // Projection and stereo changes rebuild the panel because the rows below depend on
            // them (eye output, IPD slider, the flat-screen note).
            prefs.setProjection(idx); renderer.setProjection(idx); updateChipText(); buildSettingsPanel();
        }));
        c.addView(UiKit.segment(this, "立体格式",
                new String[]{"2D", "左右", "上下"}, prefs.stereo(), idx -> {
            prefs.setStereo(idx); renderer.setStereo(idx); updateChipText(); buildSettingsPanel();
        }));
        // 平面投影整帧输出，只显示说明；球面投影下可选左眼 / 右眼 / 双眼 SBS。
        if (prefs.projection() == Prefs.PROJ_FLAT) {
            String note = (prefs.stereo() == Prefs.STEREO_OFF)
                    ? "平面银幕：整帧输出"
                    : "平面银幕：整帧输出，左右眼画面并排显示（眼镜开启 SBS/3D 即可看到立体效果）";
            c.addView(UiKit.text(this, note, 11f, MUTED));
        } else {
            c.addView(UiKit.segment(this, "画面输出",
                    new String[]{"左眼", "右眼", "双眼SBS"}, prefs.eye(), idx -> {
                prefs.setEye(idx); renderer.setEye(idx);
                if (idx == Prefs.EYE_DUAL)
                    Toast.makeText(this, "双眼模式需要眼镜开启 SBS/3D 显示，否则会看到两个画面", Toast.LENGTH_LONG).show();
            }));
        }
        c.addView(UiKit.segment(this, "眼睛互换",
                new String[]{"正常", "左右互换"}, prefs.eyeSwap() ? 1 : 0, idx -> {
            prefs.setEyeSwap(idx == 1); renderer.setEyeSwap(idx == 1);
            // The confirmation toast appears only for the flat projection. It names the halves
            // that were swapped, top/bottom for stereo 2 and left/right otherwise.
            if (prefs.projection() == Prefs.PROJ_FLAT)
                Toast.makeText(this, prefs.stereo() == Prefs.STEREO_TB
                        ? "已对调上下半图" : "已对调左右半图", Toast.LENGTH_SHORT).show();
        }));
        // The IPD slider exists only for stereo content. With stereo 0 it is hidden, but the saved
        // value is kept.
        if (prefs.stereo() != Prefs.STEREO_OFF) {
            c.addView(UiKit.sliderFine(this, "瞳距", 50, 75, prefs.ipd(), Prefs.DEF_IPD, 1, "mm", v -> {
                prefs.setIpd(v); renderer.setIpd(v);
            }));
            c.addView(UiKit.text(this,
                    "瞳距把左右眼画面分别向外侧平移：重影、眼睛累、或者两边对不上时，慢慢调到两个画面能舒服地合成一个立体画面为止（63mm 为不调节）。只有左右并排（SBS）的片源有效。",
                    10f, FAINT));
        }

        c.addView(UiKit.divider(this));
        c.addView(UiKit.segment(this, "画面方向",
                new String[]{"正常", "上下翻转"}, prefs.flipY() ? 1 : 0, idx -> {
            prefs.setFlipY(idx == 1); renderer.setFlipY(idx == 1);
        }));

        c.addView(UiKit.divider(this));
        c.addView(UiKit.section(this, "解码器"));
        c.addView(UiKit.segment(this, "解码方式",
                new String[]{"系统", "硬解", "软解"}, prefs.decoder(), idx -> {
            // If a video is open, its position is saved before release (release bumps loadToken,
            // which silences old callbacks), and setupMedia reopens the video with the new
            // decoder. For images only the preference changes.
            prefs.setDecoder(idx);
            // 立即切换：释放当前播放器，记住位置后重新加载。
            if (mediaUri != null && !isImage) {
                int pos = positionMs();
                releasePlayers();
                resumeSeekMs = pos > 0 ? pos : -1;
                setupMedia(mediaUri);
            }
            String msg = idx == Prefs.DEC_SW
                    ? "软件解码：兼容性最好，8K/高码率会卡"
                    : (idx == Prefs.DEC_HW ? "硬件解码：性能最好，适合 4K/8K" : "系统播放器：由系统自动挑选解码器");
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }));
        c.addView(UiKit.text(this,
                "系统 = 系统播放器（默认，最省心）；硬解 = MediaCodec 硬件解码（4K/8K 最流畅）；软解 = MediaCodec 软件解码（老编码、怪封装更容易放出来，高分辨率靠 CPU 可能卡）。硬解/软解失败会自动回退到系统播放器。",
                10f, FAINT));
    }

    // ── 画面 tab：观看 FOV、鱼眼镜头 FOV、2D 银幕参数 ──
    private void buildScreenTab(LinearLayout c) {
        boolean fe = prefs.projection() == Prefs.PROJ_FISHEYE;
        boolean planar = prefs.projection() == Prefs.PROJ_FLAT;
        c.addView(UiKit.section(this, "观看 FOV · 缩放"));
        c.addView(UiKit.sliderFine(this, "视场角", 40, 110, prefs.fov(), Prefs.DEF_FOV, 1, "°", v -> {
            prefs.setFov(v); renderer.setFov(v); updateChipText();
        }));
        c.addView(UiKit.chipWrap(this, new String[]{"银幕 50°", "舒适 75°", "标准 85°", "广角 100°"},
                -1, 4, idx -> {
            // The preset row passes -1 so no chip is highlighted; the slider above shows the
            // value. The toast picks its text by range: 50 falls in ≤55, 75 in ≤80, and 85 or 100
            // in the widest group.
            int[] f = {50, 75, 85, 100};
            prefs.setFov(f[idx]); renderer.setFov(f[idx]); updateChipText(); buildSettingsPanel();
            int v = f[idx];
            Toast.makeText(this, "观看视场角 " + v + "° · " + (v <= 55 ? "像在影院里看一块银幕"
                    : v <= 80 ? "比较舒适，边缘也不易变形" : "包围感更强，但边缘拉伸更明显"),
                    Toast.LENGTH_SHORT).show();
        }));
        c.addView(UiKit.text(this,
                "观看 FOV 是眼前这块「视野」的宽度，和片源无关：数值越小画面被放得越大（看得更细，但转头时晃动更明显）；数值越大画面越小（更像透过广角看）。2D 时它决定银幕在视野里的大小，VR 时 75–90° 最自然。",
                10f, FAINT));

        c.addView(UiKit.divider(this));

        if (fe) {
            // 镜头 FOV：拍这台相机本身的视角，不是观看参数。双鱼片源专用。
            c.addView(UiKit.section(this, "镜头 FOV · 片源"));
            c.addView(UiKit.sliderFine(this, "鱼眼视场", 150, 220, prefs.lensFov(), Prefs.DEF_LENS_FOV, 1, "°", v -> {
                prefs.setLensFov(v); renderer.setLensFov(v); updateChipText();
            }));
            // These presets write the lens FOV directly and rebuild, so the slider above shows the
            // new value.
            c.addView(UiKit.chipWrap(this, new String[]{"180°", "190°", "200° MKX", "220° VRCA"},
                    -1, 4, idx -> {
                int[] f = {180, 190, 200, 220};
                prefs.setLensFov(f[idx]); renderer.setLensFov(f[idx]); updateChipText(); buildSettingsPanel();
            }));
            c.addView(UiKit.text(this,
                    "镜头 FOV 是拍这台相机本身的视角：普通 VR180 双鱼眼是 180°；SLR 的 8K 鱼眼多为 200°（MKX200）；VRCA220 是 220°。在等距模型下它相当于对源画面做等比缩放——数字越大画面越放大。鱼眼圆的位置和比例已按片源分辨率自动对齐，人像比例不应再变形；若某个片子仍然变形，多半是它的镜头角不在 150–220° 内。",
                    10f, FAINT));
        } else {
            c.addView(UiKit.text(this, "镜头 FOV 只在「鱼眼」投影下出现：180°/360° 全景片是等距圆柱投影，镜头畸变在拍摄时已经展开，没有可调的镜头角。",
                    10f, FAINT));
        }

        // 平面（2D 视频）专属：银幕模式 / 大小 / 距离 / 曲率。
        if (planar) {
            c.addView(UiKit.divider(this));
            c.addView(UiKit.section(this, "2D 银幕"));
            c.addView(UiKit.segment(this, "银幕模式",
                    new String[]{"正常大小", "全屏铺满", "全屏完整"}, Math.max(0, Math.min(2, prefs.fitMode())),
                    idx -> { prefs.setFitMode(idx); renderer.setFitMode(idx); updateChipText(); }));
            c.addView(UiKit.sliderFine(this, "银幕大小", 30, 200, prefs.screenSize(), Prefs.DEF_SCREEN_SIZE, 1, "%", v -> {
                prefs.setScreenSize(v); renderer.setScreenSize(v);
            }));
            c.addView(UiKit.sliderFine(this, "银幕距离", 50, 300, prefs.distance(), Prefs.DEF_DISTANCE, 1, "%", v -> {
                prefs.setDistance(v); renderer.setDistance(v);
            }));
            c.addView(UiKit.sliderFine(this, "画面曲率", 0, 100, prefs.curvature(), 0, 1, "", v -> {
                prefs.setCurvature(v); renderer.setCurvature(v);
            }));
            TextView reset = UiKit.button(this, "↺ 恢复银幕默认（50° / 200% / 100%）", 0xFF1A1A21, 0xFFF3F4F8);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, UiKit.dp(this, 40));
            rlp.topMargin = UiKit.dp(this, 12);
            reset.setLayoutParams(rlp);
            reset.setOnClickListener(v -> {
                // Prefs.resetScreenField decides the defaults; this code then pushes FOV, size and
                // distance back to the renderer. Fit mode and curvature are not part of the reset.
                prefs.resetScreenField();
                renderer.setFov(prefs.fov());
                renderer.setScreenSize(prefs.screenSize());
                renderer.setDistance(prefs.distance());
                updateChipText();
                buildSettingsPanel();
                Toast.makeText(this, "已恢复默认：视场角 50°、银幕大小 200%、银幕距离 100%",
                        Toast.LENGTH_SHORT).show();
            });
            c.addView(reset);
            c.addView(UiKit.text(this,
                    "铺满 = 撑满视野、裁掉少量边缘，没有黑边；完整 = 整幅都看得到，比例不一致时两侧留黑边。两种全屏模式都会锁定视角，画面始终正对眼睛。",
                    10f, FAINT));
        }
    }

    // ── 色彩 tab：三个滑条 + 预设：原始 / 鲜艳 / 柔和 / 暖色 / 冷色 / 黑白。
    // 原始 = 100 / 100 / 0°。
    private void buildColorTab(LinearLayout c) {
        // 预设三元组：命中当前 prefs 就在 chip 上高亮，方便"已经切到鲜艳"的视觉反馈。
        final int[][] presets = {
                {100, 100,    0},   // 原始
                {115, 135,    0},   // 鲜艳
                { 90,  80,    0},   // 柔和
                {105, 110,  -15},   // 暖色
                {100, 105,   15},   // 冷色
                {100,   0,    0},   // 黑白
        };

        c.addView(UiKit.section(this, "色彩预设"));
        // Kept in a field so slider changes can move the highlight without rebuilding the panel,
        // which would replace the slider still being dragged.
        colorPresetChips = UiKit.chipWrap(this,
                new String[]{"原始", "鲜艳", "柔和", "暖色", "冷色", "黑白"},
                colorPresetIndex(presets), 3, idx -> {
                    int[] p = presets[idx];
                    prefs.setContrast(p[0]); prefs.setSaturation(p[1]); prefs.setHue(p[2]);
                    renderer.setContrast(p[0]); renderer.setSaturation(p[1]); renderer.setHue(p[2]);
                    // 切完重建 tab 把滑条读数和预设高亮一起刷新（避免滑条还停在自定义值）。
                    buildSettingsPanel();
                });
        c.addView(colorPresetChips);
        c.addView(UiKit.text(this,
                "预设一键设置下面的三项；更细的口味用滑条自己调。", 10f, FAINT));

        c.addView(UiKit.divider(this));

        c.addView(UiKit.section(this, "画面调色"));
        c.addView(UiKit.sliderFine(this, "对比度", 0, 200, prefs.contrast(), 100, 5, "", v -> {
            prefs.setContrast(v); renderer.setContrast(v); refreshColorPresetHighlight();
        }));
        c.addView(UiKit.sliderFine(this, "饱和度", 0, 200, prefs.saturation(), 100, 5, "", v -> {
            prefs.setSaturation(v); renderer.setSaturation(v); refreshColorPresetHighlight();
        }));
        c.addView(UiKit.sliderFine(this, "色相", -180, 180, prefs.hue(), 0, 5, "°", v -> {
            prefs.setHue(v); renderer.setHue(v); refreshColorPresetHighlight();
        }));

        TextView reset = UiKit.button(this, "↺ 恢复原始色彩", 0xFF1A1A21, 0xFFF3F4F8);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, UiKit.dp(this, 40));
        rlp.topMargin = UiKit.dp(this, 12);
        reset.setLayoutParams(rlp);
        reset.setOnClickListener(v -> {
            prefs.setContrast(100); prefs.setSaturation(100); prefs.setHue(0);
            renderer.setContrast(100); renderer.setSaturation(100); renderer.setHue(0);
            buildSettingsPanel();
            Toast.makeText(this, "色彩已恢复原始画面", Toast.LENGTH_SHORT).show();
        });
        c.addView(reset);
        c.addView(UiKit.text(this,
                "100 / 100 / 0° 为原始画面。没有「画面亮度」滑条：给视频加亮度会把黑色抬起来、整体发白，暗场景用手机屏幕亮度代替。", 10f, FAINT));

        c.addView(UiKit.divider(this));

        // 手机屏幕背光亮度——和色彩强相关（都是"看清画面"），共屏一个 tab。
        c.addView(UiKit.section(this, "屏幕亮度"));
        // Goes through the same applyScreenBrightness path as the toolbar bar, so both stay in
        // step and both save to Prefs.
        c.addView(UiKit.sliderFine(this, "手机屏幕亮度", 1, 100, screenBrightnessPct, 60, 5, "%", v -> {
            prefs.setScreenBrightness(v);
            applyScreenBrightness(v);
            maybeWarnBrightnessPermission();
        }));
        c.addView(UiKit.text(this,
                "调的是手机屏幕背光，不是给视频画面加曝光。用 XREAL 看时亮度由眼镜自己的亮度键决定。", 10f, FAINT));
    }

    /** 三元组命中 prefs 当前值就返回索引；否则 -1（自定义态下 chip 一个都不高亮）。 */
    private int colorPresetIndex(int[][] presets) {
        for (int i = 0; i < presets.length; i++) {
            if (prefs.contrast() == presets[i][0]
                    && prefs.saturation() == presets[i][1]
                    && prefs.hue() == presets[i][2]) return i;
        }
        return -1;
    }

    /** 滑条改动后只刷新色彩 tab 的预设高亮，不重建整个面板。 */
    private void refreshColorPresetHighlight() {
        if (colorPresetChips != null) colorPresetChips.setSelected(colorPresetIndex(new int[][]{
                {100, 100, 0}, {115, 135, 0}, {90, 80, 0},
                {105, 110, -15}, {100, 105, 15}, {100, 0, 0}
        }));
    }

    // ── 视角 tab：追踪模式 + 对中 ──
    private void buildTrackTab(LinearLayout c) {
        c.addView(UiKit.segment(this, "视角来源",
                new String[]{"眼镜 IMU", "手机", "关闭"}, prefs.tracking(), idx -> {
            prefs.setTracking(idx); setupTracker(); buildSettingsPanel();
        }));
        int tr = prefs.tracking();
        if (tr == Prefs.TRACK_PHONE) {
            c.addView(UiKit.segment(this, "指向方向",
                    new String[]{"屏幕", "顶边", "背面", "底边"}, prefs.roll(), idx -> {
                prefs.setRoll(idx); renderer.setPhoneRoll(idx);
            }));
            c.addView(UiKit.text(this,
                    "指向模式：视角跟着手机指向走（类似 DeoVR/Cardboard）——抬起手机=视角向上，左右转动=视角左右移动，地平线自动保持水平。指向方向选「屏幕」最贴近日常握持；习惯像激光笔那样用边缘指的话可切「顶边」或「底边」。",
                    10f, FAINT));
        } else if (tr == Prefs.TRACK_GLASSES) {
            c.addView(UiKit.text(this, "眼镜 IMU：抬头/低头=视角上下，左右转头=画面水平移动，歪头时画面同向倾斜，地平线始终水平。画面没有正对前方时，点下面的「重新校准视角」摆正。", 10f, FAINT));
        } else {
            c.addView(UiKit.text(this, "已关闭陀螺仪：在画面上滑动即可调整视角（左右滑=偏航，上下滑=俯仰）。", 10f, FAINT));
        }
        // 通用：重新校准视角
        TextView zero = UiKit.button(this, "重新校准视角", 0xFF1A1A21, 0xFFF3F4F8);
        LinearLayout.LayoutParams zlp = new LinearLayout.LayoutParams(-1, UiKit.dp(this, 40));
        zlp.topMargin = UiKit.dp(this, 12); zero.setLayoutParams(zlp);
        // Recentering works in every mode, including manual drag. Only the toast wording changes
        // for phone mode.
        zero.setOnClickListener(v -> {
            renderer.recenter();
            Toast.makeText(this, prefs.tracking() == Prefs.TRACK_PHONE
                    ? "已把画面摆到正中：手机之后相对这个位置转动才是视角"
                    : "已把当前朝向定为正前方", Toast.LENGTH_SHORT).show();
        });
        c.addView(zero);
        c.addView(UiKit.text(this,
                "提示：XREAL 眼镜是镜像投屏，两只眼睛看到同一画面。想要立体感，可在眼镜端开启 3D/SBS 显示，把「画面输出」切到双眼 SBS，再用「瞳距」微调两眼画面的间距。", 10f, FAINT));
    }

    // ── 内容应用入口 ──
    private void applyContent(VrContent c) {
        prefs.setProjection(c.projection);
        prefs.setStereo(c.stereo);
        prefs.setLensFov(c.lensFov);
        renderer.setProjection(c.projection);
        renderer.setStereo(c.stereo);
        renderer.setLensFov(c.lensFov);
        updateChipText();
        buildSettingsPanel();
        boolean narrow = (c.projection != Prefs.PROJ_FLAT) && prefs.fov() <= 55;
        Toast.makeText(this, narrow ? ("已应用：" + c.label + "　VR 片源建议把「观看 FOV」调到 75–90°（现在 " + prefs.fov() + "°，画面偏放大）")
                : ("已应用：" + c.label), narrow ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    // ── 沉浸 ──
    private void immersive() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController ic = getWindow().getInsetsController();
            if (ic != null) { ic.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                ic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // 手动模式(tracker==null)陀螺仪本就没在跑，不 start；只恢复自动模式的追踪。
        if (tracker != null && !tracker.isRunning()) tracker.start();
        immersive();
        // 恢复进度刷新循环。
        ui.post(progressTick);
    }

    /**
     * Stops the progress and hide loops, pauses playback and stops the tracker. MediaPlayer is
     * paused only when prepared and playing, so pause is never called in a state it rejects. The
     * codec player is paused unconditionally.
     */
    @Override protected void onPause() {
        super.onPause();
        ui.removeCallbacks(progressTick);
        ui.removeCallbacks(hideControls);
        if (player != null && prepared && player.isPlaying()) player.pause();
        if (codecPlayer != null) codecPlayer.pause();
        if (tracker != null) tracker.stop();
        updatePlayIcon();
    }

    /**
     * Handler messages are cleared first so no tick or retry runs against released objects. The
     * players are released before the Surface they draw into, and the renderer is released last.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        ui.removeCallbacksAndMessages(null);
        if (tracker != null) tracker.stop();
        releasePlayers();
        if (surface != null) { surface.release(); surface = null; }
        if (renderer != null) renderer.release();
    }
}
