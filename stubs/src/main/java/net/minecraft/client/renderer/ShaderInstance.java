// Stand-in for Minecraft (host, not part of the mod): a core shader read from assets/<ns>/shaders/core/<name>.json.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

import stubhost.ShaderPacks;

/**
 * Compiles and links a core shader from its JSON and its vertex and fragment sources, then binds
 * samplers and uploads uniforms in apply. It reads the sources as they stand, with no #moj_import
 * expansion, and ignores the JSON's blend settings, both of which Minecraft honours.
 */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat format;
    private final int programId;
    private final List<String> samplerNames = new ArrayList<>();
    private final int[] samplerLocations;
    private final Map<String, Object> samplerMap = new HashMap<>();
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    @Nullable public final Uniform f_173308_;
    @Nullable public final Uniform f_173309_;
    @Nullable public final Uniform f_173312_;

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.toString();
        this.format = format;
        ResourceLocation json = new ResourceLocation(location.m_135827_(), "shaders/core/" + location.m_135815_() + ".json");
        JsonObject root;
        try (Reader reader = provider.m_215593_(json).m_215508_()) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader JSON " + json, e);
        }
        String vertex = read(provider, location, root.get("vertex").getAsString(), ".vsh");
        String fragment = read(provider, location, root.get("fragment").getAsString(), ".fsh");
        JsonArray samplers = root.has("samplers") ? root.getAsJsonArray("samplers") : new JsonArray();
        for (JsonElement s : samplers) samplerNames.add(s.getAsJsonObject().get("name").getAsString());
        if (root.has("uniforms")) {
            for (JsonElement e : root.getAsJsonArray("uniforms")) {
                JsonObject u = e.getAsJsonObject();
                String type = u.get("type").getAsString();
                int count = u.has("count") ? u.get("count").getAsInt() : 1;
                Uniform uniform = new Uniform(u.get("name").getAsString(), type, count);
                if (u.has("values")) {
                    JsonArray values = u.getAsJsonArray("values");
                    float[] v = new float[values.size()];
                    for (int i = 0; i < v.length; i++) v[i] = values.get(i).getAsFloat();
                    uniform.m_5941_(v);
                }
                uniforms.put(uniform.getName(), uniform);
            }
        }
        programId = link(compile(GL20.GL_VERTEX_SHADER, vertex, ".vsh"), compile(GL20.GL_FRAGMENT_SHADER, fragment, ".fsh"));
        // A uniform the compiler dropped keeps location -1 and is simply not uploaded.
        for (Uniform uniform : uniforms.values()) uniform.setLocation(GL20.glGetUniformLocation(programId, uniform.getName()));
        samplerLocations = new int[samplerNames.size()];
        for (int i = 0; i < samplerLocations.length; i++) samplerLocations[i] = GL20.glGetUniformLocation(programId, samplerNames.get(i));
        f_173308_ = m_173348_("ModelViewMat");
        f_173309_ = m_173348_("ProjMat");
        f_173312_ = m_173348_("ColorModulator");
    }

    private static String read(ResourceProvider provider, ResourceLocation shader, String program, String extension) throws IOException {
        ResourceLocation id = program.contains(":") ? new ResourceLocation(program) : new ResourceLocation(shader.m_135827_(), program);
        ResourceLocation file = new ResourceLocation(id.m_135827_(), "shaders/core/" + id.m_135815_() + extension);
        try (InputStream in = provider.m_215595_(file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private int compile(int type, String source, String extension) throws IOException {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader, 32768);
            GL20.glDeleteShader(shader);
            throw new IOException("Couldn't compile " + name + extension + ": " + log.trim());
        }
        return shader;
    }

    private int link(int vertex, int fragment) throws IOException {
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertex);
        GL20.glAttachShader(program, fragment);
        List<String> attributes = format.m_166911_();
        for (int i = 0; i < attributes.size(); i++) GL20.glBindAttribLocation(program, i, attributes.get(i));
        GL20.glLinkProgram(program);
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(program, 32768);
            GL20.glDeleteProgram(program);
            throw new IOException("Couldn't link shader " + name + ": " + log.trim());
        }
        return program;
    }

    public String m_173365_() {
        return name;
    }

    public int m_108943_() {
        return programId;
    }

    public VertexFormat m_173364_() {
        return format;
    }

    @Nullable
    public Uniform m_173348_(String uniformName) {
        return uniforms.get(uniformName);
    }

    /** Sets a sampler by name: a texture id (Integer) or a RenderTarget (its colour texture). */
    public void m_173350_(String samplerName, Object texture) {
        samplerMap.put(samplerName, texture);
    }

    /** Binds the program, its samplers to units in list order and uploads uniforms, with RenderSystem's matrices. */
    public void m_173363_() {
        apply(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix());
    }

    /**
     * This overload with explicit matrices does not exist in Minecraft, whose apply takes no
     * arguments.
     */
    public void apply(Matrix4f modelView, Matrix4f projection) {
        // Under a shader pack the hand, drawn with position_color, goes to the pack's gbuffers.
        if (this == GameRenderer.m_172811_()) {
            ShaderPacks.bindHandFramebuffer();
        }
        GlStateManager._glUseProgram(programId);
        int active = GlStateManager._getActiveTexture();
        for (int i = 0; i < samplerNames.size(); i++) {
            Object value = samplerMap.get(samplerNames.get(i));
            if (value == null || samplerLocations[i] == -1) continue;
            // Takes only texture ids and RenderTargets; Minecraft also accepts an AbstractTexture,
            // which here ends in a ClassCastException.
            int texture = value instanceof RenderTarget target ? target.m_83975_() : ((Number) value).intValue();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
            GlStateManager._bindTexture(texture);
            GL20.glUniform1i(samplerLocations[i], i);
        }
        GlStateManager._activeTexture(active);
        if (f_173308_ != null) f_173308_.m_5679_(modelView);
        if (f_173309_ != null) f_173309_.m_5679_(projection);
        if (f_173312_ != null) f_173312_.m_5941_(RenderSystem.getShaderColor());
        for (Uniform uniform : uniforms.values()) uniform.m_85633_();
    }

    /** Unbinds the program and its sampler textures. */
    public void m_173362_() {
        GlStateManager._glUseProgram(0);
        int active = GlStateManager._getActiveTexture();
        for (int i = 0; i < samplerNames.size(); i++) {
            if (samplerMap.get(samplerNames.get(i)) != null) {
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
                GlStateManager._bindTexture(0);
            }
        }
        GlStateManager._activeTexture(active);
    }

    @Override
    public void close() {
        GL20.glDeleteProgram(programId);
    }
}
