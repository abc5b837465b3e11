// Stand-in for TaCZ (host, not part of the mod): client-side index lookups by id.
package com.tacz.guns.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    private static final Map<ResourceLocation, Optional<ClientAttachmentIndex>> ATTACHMENTS = new ConcurrentHashMap<>();

    private TimelessAPI() {
    }

    /** Any id containing "scope" is a scope, "sight" a 1x sight; anything else has no optic index. */
    public static Optional<ClientAttachmentIndex> getClientAttachmentIndex(ResourceLocation attachmentId) {
        return ATTACHMENTS.computeIfAbsent(attachmentId, ClientAttachmentIndex::of);
    }
}
