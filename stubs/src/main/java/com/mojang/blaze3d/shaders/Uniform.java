// Stand-in for Minecraft's Blaze3D (host, not part of the mod): a shader uniform, uploaded when the shader is applied.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;

public class Uniform {
    private final String name;
    private final boolean matrix;
    private final boolean integer;
    private final int count;
    private final float[] values;
    private int location = -1;
    private boolean dirty = true;

    /** {@code type} is the core-shader JSON type: float, int or matrix4x4. */
    public Uniform(String name, String type, int count) {
        this.name = name;
        this.matrix = "matrix4x4".equals(type);
        this.integer = "int".equals(type);
        this.count = matrix ? 16 : count;
        this.values = new float[this.count];
    }

    public String getName() {
        return name;
    }

    public void setLocation(int location) {
        this.location = location;
        this.dirty = true;
    }

    private void put(int i, float value) {
        if (i < count && values[i] != value) {
            values[i] = value;
            dirty = true;
        }
    }

    public void m_5985_(float x) {
        put(0, x);
    }

    public void m_7971_(float x, float y) {
        put(0, x);
        put(1, y);
    }

    public void m_5889_(float x, float y, float z) {
        m_7971_(x, y);
        put(2, z);
    }

    public void m_5805_(float x, float y, float z, float w) {
        m_5889_(x, y, z);
        put(3, w);
    }

    public void m_142617_(int x) {
        put(0, x);
    }

    /** Sets values from the array (the JSON defaults, or a colour). */
    public void m_5941_(float[] from) {
        for (int i = 0; i < Math.min(from.length, count); i++) put(i, from[i]);
    }

    public void m_5679_(Matrix4f matrix) {
        float[] m = matrix.get(new float[16]);
        for (int i = 0; i < 16; i++) put(i, m[i]);
    }

    /** Uploads to the program in use when the value changed since the last upload. */
    public void m_85633_() {
        if (!dirty || location == -1) return;
        dirty = false;
        if (matrix) {
            GL20.glUniformMatrix4fv(location, false, values);
        } else if (integer) {
            int[] ints = new int[count];
            for (int i = 0; i < count; i++) ints[i] = (int) values[i];
            switch (count) {
                case 1 -> GL20.glUniform1iv(location, ints);
                case 2 -> GL20.glUniform2iv(location, ints);
                case 3 -> GL20.glUniform3iv(location, ints);
                default -> GL20.glUniform4iv(location, ints);
            }
        } else {
            switch (count) {
                case 1 -> GL20.glUniform1fv(location, values);
                case 2 -> GL20.glUniform2fv(location, values);
                case 3 -> GL20.glUniform3fv(location, values);
                default -> GL20.glUniform4fv(location, values);
            }
        }
    }
}
