/*
 * Robolectric replaces GLES20 uniform calls with these methods. glGetUniformLocation hands each
 * new name the next index in order of first lookup, shared across all programs, and the glUniform
 * shadows store the latest value under that name. The static state lasts across tests unless they
 * clear it, and single-int or single-float uniforms are not recorded.
 */
package com.lorrabex.player;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test shadow of GLES20 that records the uniforms the renderer hands to GL, by name. */
@Implements(GLES20.class)
public class GlRecorder {
    static final List<String> names = new ArrayList<>();
    static final Map<String, float[]> uniforms = new HashMap<>();

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        if (!names.contains(name)) names.add(name);
        return names.indexOf(name);
    }

    @Implementation
    protected static void glUniform4f(int loc, float a, float b, float c, float d) {
        uniforms.put(names.get(loc), new float[]{a, b, c, d});
    }

    @Implementation
    protected static void glUniform2f(int loc, float a, float b) {
        uniforms.put(names.get(loc), new float[]{a, b});
    }

    @Implementation
    protected static void glUniform3f(int loc, float a, float b, float c) {
        uniforms.put(names.get(loc), new float[]{a, b, c});
    }

    @Implementation
    protected static void glUniformMatrix4fv(int loc, int count, boolean t, float[] m, int off) {
        // The matrix is cloned so that later in-place changes to the renderer's array do not alter
        // what was recorded.
        uniforms.put(names.get(loc), m.clone());
    }
}
