package com.brarira.taczpip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

/**
 * J10's rule: around each scope render the pack's history is swapped, so the scope render and the normal frame
 * each carry on from their own last contents; here a mipmapped image and a storage buffer, which the client run
 * cannot show.
 */
public class ShaderHistoryTest {
    private static final int TEXTURE = GL11.GL_TEXTURE_2D;
    private static final int SSBO = GL43.GL_SHADER_STORAGE_BUFFER;

    @Test
    public void scopeRenderAndNormalFrameKeepTheirOwnHistory() {
        assertTrue("GLFW init (run under xvfb-run)", GLFW.glfwInit());
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(16, 16, "test", 0, 0);
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        try {
            int image = GL11.glGenTextures();
            GL11.glBindTexture(TEXTURE, image);
            GL42.glTexStorage2D(TEXTURE, 2, GL11.GL_RGBA8, 4, 4);
            int buffer = GL15.glGenBuffers();
            GL15.glBindBuffer(SSBO, buffer);
            GL15.glBufferData(SSBO, 64, GL15.GL_DYNAMIC_COPY);
            List<ShaderHistorySnapshot.TextureRef> textures = List.of(new ShaderHistorySnapshot.TextureRef(image, TEXTURE));
            List<ShaderHistorySnapshot.BufferRef> buffers = List.of(new ShaderHistorySnapshot.BufferRef(buffer, 64));
            fill(image, buffer, 1);
            for (int frame = 1; frame <= 3; frame++) {
                PipScopeRenderer.beginShaderHistoryIsolation(ShaderHistorySnapshot.capture(textures, buffers));
                // The first scope render starts from the normal contents; later ones from their own.
                String pip = frame == 1 ? "1" : (frame - 1) + "2";
                assertEquals("scope render " + frame, pip + " " + pip + " " + pip, read(image, buffer));
                fill(image, buffer, frame * 10 + 2);
                PipScopeRenderer.finishShaderHistoryIsolation(ShaderHistorySnapshot.capture(textures, buffers));
                String normal = frame == 1 ? "1" : (frame - 1) + "1";
                assertEquals("normal frame " + frame, normal + " " + normal + " " + normal, read(image, buffer));
                fill(image, buffer, frame * 10 + 1);
            }
        } finally {
            PipScopeRenderer.release();
            ShaderHistorySnapshot.releasePool();
            // GLFW stays initialised: terminating closes the JVM's last X connection, Xvfb then resets, and the
            // next test's glfwInit can fail while it does.
            GLFW.glfwDestroyWindow(window);
        }
    }

    /** Both mip levels and the buffer take the value. */
    private static void fill(int image, int buffer, int value) {
        GL11.glBindTexture(TEXTURE, image);
        for (int level = 0; level < 2; level++) {
            ByteBuffer bytes = BufferUtils.createByteBuffer(64);
            while (bytes.hasRemaining()) {
                bytes.put((byte) value);
            }
            GL11.glTexSubImage2D(TEXTURE, level, 0, 0, 4 >> level, 4 >> level, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, bytes.flip());
        }
        GL15.glBindBuffer(SSBO, buffer);
        GL15.glBufferSubData(SSBO, 0, new int[]{value});
    }

    /** The first byte of each mip level and the buffer's first int. */
    private static String read(int image, int buffer) {
        GL11.glBindTexture(TEXTURE, image);
        StringBuilder out = new StringBuilder();
        for (int level = 0; level < 2; level++) {
            ByteBuffer bytes = BufferUtils.createByteBuffer(64);
            GL11.glGetTexImage(TEXTURE, level, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, bytes);
            out.append(bytes.get(0)).append(' ');
        }
        int[] value = new int[1];
        GL15.glBindBuffer(SSBO, buffer);
        GL15.glGetBufferSubData(SSBO, 0, value);
        return out.append(value[0]).toString();
    }
}
