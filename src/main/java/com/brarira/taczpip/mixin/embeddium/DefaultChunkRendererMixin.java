/*
 * Copies Sodium's chunk draw-command building into a second batch supplied by ScopeSectionCuller.
 * At the start of each render call it passes the projection, model-view and camera position to
 * beginPass. At the start of each fillCommandBuffer it passes the batch and the region's chunk
 * coordinates to beginRegion. Each section's data-pointer lookup first reports its local index
 * through noteSection, and each addDrawCommands call is repeated into scopeBatchForSection() when
 * that returns a batch. The culler therefore sees this order: pass, then region, then a note for
 * each section before its commands are added.
 */
package com.brarira.taczpip.mixin.embeddium;

import com.brarira.taczpip.compat.embeddium.ScopeSectionCuller;

import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.device.MultiDrawBatch;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import me.jellysquid.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.viewport.CameraTransform;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DefaultChunkRenderer.class, remap = false)
public abstract class DefaultChunkRendererMixin {

    /**
     * Gives the redirect below access to Sodium's private static addDrawCommands; Mixin binds the
     * call to the real method, so this empty body never runs.
     */
    @Shadow
    private static void addDrawCommands(MultiDrawBatch batch, long pMeshData, int baseVertex, int visibleFaces) {
        // Shadowed helper.
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void taczpip$beginPass(ChunkRenderMatrices matrices, CommandList commandList, ChunkRenderListIterable renderLists, TerrainRenderPass renderPass, CameraTransform camera, CallbackInfo ci) {
        ScopeSectionCuller.beginPass(matrices.projection(), matrices.modelView(), camera.x, camera.y, camera.z);
    }

    @Inject(method = "fillCommandBuffer", at = @At("HEAD"))
    private static void taczpip$beginRegion(MultiDrawBatch batch, RenderRegion region, SectionRenderDataStorage storage, ChunkRenderList list, CameraTransform camera, TerrainRenderPass pass, boolean useBlockFaceCulling, CallbackInfo ci) {
        ScopeSectionCuller.beginRegion(batch, region.getChunkX(), region.getChunkY(), region.getChunkZ());
    }

    /**
     * Wraps the getDataPointer call inside fillCommandBuffer so the culler learns which local
     * section is in progress just before its draw commands are added; the original pointer is
     * returned unchanged.
     */
    @Redirect(method = "fillCommandBuffer", at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/render/chunk/data/SectionRenderDataStorage;getDataPointer(I)J"))
    private static long taczpip$noteSection(SectionRenderDataStorage storage, int localIndex) {
        ScopeSectionCuller.noteSection(localIndex);
        return storage.getDataPointer(localIndex);
    }

    /**
     * The redirect replaces the original call, so the normal batch must be filled here first.
     */
    @Redirect(method = "fillCommandBuffer", at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/render/chunk/DefaultChunkRenderer;addDrawCommands(Lme/jellysquid/mods/sodium/client/gl/device/MultiDrawBatch;JII)V"))
    private static void taczpip$addToBoth(MultiDrawBatch batch, long pMeshData, int baseVertex, int visibleFaces) {
        addDrawCommands(batch, pMeshData, baseVertex, visibleFaces);
        MultiDrawBatch scope = ScopeSectionCuller.scopeBatchForSection();
        // A null scope batch means the current section adds nothing to the scope view.
        if (scope != null) {
            addDrawCommands(scope, pMeshData, baseVertex, visibleFaces);
        }
    }
}
