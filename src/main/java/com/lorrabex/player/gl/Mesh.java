/*
 * Builds indexed triangle meshes for the video surfaces (a full sphere, a front dome, a fisheye
 * disc and a flat quad) and packs them into direct native-order buffers for GL. Each vertex is
 * five floats. The sphere and dome share one latitude/longitude generator, while the disc puts
 * polar data in the position slots and leaves uv at zero. Two helpers log debug text and report GL
 * errors.
 */
package com.lorrabex.player.gl;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个可绘制的网格 = 顶点 buffer（pos.xyz + uv）+ 索引 buffer。
 * 顶点布局：float[5] stride = 20 bytes，pos = 3 floats，uv = 2 floats。
 */
public class Mesh {
    public final FloatBuffer vertices;
    public final ShortBuffer indices;
    public final int indexCount;

    /**
     * Direct buffers in native byte order can be handed to GL; each is rewound to position 0 after
     * filling so readers start at the first element.
     */
    private Mesh(float[] v, short[] id) {
        vertices = ByteBuffer.allocateDirect(v.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(v).position(0);
        indices = ByteBuffer.allocateDirect(id.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        indices.put(id).position(0);
        indexCount = id.length;
    }

    /** 全球：经度 -180°~180°，纬度 -90°~90° */
    public static Mesh sphere(int slices, int stacks) {
        return lathe(slices, stacks, -Math.PI, Math.PI);
    }

    /** 半球：最前面 ±halfDeg 的经度弧，纬度 -90°~90° */
    public static Mesh dome(int slices, int stacks, double halfDeg) {
        // halfDeg 90 spans longitude -90° to 90°, the front half, and u still runs 0 to 1 across
        // that arc.
        double r = Math.toRadians(halfDeg);
        return lathe(slices, stacks, -r, r);
    }

    /**
     * 鱼眼网格：极坐标盘面，顶点存 (cosφ, sinφ, r)。
     */
    public static Mesh fisheyeDisc(int rings, int slices) {
        float[] v = new float[(rings + 1) * (slices + 1) * 5];
        short[] id = new short[rings * slices * 6];
        int vi = 0;
        for (int a = 0; a <= rings; a++) {
            // The 1.5 power packs rings toward the center: with rings = 4, a = 1 gives r = 0.125,
            // a = 2 about 0.354 and a = 4 gives 1.
            float r = (float) Math.pow((double) a / rings, 1.5); // 中心更密
            // b runs to slices inclusive, so each ring repeats its first point at 2π and closes.
            for (int b = 0; b <= slices; b++) {
                double p = 2 * Math.PI * b / slices;
                v[vi++] = (float) Math.cos(p);
                v[vi++] = (float) Math.sin(p);
                v[vi++] = r;
                v[vi++] = 0; // uv 置 0
                v[vi++] = 0;
            }
        }
        int ii = 0;
        for (int a = 0; a < rings; a++)
            for (int b = 0; b < slices; b++) {
                // Each cell joins c, its right neighbour d and the point below e. With slices = 4
                // a row holds 5 points, so c = 0 gives d = 1, e = 5 and triangles (0,5,1) and
                // (1,5,6). The short casts keep 16 bits, so the vertex count must fit.
                short c = (short) (a * (slices + 1) + b);
                short d = (short) (c + 1);
                short e = (short) (c + slices + 1);
                id[ii++] = c; id[ii++] = e; id[ii++] = d;
                id[ii++] = d; id[ii++] = e; id[ii++] = (short) (e + 1);
            }
        return new Mesh(v, id);
    }

    private static Mesh lathe(int slices, int stacks, double uMin, double uMax) {
        int vCount = (stacks + 1) * (slices + 1);
        float[] v = new float[vCount * 5];
        short[] id = new short[stacks * slices * 6];
        int vi = 0;
        for (int a = 0; a <= stacks; a++) {
            float vv = (float) a / stacks;              // 0 北极 → 1 南极
            double lat = Math.PI / 2 - vv * Math.PI;    // +90° → -90°
            float cl = (float) Math.cos(lat);
            float sl = (float) Math.sin(lat);
            for (int b = 0; b <= slices; b++) {
                double lon = uMin + (uMax - uMin) * b / slices;
                float sx = (float) Math.sin(lon);
                float cx = (float) Math.cos(lon);
                // Unit-sphere point: lon 0, lat 0 lands at (0, 0, -1) and lon 90° at (1, 0, 0).
                v[vi++] = sx * cl;
                v[vi++] = sl;
                v[vi++] = -cl * cx;     // 经度 0 处 = -Z（观察者正前方，OpenGL -Z 即"前"）
                v[vi++] = (float) b / slices;
                // v is flipped so the north-pole row gets v = 1.
                v[vi++] = 1f - vv;
            }
        }
        int i = 0;
        for (int a = 0; a < stacks; a++)
            for (int b = 0; b < slices; b++) {
                short c = (short) (a * (slices + 1) + b);
                short d = (short) (c + 1);
                short e = (short) (c + slices + 1);
                id[i++] = c; id[i++] = e; id[i++] = d;
                id[i++] = d; id[i++] = e; id[i++] = (short) (e + 1);
            }
        return new Mesh(v, id);
    }

    /** 2D 平面：单位四边形 */
    public static Mesh quad() {
        float[] v = {
                -0.5f, -0.5f, 0, 0, 0,
                 0.5f, -0.5f, 0, 1, 0,
                -0.5f,  0.5f, 0, 0, 1,
                 0.5f,  0.5f, 0, 1, 1,
        };
        short[] id = {0, 1, 2, 2, 1, 3};
        return new Mesh(v, id);
    }

    public static List<Float> unused() { return new ArrayList<Float>(); }

    /** 调试日志 */
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static int checkGl(String where) {
        // glGetError reports one flag per call, and the code is returned so callers can react.
        int e = GLES20.glGetError();
        if (e != GLES20.GL_NO_ERROR) Log.e("GL", where + " glError=" + e);
        return e;
    }
}
