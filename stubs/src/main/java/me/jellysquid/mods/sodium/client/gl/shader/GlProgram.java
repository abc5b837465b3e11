// Stand-in for Embeddium (host, not part of the mod): a linked GL program, used through GlStateManager.
package me.jellysquid.mods.sodium.client.gl.shader;

import com.mojang.blaze3d.platform.GlStateManager;

import me.jellysquid.mods.sodium.client.gl.GlObject;

import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

public class GlProgram extends GlObject {
    public GlProgram(int handle) {
        setHandle(handle);
    }

    public void bind() {
        GlStateManager._glUseProgram(handle());
    }

    public void unbind() {
        GlStateManager._glUseProgram(0);
    }

    public void delete() {
        GL20.glDeleteProgram(handle());
        invalidateHandle();
    }

    /**
     * Embeddium binds uniforms through typed uniform objects, not through name lookups like this
     * and setMatrix.
     */
    public int uniform(String name) {
        return GL20.glGetUniformLocation(handle(), name);
    }

    /** Uploads to the bound program; absent uniforms are skipped. */
    public void setMatrix(String name, Matrix4fc matrix) {
        int location = uniform(name);
        // A name without a location is skipped silently here, whereas Embeddium's uniform binding
        // throws when no uniform has that name.
        if (location >= 0) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                GL20.glUniformMatrix4fv(location, false, matrix.get(stack.mallocFloat(16)));
            }
        }
    }

    public static int compile(String name, String vertex, String fragment) {
        int program = GL20.glCreateProgram();
        int vs = shader(name, GL20.GL_VERTEX_SHADER, vertex);
        int fs = shader(name, GL20.GL_FRAGMENT_SHADER, fragment);
        GL20.glAttachShader(program, vs);
        GL20.glAttachShader(program, fs);
        GL20.glLinkProgram(program);
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IllegalStateException("Program " + name + " failed to link: " + log);
        }
        return program;
    }

    private static int shader(String name, int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("Shader " + name + " failed to compile: " + log + "\n" + source);
        }
        return shader;
    }
}
