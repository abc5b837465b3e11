// Stand-in for Minecraft's Blaze3D (host, not part of the mod): vertex layouts (attribute i = element i) and draw modes.
package com.mojang.blaze3d.vertex;

import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public class VertexFormat {
    /** One attribute: its shader name, component count and GL type; floats, or unsigned bytes normalized. */
    public record Element(String name, int count, int glType) {
        int byteSize() {
            return glType == GL11.GL_FLOAT ? count * 4 : count;
        }
    }

    private final List<Element> elements;
    private final int[] offsets;
    private final int vertexSize;
    private VertexBuffer immediate;

    public VertexFormat(List<Element> elements) {
        this.elements = List.copyOf(elements);
        this.offsets = new int[elements.size()];
        int size = 0;
        for (int i = 0; i < elements.size(); i++) {
            offsets[i] = size;
            size += elements.get(i).byteSize();
        }
        this.vertexSize = size;
    }

    public List<Element> getElements() {
        return elements;
    }

    public List<String> m_166911_() {
        return elements.stream().map(Element::name).toList();
    }

    public int m_86020_() {
        return vertexSize;
    }

    /** Attribute pointers for the bound VAO and array buffer. */
    public void setupBufferState() {
        for (int i = 0; i < elements.size(); i++) {
            Element e = elements.get(i);
            GL20.glEnableVertexAttribArray(i);
            GL20.glVertexAttribPointer(i, e.count(), e.glType(), e.glType() != GL11.GL_FLOAT, vertexSize, offsets[i]);
        }
    }

    /** The shared buffer immediate draws (BufferUploader) of this format go through. */
    public VertexBuffer m_231233_() {
        if (immediate == null) immediate = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        return immediate;
    }

    public enum Mode {
        LINES(GL11.GL_LINES),
        TRIANGLES(GL11.GL_TRIANGLES),
        TRIANGLE_STRIP(GL11.GL_TRIANGLE_STRIP),
        TRIANGLE_FAN(GL11.GL_TRIANGLE_FAN),
        QUADS(GL11.GL_TRIANGLES);

        public final int f_166946_;

        Mode(int glMode) {
            this.f_166946_ = glMode;
        }

        public int m_166958_(int vertices) {
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }

        /** Index data for {@code vertices} vertices: two triangles per quad, else in order. */
        int[] indices(int vertices) {
            int[] out = new int[m_166958_(vertices)];
            if (this == QUADS) {
                for (int q = 0, i = 0; q < vertices / 4; q++) {
                    int b = q * 4;
                    out[i++] = b;
                    out[i++] = b + 1;
                    out[i++] = b + 2;
                    out[i++] = b + 2;
                    out[i++] = b + 3;
                    out[i++] = b;
                }
            } else {
                for (int i = 0; i < vertices; i++) out[i] = i;
            }
            return out;
        }
    }
}
