// Stand-in for TaCZ (host, not part of the mod): an optic's kind, zoom levels and model, derived from its id.
package com.tacz.guns.client.resource.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.tacz.guns.client.model.BedrockAttachmentModel;
import net.minecraft.resources.ResourceLocation;

public class ClientAttachmentIndex {
    private final boolean scope;
    private final float[] zoom;
    private BedrockAttachmentModel model;

    private ClientAttachmentIndex(boolean scope, float[] zoom) {
        this.scope = scope;
        this.zoom = zoom;
    }

    /**
     * The optic's kind and zoom levels come from the id's path here, where TaCZ takes them from
     * the attachment's pack data; a path naming neither scope nor sight gives empty.
     */
    public static Optional<ClientAttachmentIndex> of(ResourceLocation id) {
        String path = id.m_135815_();
        if (path.contains("scope")) {
            // Zoom levels are the name's "<n>x" parts, else its all-digit parts: 1873_6x -> 6 (1873 names the model),
            // lpvo_1_6 -> 1, 6; acog_ta31 -> none -> 4.
            List<Float> levels = new ArrayList<>();
            for (String suffix : new String[]{"x", ""}) {
                for (String part : path.split("_")) {
                    if (part.matches("\\d+(\\.\\d+)?" + suffix)) {
                        levels.add(Float.parseFloat(part.replace("x", "")));
                    }
                }
                if (!levels.isEmpty()) {
                    break;
                }
            }
            float[] zoom = levels.isEmpty() ? new float[]{4f} : new float[levels.size()];
            for (int i = 0; i < levels.size(); i++) {
                zoom[i] = levels.get(i);
            }
            return Optional.of(new ClientAttachmentIndex(true, zoom));
        }
        return path.contains("sight") ? Optional.of(new ClientAttachmentIndex(false, new float[]{1f})) : Optional.empty();
    }

    public boolean isScope() {
        return scope;
    }

    public boolean isSight() {
        return !scope;
    }

    public float[] getZoom() {
        return zoom;
    }

    public synchronized BedrockAttachmentModel getAttachmentModel() {
        if (model == null) {
            float maxZoom = 1f;
            for (float z : zoom) {
                maxZoom = Math.max(maxZoom, z);
            }
            model = new BedrockAttachmentModel(scope, maxZoom);
        }
        return model;
    }
}
