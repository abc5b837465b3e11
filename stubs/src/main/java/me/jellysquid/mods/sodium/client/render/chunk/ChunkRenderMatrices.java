// Stand-in for Embeddium (host, not part of the mod): the matrices of one terrain pass.
package me.jellysquid.mods.sodium.client.render.chunk;

import org.joml.Matrix4fc;

public record ChunkRenderMatrices(Matrix4fc projection, Matrix4fc modelView) {
}
