// Stand-in for Minecraft's Blaze3D (host, not part of the mod): the GLFW window with a GL 3.2 core context.
package com.mojang.blaze3d.platform;

import java.util.function.BiConsumer;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

public final class Window {
    private final long handle;
    private int width;
    private int height;
    private BiConsumer<Integer, Integer> resizeListener = (w, h) -> { };

    public Window(int width, int height, String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW init failed (is DISPLAY set? run under xvfb-run -a)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_OPENGL_API);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("Could not create a GL 3.2 core window");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        // Vsync is always off in this stub, whereas Minecraft sets the swap interval from its
        // vsync option.
        GLFW.glfwSwapInterval(0);
        int[] w = new int[1];
        int[] h = new int[1];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        this.width = w[0];
        this.height = h[0];
        GLFW.glfwSetFramebufferSizeCallback(handle, (window, newWidth, newHeight) -> {
            if (newWidth > 0 && newHeight > 0 && (newWidth != this.width || newHeight != this.height)) {
                this.width = newWidth;
                this.height = newHeight;
                resizeListener.accept(newWidth, newHeight);
            }
        });
    }

    public void setResizeListener(BiConsumer<Integer, Integer> listener) {
        this.resizeListener = listener;
    }

    public long m_85439_() {
        return handle;
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    public boolean shouldClose() {
        return GLFW.glfwWindowShouldClose(handle);
    }

    public void updateDisplay() {
        GLFW.glfwSwapBuffers(handle);
        GLFW.glfwPollEvents();
    }

    public void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
