/*
 * Plays one media URI by splitting it into its first video track and first audio track, each read
 * by its own MediaExtractor and decoded by a synchronous MediaCodec on its own thread. The video
 * thread renders frames to the given Surface, holding each one until the master clock is within 20
 * ms of its presentation time. The audio thread writes PCM into a streaming AudioTrack, whose
 * playback head then drives the clock. Without audio, the clock is elapsed real time scaled by
 * speed. Public controls only change volatile flags, the clock anchors and pending seek targets;
 * the decode threads flush their own codecs when they pick up a seek. Listener callbacks arrive on
 * the prepare or decode threads, not the caller's.
 */
package com.lorrabex.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Codec 解码播放器。
 *
 * MediaExtractor 拆轨 → MediaCodec 解码（同步模式）→
 *   视频：线程内串行循环，按显示时刻放行，渲到 Surface
 *   音频：MediaCodec → AudioTrack（MODE_STREAM），有音频时作为 A/V 同步主时钟
 *
 * 支持 speed（audioTrack.setPlaybackParams）、seekTo、pause/resume。
 * 准备（prepare）在后台线程做，完成后启动解码线程并回调 onPrepared。
 */
public class CodecPlayer {

    private static final String TAG = "CodecPlayer";
    /**
     * Dequeue timeout of 10 ms used by both loops; it bounds how long one iteration blocks, so
     * released, playing and pending seeks are re-checked at least that often.
     */
    private static final long TIMEOUT_US = 10_000L;

    /**
     * Called from worker threads: onPrepared from the prepare thread, onCompleted from the video
     * thread (the audio thread when there is no video), onError from either.
     */
    public interface Listener {
        void onPrepared(int videoW, int videoH, long durationMs);
        void onCompleted();
        void onError(String message);
    }

    private final Context ctx;
    private final Uri uri;
    private final Surface surface;
    /**
     * Only steers which video decoder pickCodec returns; the audio decoder is always created by
     * type.
     */
    private final boolean software;
    private final Listener listener;

    /**
     * Two extractors let each decode thread read and seek its own track without sharing one read
     * position.
     */
    private MediaExtractor exVideo;
    private MediaExtractor exAudio;
    private MediaCodec vCodec;
    private MediaCodec aCodec;
    private AudioTrack audioTrack;

    private volatile boolean prepared;
    private volatile boolean released;
    private volatile boolean playing;          // true=解码并推进；false=暂停
    private volatile float speed = 1f;
    private volatile long durationUs;
    /**
     * Filled in by prepare; sampleRate is the divisor clockUs uses to turn played frames into
     * microseconds.
     */
    private volatile int videoW, videoH, sampleRate, channels;

    // 时钟锚：currentUs = baseUs + 真实经过时间 * speed
    private volatile long baseUs;
    private volatile long anchorRealtime;      // SystemClock.elapsedRealtime()
    /**
     * Head position, read as unsigned 32-bit, captured at the last seek; it stays 0 until the
     * first seek.
     */
    private volatile long audioHeadBase;       // AudioTrack 头帧基线

    // 跳转请求（由解码线程处理，避免跨线程操作 codec）
    private volatile long pendingSeekUs = -1;
    /**
     * Each loop consumes its own copy of the seek target, so both threads see the same request; -1
     * means none pending.
     */
    private volatile long pendingSeekAudioUs = -1;

    private volatile boolean hasVideo, hasAudio;
    private volatile boolean videoEos;

    private Thread vThread, aThread;

    /**
     * Preparation starts immediately on a new thread, so the surface must already be usable when
     * the object is built, because configure binds to it.
     */
    public CodecPlayer(Context ctx, Uri uri, Surface surface, boolean software, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.uri = uri;
        this.surface = surface;
        this.software = software;
        this.listener = listener;
        new Thread(this::prepare, "codec-prepare").start();
    }

    public boolean isPrepared() { return prepared; }
    public boolean isPlaying() { return playing && prepared && !released; }
    public long getDurationMs() { return durationUs / 1000; }
    /**
     * Clamps the clock to [0, duration]. For example, a clock of 12_345_678 us gives 12345 ms, but
     * with a duration of 12 s it returns 12000. A duration of 0 means unknown, so there is no
     * upper clamp.
     */
    public long getPositionMs() {
        long ms = clockUs() / 1000;
        long d = durationUs / 1000;
        if (d > 0 && ms > d) ms = d;
        return Math.max(0, ms);
    }

    /**
     * reAnchor moves only the real-time anchor, so time spent paused is not added to baseUs; the
     * AudioTrack head resumes from where pause left it.
     */
    public void start() {
        if (!prepared || released) return;
        playing = true;
        reAnchor();
        if (audioTrack != null) {
            try { audioTrack.play(); } catch (Exception ignored) {}
        }
    }

    /**
     * Without audio, the elapsed time must be folded into baseUs before playing drops; with audio,
     * the head simply stops advancing while the track is paused.
     */
    public void pause() {
        if (!prepared || released) return;
        anchorUsNow();          // 把当前进度冻结进 base，再停
        playing = false;
        if (audioTrack != null) {
            try { audioTrack.pause(); } catch (Exception ignored) {}
        }
    }

    /**
     * Moves the clock straight to the target. A negative ms becomes 0, and with a known duration,
     * seekTo(90_000) on a 60 s file sets 60_000_000 us.
     */
    public void seekTo(long ms) {
        if (!prepared || released) return;
        long us = Math.max(0, ms) * 1000L;
        long d = durationUs;
        if (d > 0) us = Math.min(us, d);
        baseUs = us;
        anchorRealtime = SystemClock.elapsedRealtime();
        videoEos = false;
        // 清空 AudioTrack 并重取头帧基线
        if (audioTrack != null) {
            try {
                audioTrack.pause();
                audioTrack.flush();
                // Reading the head after flush makes it the new base, so clockUs reports exactly
                // baseUs until new audio plays.
                audioHeadBase = audioTrack.getPlaybackHeadPosition() & 0xFFFFFFFFL;
                if (playing) audioTrack.play();
            } catch (Exception ignored) {}
        }
        // Set after the clock has moved. Both extractors jump to the previous sync sample, so
        // frames decoded before the target have pts below the clock and are rendered without
        // waiting.
        pendingSeekUs = us;
        pendingSeekAudioUs = us;
    }

    /**
     * Non-positive rates are ignored. Without audio, progress is first frozen at the old rate: 4 s
     * at 1x gives baseUs 4_000_000, and one more second at 2x reads as 6_000_000. With audio, the
     * clock follows the head, which PlaybackParams speeds up.
     */
    public void setSpeed(float s) {
        if (s <= 0) return;
        anchorUsNow();          // 先按旧倍率把进度冻结
        speed = s;
        reAnchor();
        if (audioTrack != null) {
            try { audioTrack.setPlaybackParams(new PlaybackParams().setSpeed(s)); }
            catch (Exception e) { Log.w(TAG, "speed on audio failed: " + e.getMessage()); }
        }
    }

    /**
     * Flags are cleared first so the loops stop at their next check and fail stops reporting; the
     * decode threads are not waited for.
     */
    public void release() {
        released = true;
        playing = false;
        try { if (vCodec != null) vCodec.stop(); } catch (Exception ignored) {}
        try { if (aCodec != null) aCodec.stop(); } catch (Exception ignored) {}
        try {
            if (audioTrack != null) { audioTrack.pause(); audioTrack.flush(); }
        } catch (Exception ignored) {}
        // 这里不阻塞 join 解码线程，直接释放。
        if (vCodec != null) vCodec.release();
        if (aCodec != null) aCodec.release();
        if (audioTrack != null) audioTrack.release();
        if (exVideo != null) exVideo.release();
        if (exAudio != null) exAudio.release();
        vCodec = null; aCodec = null; audioTrack = null;
    }

    // ---------------- 时钟 ----------------

    /** 把当前进度冻结到 baseUs（用于 pause / 改倍率 前） */
    private void anchorUsNow() {
        if (hasAudio && audioTrack != null) {
            // 有音频时进度由播放头给出，这里只刷新锚时间
            anchorRealtime = SystemClock.elapsedRealtime();
        } else {
            // Adds the real time since the anchor, scaled by the current speed; 1500 ms at 1.5x
            // adds 2_250_000 us. Time spent paused adds nothing.
            long now = SystemClock.elapsedRealtime();
            if (playing) baseUs = baseUs + (long) ((now - anchorRealtime) * 1000L * speed);
            anchorRealtime = now;
        }
    }

    /**
     * Restarts real-time measurement from now without touching baseUs.
     */
    private void reAnchor() {
        anchorRealtime = SystemClock.elapsedRealtime();
    }

    /** 当前主时钟（微秒）。有音频用 AudioTrack 播放头（按无符号 32 位读取）；否则用真实时间 * speed，暂停时停在 baseUs */
    private long clockUs() {
        AudioTrack track = audioTrack;
        if (hasAudio && track != null) {
            // The mask reads the 32-bit frame counter as unsigned, so it stays positive after
            // passing the int maximum.
            long head = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
            long played = head - audioHeadBase;
            if (played < 0) played = 0;       // flush 瞬间安全估值
            // At 48000 Hz with baseUs 1_000_000 and 24000 frames played, this gives 1_500_000 us;
            // Math.max keeps a zero rate from dividing by zero.
            return baseUs + played * 1_000_000L / Math.max(1, sampleRate);
        }
        if (!playing) return baseUs;
        long now = SystemClock.elapsedRealtime();
        return baseUs + (long) ((now - anchorRealtime) * 1000L * speed);
    }

    // ---------------- 准备 / 拆轨 ----------------

    private void prepare() {
        try {
            exVideo = new MediaExtractor();
            exVideo.setDataSource(ctx, uri, null);

            MediaFormat vFmt = null, aFmt = null;
            int vTrack = -1, aTrack = -1;
            // Takes the first track whose MIME starts with video/ and the first with audio/;
            // tracks without a MIME are skipped.
            for (int i = 0; i < exVideo.getTrackCount(); i++) {
                MediaFormat f = exVideo.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                if (mime.startsWith("video/") && vTrack < 0) { vTrack = i; vFmt = f; }
                else if (mime.startsWith("audio/") && aTrack < 0) { aTrack = i; aFmt = f; }
            }
            // Only reached when the file has neither an audio nor a video track.
            if (vTrack < 0 && aTrack < 0) { fail("文件里没有可播放的音视频轨"); return; }

            // ---- 视频 ----
            if (vFmt != null) {
                // The video track's duration is preferred; the audio track supplies it only when
                // this is missing or 0.
                durationUs = getLong(vFmt, MediaFormat.KEY_DURATION, 0);
                String mime = vFmt.getString(MediaFormat.KEY_MIME);
                // A null name from pickCodec falls back to the platform's default decoder for the
                // type.
                String codecName = pickCodec(mime, software);
                vCodec = codecName != null
                        ? MediaCodec.createByCodecName(codecName)
                        : MediaCodec.createDecoderByType(mime);
                // Decoding to the surface means frames are shown by releaseOutputBuffer with
                // render set to true, never copied.
                vCodec.configure(vFmt, surface, null, 0);
                vCodec.start();
                videoW = getInt(vFmt, MediaFormat.KEY_WIDTH, 0);
                videoH = getInt(vFmt, MediaFormat.KEY_HEIGHT, 0);
                exVideo.selectTrack(vTrack);
                hasVideo = true;
                Log.i(TAG, "video codec=" + vCodec.getName() + " " + videoW + "x" + videoH
                        + " software=" + software);
            }

            // ---- 音频 ----
            if (aFmt != null) {
                if (durationUs == 0) durationUs = getLong(aFmt, MediaFormat.KEY_DURATION, 0);
                String aMime = aFmt.getString(MediaFormat.KEY_MIME);
                aCodec = MediaCodec.createDecoderByType(aMime);
                aCodec.configure(aFmt, null, null, 0);
                aCodec.start();

                // Defaults of 44100 Hz and 2 channels apply when the format lacks these keys.
                sampleRate = getInt(aFmt, MediaFormat.KEY_SAMPLE_RATE, 44100);
                channels = getInt(aFmt, MediaFormat.KEY_CHANNEL_COUNT, 2);
                exAudio = new MediaExtractor();
                exAudio.setDataSource(ctx, uri, null);
                exAudio.selectTrack(aTrack);

                // Any channel count other than 1 is output as stereo, and the decoder output is
                // taken to be 16-bit PCM.
                int chanCfg = (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                int minBuf = AudioTrack.getMinBufferSize(sampleRate, chanCfg, AudioFormat.ENCODING_PCM_16BIT);
                // The buffer is twice the minimum size, or 8192 bytes if that is larger, giving
                // write room to block and pace the audio loop.
                audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sampleRate)
                                .setChannelMask(chanCfg)
                                .build())
                        .setBufferSizeInBytes(Math.max(minBuf * 2, 8192))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                hasAudio = true;
            }

            // 初始时钟 = 0
            baseUs = 0;
            anchorRealtime = SystemClock.elapsedRealtime();
            playing = true;     // 默认立即开始；暂停由外部切 false
            // Set only after all fields are filled, so public controls that check prepared see the
            // codecs and track in place.
            prepared = true;

            if (audioTrack != null) {
                try { audioTrack.play(); } catch (Exception ignored) {}
            }
            // The audio thread starts before the video thread, so the clock source is already
            // being fed when the first frames are timed.
            if (hasAudio) { aThread = new Thread(this::audioLoop, "codec-audio"); aThread.start(); }
            if (hasVideo) { vThread = new Thread(this::videoLoop, "codec-video"); vThread.start(); }

            // Called after both threads have started, so decoding may already be under way when
            // the listener runs.
            listener.onPrepared(videoW, videoH, durationUs / 1000);
        } catch (Throwable t) {
            Log.e(TAG, "prepare failed", t);
            // String.valueOf turns a null message into the text "null", so the default message in
            // fail does not apply here.
            fail(String.valueOf(t.getMessage()));
        }
    }

    /**
     * Errors are dropped once release has been called; a null message is replaced with a fixed
     * default.
     */
    private void fail(String msg) {
        if (released) return;
        listener.onError(msg != null ? msg : "未知错误");
    }

    // ---------------- 视频解码循环（线程内串行，按 PTS 放行） ----------------
    private void videoLoop() {
        // Each pass handles a pending seek, queues at most one input sample and takes at most one
        // output frame.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputEos = false;
        try {
            while (!released) {
                // While paused, the thread polls every 20 ms and touches neither the codec nor the
                // extractor, so pending seeks wait until playback resumes.
                if (!playing) { SystemClock.sleep(20); continue; }
                // 处理跳转
                long seek = pendingSeekUs;
                // The flush runs here, on the thread that uses the codec, which drops all queued
                // input and output before the extractor is repositioned.
                if (seek >= 0) {
                    pendingSeekUs = -1;
                    vCodec.flush();
                    exVideo.seekTo(seek, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    inputEos = false;
                }

                // 送一个输入
                if (!inputEos) {
                    // A negative index means no input buffer freed up within the timeout; the pass
                    // goes on to check output.
                    int inIdx = vCodec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIdx >= 0) {
                        ByteBuffer inBuf = vCodec.getInputBuffer(inIdx);
                        int size = exVideo.readSampleData(inBuf, 0);
                        // A negative size means the track has no more samples; the end-of-stream
                        // flag is queued once and no further input is sent.
                        if (size < 0) {
                            vCodec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEos = true;
                        } else {
                            vCodec.queueInputBuffer(inIdx, 0, size, exVideo.getSampleTime(), 0);
                            exVideo.advance();
                        }
                    }
                }

                // 取一个输出：按 PTS 节奏渲染，渲完立即 release
                int outIdx = vCodec.dequeueOutputBuffer(info, TIMEOUT_US);
                // Negative indices, such as a timeout or a format change, are ignored and the loop
                // continues.
                if (outIdx >= 0) {
                    boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    long pts = info.presentationTimeUs;
                    // 等到显示时刻（视频跟主时钟），提前 ~20ms 放行
                    while (!released && playing && !eos) {
                        long wait = pts - clockUs();
                        if (wait <= 20_000) break;
                        SystemClock.sleep(Math.min(10, Math.max(1, wait / 1000)));
                    }
                    vCodec.releaseOutputBuffer(outIdx, true);
                    if (eos) {
                        videoEos = true;
                        // Completion is reported from this thread whenever the file has video; the
                        // thread then exits for good.
                        listener.onCompleted();
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "video loop failed", t);
            if (!released) fail(t.getMessage());
        }
    }

    // ---------------- 音频（解码 → AudioTrack，并作主时钟） ----------------
    private void audioLoop() {
        // Feeds and drains the audio codec in the same way as the video loop, but with no timing
        // of its own: blocking AudioTrack writes set the pace.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inEos = false;
        // A 64 KiB staging array, since the track is written from a byte array; larger decoder
        // buffers are copied over several passes.
        byte[] chunk = new byte[65536];
        try {
            while (!released) {
                if (!playing) { SystemClock.sleep(20); continue; }
                long seek = pendingSeekAudioUs;
                if (seek >= 0) {
                    pendingSeekAudioUs = -1;
                    aCodec.flush();
                    exAudio.seekTo(seek, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    inEos = false;
                    // Restarts the pass so playing and released are checked again before any input
                    // is fed after the flush.
                    continue;
                }
                if (!inEos) {
                    int idx = aCodec.dequeueInputBuffer(TIMEOUT_US);
                    if (idx >= 0) {
                        ByteBuffer in = aCodec.getInputBuffer(idx);
                        int size = exAudio.readSampleData(in, 0);
                        if (size < 0) {
                            aCodec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inEos = true;
                        } else {
                            aCodec.queueInputBuffer(idx, 0, size, exAudio.getSampleTime(), 0);
                            exAudio.advance();
                        }
                    }
                }
                int oidx = aCodec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (oidx >= 0) {
                    ByteBuffer out = aCodec.getOutputBuffer(oidx);
                    // Empty buffers, such as a bare end-of-stream buffer, write nothing but are
                    // still released below.
                    if (out != null && info.size > 0 && audioTrack != null) {
                        // Bounds the buffer to the valid PCM region the decoder reported.
                        out.position(info.offset);
                        out.limit(info.offset + info.size);
                        int remaining = info.size;
                        while (remaining > 0 && !released) {
                            int n = Math.min(remaining, chunk.length);
                            out.get(chunk, 0, n);
                            // In stream mode this blocks while the track is full; a negative
                            // return is an error that stops copying this buffer.
                            int w = audioTrack.write(chunk, 0, n);
                            if (w < 0) break;
                            remaining -= n;
                            // 写满会阻塞，天然节流
                        }
                    }
                    aCodec.releaseOutputBuffer(oidx, false);
                    // Audio end-of-stream ends the thread; it reports completion only when there is
                    // no video to do so.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!hasVideo) listener.onCompleted();
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            // Audio failures are only logged, never reported through onError.
            Log.e(TAG, "audio loop failed", t);
        }
    }

    // ---------------- 工具 ----------------

    private static int getInt(MediaFormat f, String k, int def) {
        // A missing key or a value of another type both yield the default.
        try { return f.containsKey(k) ? f.getInteger(k) : def; } catch (Exception e) { return def; }
    }
    private static long getLong(MediaFormat f, String k, long def) {
        try { return f.containsKey(k) ? f.getLong(k) : def; } catch (Exception e) { return def; }
    }

    /** 挑解码器：software=true 要软件解码器（c2.android.* / OMX.google.*），false 要非软件的；
     *  只看解码器，不会拿编码器解码。 */
    public static String pickCodec(String mime, boolean software) {
        // Returns the first decoder in list order that supports the MIME, ignoring case, and
        // matches the requested category.
        if (mime == null) return null;
        try {
            MediaCodecInfo[] all = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            String otherTypeMatch = null; // 备用：类型匹配但类别不符
            for (MediaCodecInfo info : all) {
                if (info.isEncoder()) continue;
                boolean typeOk = false;
                for (String t : info.getSupportedTypes()) {
                    if (t.equalsIgnoreCase(mime)) { typeOk = true; break; }
                }
                if (!typeOk) continue;
                String name = info.getName().toLowerCase(Locale.US);
                // Software decoders are recognised only by these two name prefixes; every other
                // decoder counts as hardware.
                boolean isSoftware = name.startsWith("c2.android.") || name.startsWith("omx.google.");
                // The first decoder that matches both type and category wins; the first type-only
                // match is kept as a fallback.
                if (isSoftware == software) return info.getName();
                if (otherTypeMatch == null) otherTypeMatch = info.getName();
            }
            // 没有完全符合“类别”的：软件模式返回 null 让上层按类型创建；
            // 硬件模式回退到第一个类型匹配的解码器。
            return software ? null : otherTypeMatch;
        } catch (Throwable t) {
            // A failure to list codecs returns null, which makes the caller create the decoder by
            // type.
            Log.w(TAG, "codec list failed: " + t.getMessage());
            return null;
        }
    }

    /** 是否存在该 mime 的软件解码器 */
    public static boolean hasSoftwareCodec(String mime) {
        // True only when a decoder with a software prefix supports the MIME, because software mode
        // never falls back to another category.
        return pickCodec(mime, true) != null;
    }

    /** 设备上该 mime 的所有解码器名 + 软/硬解分类 */
    public static List<String> describeCodecs(String mime) {
        // Lists each decoder supporting the MIME in list order, labelled 软解 or 硬解; a null MIME
        // matches nothing, and an exception returns whatever was gathered so far.
        List<String> out = new ArrayList<>();
        try {
            MediaCodecInfo[] all = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            for (MediaCodecInfo info : all) {
                if (info.isEncoder()) continue;
                boolean typeOk = false;
                for (String t : info.getSupportedTypes()) {
                    if (t.equalsIgnoreCase(mime)) { typeOk = true; break; }
                }
                if (!typeOk) continue;
                String name = info.getName().toLowerCase(Locale.US);
                boolean sw = name.startsWith("c2.android.") || name.startsWith("omx.google.");
                out.add(info.getName() + (sw ? " | 软解" : " | 硬解"));
            }
        } catch (Throwable ignored) {}
        return out;
    }
}
