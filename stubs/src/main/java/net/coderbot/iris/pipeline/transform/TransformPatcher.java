// Stand-in for Oculus (host, not part of the mod): turns pack sources into programs for Embeddium, vanilla and composite passes.
package net.coderbot.iris.pipeline.transform;

import java.util.EnumMap;
import java.util.Map;

import stubhost.ShaderPacks;

public class TransformPatcher {
    public static Map<PatchShaderType, String> patchSodium(String vertex, String geometry, String fragment) {
        return patch("sodium", vertex, geometry, fragment);
    }

    public static Map<PatchShaderType, String> patchVanilla(String vertex, String geometry, String fragment) {
        return patch("vanilla", vertex, geometry, fragment);
    }

    public static Map<PatchShaderType, String> patchComposite(String vertex, String geometry, String fragment) {
        return patch("composite", vertex, geometry, fragment);
    }

    private static Map<PatchShaderType, String> patch(String kind, String vertex, String geometry, String fragment) {
        String[] out = ShaderPacks.transform(kind, vertex, fragment);
        Map<PatchShaderType, String> result = new EnumMap<>(PatchShaderType.class);
        result.put(PatchShaderType.VERTEX, out[0]);
        // The geometry source is passed through unchanged here, whereas Oculus transforms geometry
        // shaders like the other stages.
        if (geometry != null) {
            result.put(PatchShaderType.GEOMETRY, geometry);
        }
        result.put(PatchShaderType.FRAGMENT, out[1]);
        return result;
    }
}
