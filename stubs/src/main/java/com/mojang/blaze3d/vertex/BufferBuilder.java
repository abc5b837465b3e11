// Stand-in for Minecraft's Blaze3D (host, not part of the mod): builds vertex data in a format's layout.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BufferBuilder implements VertexConsumer {
    private ByteBuffer buffer;
    private boolean building;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private int vertices;
    private float x, y, z, u, v;
    private int r = 255, g = 255, b = 255, a = 255;

    public BufferBuilder(int capacity) {
        buffer = ByteBuffer.allocateDirect(Math.max(capacity, 64)).order(ByteOrder.nativeOrder());
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        building = true;
        this.mode = mode;
        this.format = format;
        vertices = 0;
        buffer.clear();
    }

    public boolean m_85732_() {
        return building;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public void m_5752_() {
        if (!building) throw new IllegalStateException("Not building!");
        if (buffer.remaining() < format.m_86020_()) {
            ByteBuffer bigger = ByteBuffer.allocateDirect(buffer.capacity() * 2).order(ByteOrder.nativeOrder());
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
        for (VertexFormat.Element e : format.getElements()) {
            switch (e.name()) {
                case "Position" -> buffer.putFloat(x).putFloat(y).putFloat(z);
                case "Color" -> buffer.put((byte) r).put((byte) g).put((byte) b).put((byte) a);
                case "UV0" -> buffer.putFloat(u).putFloat(v);
                // Only Position, Color and UV0 can be written by this stub; Minecraft's builder
                // writes every standard element type.
                default -> throw new IllegalStateException("Unsupported element " + e.name());
            }
        }
        vertices++;
        // Each vertex defaults to opaque white here, whereas Minecraft's builder throws if a
        // vertex ends before all of its format's elements were set.
        r = g = b = a = 255;
    }

    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        ByteBuffer data = buffer.duplicate().order(ByteOrder.nativeOrder());
        data.flip();
        return new RenderedBuffer(data, format, mode, vertices);
    }

    /** Finished vertex data; valid until the builder begins again. */
    public static final class RenderedBuffer {
        private final ByteBuffer data;
        private final VertexFormat format;
        private final VertexFormat.Mode mode;
        private final int vertexCount;

        RenderedBuffer(ByteBuffer data, VertexFormat format, VertexFormat.Mode mode, int vertexCount) {
            this.data = data;
            this.format = format;
            this.mode = mode;
            this.vertexCount = vertexCount;
        }

        public ByteBuffer m_231196_() {
            return data;
        }

        public VertexFormat format() {
            return format;
        }

        public VertexFormat.Mode mode() {
            return mode;
        }

        public int vertexCount() {
            return vertexCount;
        }

        public boolean m_231200_() {
            return vertexCount == 0;
        }
    }
}
