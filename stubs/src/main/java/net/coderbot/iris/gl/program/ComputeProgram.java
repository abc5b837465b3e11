// Stand-in for Oculus (host, not part of the mod): a pack compute pass.
package net.coderbot.iris.gl.program;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

public class ComputeProgram {
    private final int program;

    public ComputeProgram(int program) {
        this.program = program;
    }

    public void dispatch() {
        stubhost.ShaderPacks.ran("shadow compute");
        GlStateManager._glUseProgram(program);
        GL43.glDispatchCompute(1, 1, 1);
        GL42.glMemoryBarrier(GL42.GL_ALL_BARRIER_BITS);
        GlStateManager._glUseProgram(0);
    }
}
