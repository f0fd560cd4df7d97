/*
 * Draws the player's picture on the GL thread. The video arrives through an external (OES)
 * texture wrapped in a SurfaceTexture that is handed to the listener on the main thread; a still
 * image replaces it with a 2D texture. Each frame picks a Mesh for the projection (flat screen,
 * 180° dome, 360° sphere or fisheye disc), builds the projection and view matrices from the view
 * FOV, the tracker's quaternion or the drag angles, and a texture-coordinate crop for the stereo
 * half, eye swap and flip. Dual-eye output draws the scene twice side by side; for a side-by-side
 * source each eye is shifted outward by the IPD. The fisheye circle stays round, inscribed in the
 * shorter side of its stereo half of the video. Contrast, saturation and hue are applied in the
 * fragment shader. Setters may be called from the main thread; the fields they write are read
 * once per frame.
 */
package com.lorrabex.player.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.lorrabex.player.Prefs;
import com.lorrabex.player.imu.HeadTracker;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** VR 渲染器：平面银幕 / 180° / 360° / 鱼眼，立体半幅选择，头部朝向，调色。 */
public class VrRenderer implements GLSurfaceView.Renderer {

    /**
     * Called on the main thread after each onSurfaceCreated with a new SurfaceTexture and the OES
     * texture id it wraps. When the GL context is recreated, the previous SurfaceTexture is
     * released and a fresh one arrives here, so the receiver has to attach its video output again.
     */
    public interface SurfaceListener {
        void onSurface(SurfaceTexture surfaceTexture, int textureId);
    }

    // 顶点：球面/半球直接用网格坐标；鱼眼盘面 (cosφ, sinφ, r) 按等距模型展开；平面银幕由 uv 生成。
    private static final String VERTEX =
            "uniform mat4 uMvp;\n"
            + "uniform mat4 uSt;\n"
            + "uniform vec4 uCrop;\n"
            + "uniform int uMode;\n"          // 0 球面 1 鱼眼 2 平面银幕
            + "uniform float uHalfLens;\n"    // 鱼眼半视场（弧度）
            + "uniform vec2 uFish;\n"         // 鱼眼圆在半幅内的 uv 半径
            + "uniform vec3 uScreen;\n"       // 银幕宽、高、曲率弧度
            + "attribute vec3 aPos;\n"
            + "attribute vec2 aUv;\n"
            + "varying vec2 vTc;\n"
            + "void main() {\n"
            + "  vec3 p = aPos; vec2 uv = aUv;\n"
            + "  if (uMode == 1) {\n"
            + "    float t = aPos.z * uHalfLens;\n"
            + "    p = vec3(sin(t) * aPos.x, sin(t) * aPos.y, -cos(t));\n"
            + "    uv = 0.5 + uFish * aPos.z * aPos.xy;\n"
            + "  } else if (uMode == 2) {\n"
            + "    float x = (aUv.x - 0.5) * uScreen.x, y = (aUv.y - 0.5) * uScreen.y;\n"
            + "    p = vec3(x, y, 0.0);\n"
            + "    if (uScreen.z > 0.001) {\n"
            + "      float r = uScreen.x / uScreen.z, a = x / r;\n"
            + "      p = vec3(r * sin(a), y, r - r * cos(a));\n"
            + "    }\n"
            + "  }\n"
            + "  vTc = (uSt * vec4(mod(uv * uCrop.xy + uCrop.zw, 1.0001), 0.0, 1.0)).xy;\n"
            + "  gl_Position = uMvp * vec4(p, 1.0);\n"
            + "}\n";

    // 片元：对比度、饱和度（按亮度混合）、色相（YIQ 空间旋转）。
    private static final String FRAGMENT =
            "precision mediump float;\n"
            + "uniform SAMPLER uTex;\n"
            + "uniform vec3 uColor;\n"        // 对比度、饱和度、色相弧度
            + "varying vec2 vTc;\n"
            + "void main() {\n"
            + "  vec3 c = texture2D(uTex, vTc).rgb;\n"
            + "  c = (c - 0.5) * uColor.x + 0.5;\n"
            + "  float l = dot(c, vec3(0.299, 0.587, 0.114));\n"
            + "  c = mix(vec3(l), c, uColor.y);\n"
            + "  float i = dot(c, vec3(0.596, -0.274, -0.322));\n"
            + "  float q = dot(c, vec3(0.211, -0.523, 0.312));\n"
            + "  float cs = cos(uColor.z), sn = sin(uColor.z);\n"
            + "  float i2 = i * cs - q * sn, q2 = i * sn + q * cs;\n"
            + "  c = vec3(l + 0.956 * i2 + 0.621 * q2, l - 0.272 * i2 - 0.647 * q2,\n"
            + "           l - 1.106 * i2 + 1.703 * q2);\n"
            + "  gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);\n"
            + "}\n";

    private final GLSurfaceView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private SurfaceListener surfaceListener;

    /**
     * fov is the vertical field of view in degrees given to Matrix.perspectiveM. lensFov is in
     * degrees and is halved into radians for uHalfLens. projection, stereo and eye are compared
     * against Prefs constants.
     */
    private volatile int projection, stereo, eye, fov = Prefs.DEF_FOV, lensFov = Prefs.DEF_LENS_FOV;
    /**
     * Both are percentages. distance 100 puts the screen 2 units away (d = 2·distance/100), and
     * screenSize 100 makes it 1.2 units wide.
     */
    private volatile int screenSize = Prefs.DEF_SCREEN_SIZE, distance = Prefs.DEF_DISTANCE;
    /**
     * curvature is a percentage of π radians of arc across the screen width, so 50 bends it by
     * π/2. Each step of ipd away from Prefs.DEF_IPD moves each eye 0.01 in NDC.
     */
    private volatile int curvature, fitMode, ipd = Prefs.DEF_IPD;
    /**
     * phoneRoll is clamped to 0..3 when it selects the aim axis. contrast and saturation of 100
     * give a factor of 1.0, which leaves the colour unchanged. hue is in degrees.
     */
    private volatile int phoneRoll, contrast = 100, saturation = 100, hue;
    private volatile boolean aimMode, eyeSwap, flipY;
    private volatile HeadTracker tracker;
    /**
     * The 16:9 default holds until setVideoSize gets positive sizes. These values set the flat
     * screen's height and the fisheye radius.
     */
    private volatile int videoW = 16, videoH = 9;

    /** 手动视角（度）与校准后的朝向偏航（弧度）。 */
    private volatile float dragYaw, dragPitch;
    /**
     * In radians. Only headMatrix writes it, on the GL thread, and it holds until the next
     * recenter. Its initial 0 leaves the tracker's own heading as straight ahead.
     */
    private volatile float centerYaw;
    /**
     * recenter sets it and the next headMatrix consumes it.
     */
    private volatile boolean recenterPending;

    /**
     * Guarded by this object's monitor: setImageBitmap and takeBitmap are both synchronized.
     */
    private Bitmap pendingBitmap;
    /**
     * Once takeBitmap sets it, each frame draws the 2D image texture and stops latching video
     * frames.
     */
    private boolean showImage;

    private SurfaceTexture surfaceTexture;
    /**
     * Set on the SurfaceTexture callback and cleared on the GL thread just before updateTexImage.
     */
    private volatile boolean frameAvailable;
    private int oesTexture, imageTexture;
    private int oesProgram, imageProgram;
    private Mesh sphere, dome, disc, strip;
    /**
     * Kept at 1 or more so the per-eye aspect never divides by zero.
     */
    private int viewW = 1, viewH = 1;

    /**
     * These scratch arrays are shared by headMatrix and drawEye on the GL thread. model and tmp
     * are reused for different products within one frame, so their contents are valid only right
     * after they are written.
     */
    private final float[] quat = new float[4];
    /**
     * Identity until the first video frame is latched or an image is uploaded. After that it holds
     * either the SurfaceTexture's transform or the image flip.
     */
    private final float[] stMatrix = new float[16];
    /**
     * Rotation from head space to world space. drawEye transposes it to get the view matrix.
     */
    private final float[] head = new float[16];
    private final float[] viewM = new float[16];
    private final float[] proj = new float[16];
    private final float[] model = new float[16];
    private final float[] tmp = new float[16];
    private final float[] mvp = new float[16];

    public VrRenderer(Context ctx, GLSurfaceView view) {
        this.view = view;
        // Starts as identity so any frame drawn before a texture is ready samples unchanged
        // coordinates.
        Matrix.setIdentityM(stMatrix, 0);
    }

    public void setSurfaceListener(SurfaceListener l) { surfaceListener = l; }
    public void setProjection(int v) { projection = v; }
    public void setStereo(int v) { stereo = v; }
    public void setEye(int v) { eye = v; }
    public void setFov(int v) { fov = v; }
    public void setLensFov(int v) { lensFov = v; }
    public void setScreenSize(int v) { screenSize = v; }
    public void setDistance(int v) { distance = v; }
    public void setCurvature(int v) { curvature = v; }
    public void setFitMode(int v) { fitMode = v; }
    public void setIpd(int v) { ipd = v; }
    public void setPhoneRoll(int v) { phoneRoll = v; }
    public void setAimMode(boolean v) { aimMode = v; }
    public void setEyeSwap(boolean v) { eyeSwap = v; }
    public void setFlipY(boolean v) { flipY = v; }
    public void setContrast(int v) { contrast = v; }
    public void setSaturation(int v) { saturation = v; }
    public void setHue(int v) { hue = v; }
    public void setTracker(HeadTracker t) { tracker = t; }

    /** 把当前朝向定为正前方；手动模式下把拖动角度归零。 */
    public void recenter() {
        // The drag angles are cleared at once on the caller's thread, and the tracker yaw is
        // captured on the next frame.
        dragYaw = 0; dragPitch = 0;
        recenterPending = true;
    }

    /** 手指位移（像素）→ 偏航 / 俯仰，每像素 0.15°，俯仰限制在 ±85°。 */
    public void drag(float dx, float dy) {
        // Yaw is not wrapped. A drag of dx = 100 px turns yaw by −15°, and dy = 100 px lowers
        // pitch by 15° before the ±85° clamp.
        dragYaw -= dx * 0.15f;
        dragPitch = Math.max(-85f, Math.min(85f, dragPitch - dy * 0.15f));
    }

    public void setVideoSize(int w, int h) {
        // Zero or negative sizes are ignored, so the previous aspect is kept.
        if (w > 0 && h > 0) { videoW = w; videoH = h; }
    }

    /** 静态图片：下一帧在 GL 线程上传成 2D 纹理并替代视频纹理。 */
    public synchronized void setImageBitmap(Bitmap b) {
        pendingBitmap = b;
        // b must be non-null. The size is updated immediately so the screen aspect and fisheye
        // radius follow the image, while the upload waits for the GL thread.
        setVideoSize(b.getWidth(), b.getHeight());
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The extension directive must come before the rest of the shader source. Both programs
        // share VERTEX and differ only in the sampler type that replaces SAMPLER.
        oesProgram = program("#extension GL_OES_EGL_image_external : require\n"
                + FRAGMENT.replace("SAMPLER", "samplerExternalOES"));
        imageProgram = program(FRAGMENT.replace("SAMPLER", "sampler2D"));
        // t[0] receives the video frames through the SurfaceTexture. t[1] holds the still image,
        // whose parameters are set when it is uploaded.
        int[] t = new int[2];
        GLES20.glGenTextures(2, t, 0);
        oesTexture = t[0];
        imageTexture = t[1];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        sphere = Mesh.sphere(96, 48);
        dome = Mesh.dome(64, 48, 90);
        disc = Mesh.fisheyeDisc(32, 96);
        strip = Mesh.dome(48, 1, 90);   // 只取 uv 网格：平面银幕在着色器里按 uv 生成（可弯曲）
        // onSurfaceCreated runs again after the context is lost. The old SurfaceTexture refers to
        // a texture that no longer exists, so it is replaced.
        if (surfaceTexture != null) surfaceTexture.release();
        surfaceTexture = new SurfaceTexture(oesTexture);
        // The callback may run on another thread. It only raises the flag, and onDrawFrame
        // performs the latch.
        surfaceTexture.setOnFrameAvailableListener(st -> frameAvailable = true);
        final SurfaceTexture st = surfaceTexture;
        final int id = oesTexture;
        // surfaceListener is read when the posted task runs, so a listener set after this post is
        // still called.
        main.post(() -> { if (surfaceListener != null) surfaceListener.onSurface(st, id); });
        Mesh.checkGl("onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewW = Math.max(1, width);
        viewH = Math.max(1, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Runs first so that an image uploaded in this frame already suppresses the video latch
        // below.
        takeBitmap();
        if (!showImage && frameAvailable && surfaceTexture != null) {
            frameAvailable = false;
            // updateTexImage needs the GL context current, which is why it runs here. The
            // transform is fetched again for every frame that is latched.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(stMatrix);
        }
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Computed once per frame so both eyes share the same orientation.
        headMatrix();
        // 平面银幕整帧输出；球面投影下双眼模式左右各画一遍。
        boolean dual = eye == Prefs.EYE_DUAL && projection != Prefs.PROJ_FLAT;
        // A single view draws the second stereo half only for EYE_RIGHT; every other eye value
        // draws the first half. The flat projection always takes this path, even with EYE_DUAL.
        if (!dual) {
            GLES20.glViewport(0, 0, viewW, viewH);
            drawEye(eye == Prefs.EYE_RIGHT ? 1 : 0, viewW, 0f);
        } else {
            // With an odd width the right viewport gets the extra pixel: 1921 splits into 960 and
            // 961.
            int half = viewW / 2;
            float shift = stereo == Prefs.STEREO_SBS ? (ipd - Prefs.DEF_IPD) * 0.01f : 0f;   // 瞳距（仅 SBS）：每毫米在 NDC 里向外平移 0.01
            // The left eye is shifted by −shift and the right by +shift. For ipd five above the
            // default, each eye moves 0.05 in NDC, which is 2.5% of its half's width because NDC
            // spans 2.
            GLES20.glViewport(0, 0, half, viewH);
            drawEye(0, half, -shift);
            GLES20.glViewport(half, 0, viewW - half, viewH);
            drawEye(1, viewW - half, shift);
        }
    }

    /**
     * Synchronized with setImageBitmap, so a bitmap handed over during an upload is neither lost
     * nor cleared early. The reference is dropped after the upload.
     */
    private synchronized void takeBitmap() {
        if (pendingBitmap == null) return;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, pendingBitmap, 0);
        pendingBitmap = null;
        showImage = true;
        // 位图第 0 行是图片顶边，而网格 v=1 为顶：上下翻转纹理坐标。
        Matrix.setIdentityM(stMatrix, 0);
        // Translate then scale maps v to 1 − v, so 0.25 becomes 0.75. In the vertex shader, uSt
        // multiplies after the crop.
        Matrix.translateM(stMatrix, 0, 0, 1, 0);
        Matrix.scaleM(stMatrix, 0, 1, -1, 1);
    }

    /** 头部朝向矩阵：追踪器四元数（指向模式另做指向轴换算与去横滚），或手动拖动角度。 */
    private void headMatrix() {
        // The tracker is read into a local once, so a concurrent setTracker cannot swap it halfway
        // through the frame.
        HeadTracker t = tracker;
        if (t == null) {
            // Yaw is applied about world Y, then pitch about the rotated X. recenter has already
            // zeroed the drag angles, so the pending flag is simply cleared.
            Matrix.setRotateM(head, 0, dragYaw, 0, 1, 0);
            Matrix.rotateM(head, 0, dragPitch, 1, 0, 0);
            recenterPending = false;
            return;
        }
        // The quaternion layout is w, x, y, z, as quatToMatrix reads it.
        t.getQuaternion(quat);
        quatToMatrix(quat, head);
        if (aimMode) {
            // 手机世界坐标 Z 朝上 → 渲染坐标 Y 朝上；指向轴：屏幕 / 顶边 / 背面 / 底边。
            Matrix.setRotateM(tmp, 0, -90, 1, 0, 0);
            Matrix.multiplyMM(model, 0, tmp, 0, head, 0);
            // phoneRoll is clamped to 0..3 and picks an extra X rotation of 180°, 90°, 0° or −90°.
            Matrix.rotateM(model, 0, new float[]{180, 90, 0, -90}[Math.max(0, Math.min(3, phoneRoll))], 1, 0, 0);
            // 只保留指向的偏航与俯仰，地平线保持水平。
            float fx = -model[8], fy = -model[9], fz = -model[10];
            float yaw = (float) Math.toDegrees(Math.atan2(-fx, -fz));
            float pitch = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, fy))));
            // Rebuilding head from yaw and pitch alone drops any roll.
            Matrix.setRotateM(head, 0, yaw, 0, 1, 0);
            Matrix.rotateM(head, 0, pitch, 1, 0, 0);
        }
        // 校准：记下当前偏航，之后都相对它。
        float yawNow = (float) Math.atan2(head[8], head[10]);
        if (recenterPending) { centerYaw = yawNow; recenterPending = false; }
        // The correction multiplies on the world side, so only the heading shifts and pitch is
        // untouched. multiplyMM's result must not share storage with its inputs, hence the copy
        // back through model.
        Matrix.setRotateM(tmp, 0, (float) -Math.toDegrees(centerYaw), 0, 1, 0);
        Matrix.multiplyMM(model, 0, tmp, 0, head, 0);
        System.arraycopy(model, 0, head, 0, 16);
    }

    private static void quatToMatrix(float[] q, float[] m) {
        // The indices are column-major, as android.opengl.Matrix uses them: m[4] is row 0, column
        // 1. This needs a unit quaternion; otherwise the result is not a pure rotation and its
        // transpose in drawEye is no longer its inverse.
        float w = q[0], x = q[1], y = q[2], z = q[3];
        Matrix.setIdentityM(m, 0);
        m[0] = 1 - 2 * (y * y + z * z); m[4] = 2 * (x * y - w * z);     m[8] = 2 * (x * z + w * y);
        m[1] = 2 * (x * y + w * z);     m[5] = 1 - 2 * (x * x + z * z); m[9] = 2 * (y * z - w * x);
        m[2] = 2 * (x * z - w * y);     m[6] = 2 * (y * z + w * x);     m[10] = 1 - 2 * (x * x + y * y);
    }

    private void drawEye(int which, int w, float ndcShift) {
        // The aspect comes from this eye's viewport. The near plane is 0.05 and the far plane 100.
        float aspect = (float) w / viewH;
        Matrix.perspectiveM(proj, 0, fov, aspect, 0.05f, 100f);
        // Putting the translation in front of the projection adds ndcShift·w to clip x. After the
        // perspective divide, every point therefore moves by exactly ndcShift.
        if (ndcShift != 0) {
            Matrix.setIdentityM(tmp, 0);
            Matrix.translateM(tmp, 0, ndcShift, 0, 0);
            Matrix.multiplyMM(model, 0, tmp, 0, proj, 0);
            System.arraycopy(model, 0, proj, 0, 16);
        }
        Matrix.transposeM(viewM, 0, head, 0);   // 旋转矩阵的逆 = 转置

        int mode;
        Mesh mesh;
        float sw = 0, sh = 0, arc = 0;
        // Stays identity except for the flat screen, which is pushed down −Z in front of the
        // viewer.
        Matrix.setIdentityM(model, 0);
        if (projection == Prefs.PROJ_FLAT) {
            mode = 2;
            mesh = strip;
            // For 1920×1080 with screenSize 100 and distance 100: d = 2, sw = 1.2 and sh = 0.675.
            float d = 2f * distance / 100f;
            sw = 1.2f * screenSize / 100f;
            sh = sw * videoH / videoW;
            if (fitMode == Prefs.FIT_COVER || fitMode == Prefs.FIT_CONTAIN) {
                // 全屏：锁定视角，按视野铺满（cover）或完整显示（contain）。
                float vh = 2f * d * (float) Math.tan(Math.toRadians(fov) / 2), vw = vh * aspect;
                float s = fitMode == Prefs.FIT_COVER ? Math.max(vw / sw, vh / sh) : Math.min(vw / sw, vh / sh);
                sw *= s; sh *= s;
                // An identity view holds the screen straight ahead whatever the head does.
                Matrix.setIdentityM(viewM, 0);
            }
            arc = (float) (Math.PI * curvature / 100f);
            Matrix.translateM(model, 0, 0, 0, -d);
        } else if (projection == Prefs.PROJ_FISHEYE) {
            mode = 1;
            // model stays identity. The vertex shader places the disc on the unit sphere around
            // −Z.
            mesh = disc;
        } else {
            mode = 0;
            // Any projection other than FLAT, FISHEYE or 180 falls through to the full sphere.
            mesh = projection == Prefs.PROJ_180 ? dome : sphere;
        }

        float[] crop = crop(which);
        // mvp = proj · view · model.
        Matrix.multiplyMM(tmp, 0, viewM, 0, model, 0);
        Matrix.multiplyMM(mvp, 0, proj, 0, tmp, 0);

        // Uniform locations are looked up by name on every draw for whichever program is active.
        int prog = showImage ? imageProgram : oesProgram;
        GLES20.glUseProgram(prog);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (showImage) GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTexture);
        else GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(prog, "uTex"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "uMvp"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "uSt"), 1, false, stMatrix, 0);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(prog, "uCrop"), crop[0], crop[1], crop[2], crop[3]);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(prog, "uMode"), mode);
        // lensFov 200 gives uHalfLens ≈ 1.745 rad, so the disc's rim lands that far from −Z.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uHalfLens"), (float) Math.toRadians(lensFov) / 2);
        // 鱼眼圆内切于立体半幅的短边并居中。
        float hw = stereo == Prefs.STEREO_SBS ? videoW / 2f : videoW;
        float hh = stereo == Prefs.STEREO_TB ? videoH / 2f : videoH;
        // A 3840×1920 SBS frame gives hw = hh = 1920, radius 960 and uFish (0.5, 0.5). A mono
        // 1920×1080 frame gives radius 540 and uFish (0.28125, 0.5).
        float radius = 0.5f * Math.min(hw, hh);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(prog, "uFish"), radius / hw, radius / hh);
        // sw, sh and arc stay 0 except for the flat screen.
        GLES20.glUniform3f(GLES20.glGetUniformLocation(prog, "uScreen"), sw, sh, arc);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(prog, "uColor"),
                contrast / 100f, saturation / 100f, (float) Math.toRadians(hue));

        int aPos = GLES20.glGetAttribLocation(prog, "aPos");
        int aUv = GLES20.glGetAttribLocation(prog, "aUv");
        // Each vertex is five interleaved floats (x, y, z, u, v), a 20-byte stride. position(3)
        // makes the uv pointer start at u, and the position is reset afterwards.
        mesh.vertices.position(0);
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, 20, mesh.vertices);
        GLES20.glEnableVertexAttribArray(aPos);
        mesh.vertices.position(3);
        GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 20, mesh.vertices);
        GLES20.glEnableVertexAttribArray(aUv);
        mesh.vertices.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, mesh.indices);
        Mesh.checkGl("drawEye");
    }

    /**
     * Texture-coordinate crop (scale x, scale y, offset x, offset y) for one eye. Side by side
     * takes the left or right half, top-bottom the top or bottom half (v = 1 is the top), and eye
     * swap exchanges them. The flat screen shows the whole frame, where swap moves the halves
     * across each other instead. Flip Y mirrors the result vertically.
     */
    private float[] crop(int which) {
        float sx = 1, sy = 1, ox = 0, oy = 0;
        // second is true for exactly one eye, and swapping flips which one. For SBS without swap,
        // eye 1 gets sx 0.5 and ox 0.5, the right half.
        boolean second = (which == 1) != eyeSwap;
        if (projection == Prefs.PROJ_FLAT) {
            // Here sx stays 1, so the shader's mod wraps uv.x + 0.5 past 1 and the two halves
            // trade places.
            if (eyeSwap && stereo == Prefs.STEREO_SBS) ox = 0.5f;
            if (eyeSwap && stereo == Prefs.STEREO_TB) oy = 0.5f;
        } else if (stereo == Prefs.STEREO_SBS) {
            sx = 0.5f; ox = second ? 0.5f : 0;
        } else if (stereo == Prefs.STEREO_TB) {
            // v = 1 is the top, so the first eye reads v in 0.5..1 and the second reads 0..0.5.
            sy = 0.5f; oy = second ? 0 : 0.5f;
        }
        // For the top half, oy 0.5 and sy 0.5 become oy 1 and sy −0.5: v = 0 reads 1 and v = 1
        // reads 0.5, the same half upside down.
        if (flipY) { oy += sy; sy = -sy; }
        return new float[]{sx, sy, ox, oy};
    }

    /**
     * A link failure is only logged, and the program id is returned anyway.
     */
    private static int program(String fragment) {
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(p, shader(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(p);
        int[] ok = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0);
        if (ok[0] == 0) Mesh.log("VrRenderer", "link: " + GLES20.glGetProgramInfoLog(p));
        return p;
    }

    private static int shader(int type, String src) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, src);
        GLES20.glCompileShader(s);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
        // A compile failure is only logged, and the shader id is still attached.
        if (ok[0] == 0) Mesh.log("VrRenderer", "compile: " + GLES20.glGetShaderInfoLog(s));
        return s;
    }

    /** 释放 SurfaceTexture；GL 对象随 EGL 上下文一起销毁，在 GL 线程上删除纹理和程序。 */
    public void release() {
        // The field is cleared before the release, so onDrawFrame's null check skips
        // updateTexImage on it.
        final SurfaceTexture st = surfaceTexture;
        surfaceTexture = null;
        if (st != null) st.release();
        // GL calls need the context, so the deletions are queued to the GL thread and read the ids
        // there.
        view.queueEvent(() -> {
            GLES20.glDeleteTextures(2, new int[]{oesTexture, imageTexture}, 0);
            GLES20.glDeleteProgram(oesProgram);
            GLES20.glDeleteProgram(imageProgram);
        });
    }
}
