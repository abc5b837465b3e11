/*
 * Rewrites the shader sources that Oculus's transform patcher returns, after they are produced.
 * Each hook reads the returned map of stage to source and asks LensShaderPatcher for replacements.
 * If it gets any, the hook puts a new EnumMap in place of the return value, with only the patched
 * stages changed.
 */
package com.brarira.taczpip.mixin.oculus.legacy;

import com.brarira.taczpip.inline.LensShaderPatcher;

import java.util.EnumMap;
import java.util.Map;

import net.coderbot.iris.pipeline.transform.PatchShaderType;
import net.coderbot.iris.pipeline.transform.TransformPatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the results of Oculus's composite, vanilla and Sodium patch entry points and
 * runs them through {@link LensShaderPatcher}. The composite pass gets its fragment
 * stage patched; the inline programs get their vertex and fragment stages patched.
 * When the patcher declines, the original sources are left untouched.
 */
@Mixin(value = TransformPatcher.class, remap = false)
public class TransformPatcherMixin {

    @Inject(method = "patchComposite", at = @At("RETURN"), cancellable = true, remap = false)
    private static void taczpip$patchComposite(
            CallbackInfoReturnable<Map<PatchShaderType, String>> cir) {
        // A null result means the pass produced no sources, so there is nothing to patch.
        Map<PatchShaderType, String> sources = cir.getReturnValue();
        if (sources == null) {
            return;
        }
        String patched = LensShaderPatcher.patchIrisComposite(
                sources.get(PatchShaderType.FRAGMENT), "shader pack pass");
        // A null from the patcher means it declined, and the original map stays as the return
        // value.
        if (patched == null) {
            return;
        }
        // Writes into a fresh EnumMap rather than the returned map, so the map Oculus built is
        // left as is and every unpatched stage keeps its source.
        Map<PatchShaderType, String> copy = new EnumMap<>(PatchShaderType.class);
        copy.putAll(sources);
        copy.put(PatchShaderType.FRAGMENT, patched);
        cir.setReturnValue(copy);
    }

    @Inject(method = {"patchVanilla", "patchSodium"}, at = @At("RETURN"), cancellable = true, remap = false)
    private static void taczpip$patchInline(
            CallbackInfoReturnable<Map<PatchShaderType, String>> cir) {
        Map<PatchShaderType, String> sources = cir.getReturnValue();
        if (sources == null) {
            return;
        }
        // The presence of a geometry source is passed as the extra-stages flag; a program with
        // vertex, geometry and fragment sources gets true.
        boolean extraStages = sources.get(PatchShaderType.GEOMETRY) != null;
        String[] patched = LensShaderPatcher.patchIrisProgram(
                sources.get(PatchShaderType.VERTEX),
                sources.get(PatchShaderType.FRAGMENT),
                extraStages,
                "shader pack program");
        if (patched == null) {
            return;
        }
        Map<PatchShaderType, String> copy = new EnumMap<>(PatchShaderType.class);
        copy.putAll(sources);
        // The patcher's result is read as index 0 for vertex and index 1 for fragment.
        copy.put(PatchShaderType.VERTEX, patched[0]);
        copy.put(PatchShaderType.FRAGMENT, patched[1]);
        cir.setReturnValue(copy);
    }
}
