// Stand-in for Minecraft's Blaze3D (host, not part of the mod): the vertex formats the mod and host use.
package com.mojang.blaze3d.vertex;

import java.util.List;

import org.lwjgl.opengl.GL11;

public class DefaultVertexFormat {
    public static final VertexFormat.Element ELEMENT_POSITION = new VertexFormat.Element("Position", 3, GL11.GL_FLOAT);
    public static final VertexFormat.Element ELEMENT_COLOR = new VertexFormat.Element("Color", 4, GL11.GL_UNSIGNED_BYTE);
    public static final VertexFormat.Element ELEMENT_UV0 = new VertexFormat.Element("UV0", 2, GL11.GL_FLOAT);

    public static final VertexFormat f_85814_ = new VertexFormat(List.of(ELEMENT_POSITION));
    public static final VertexFormat f_85815_ = new VertexFormat(List.of(ELEMENT_POSITION, ELEMENT_COLOR));
    public static final VertexFormat f_85817_ = new VertexFormat(List.of(ELEMENT_POSITION, ELEMENT_UV0));
}
