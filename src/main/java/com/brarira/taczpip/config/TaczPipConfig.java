/*
 * Builds two Forge config specs and hands them to Forge: a server spec holding one on/off gate,
 * and a client spec holding the picture-in-picture mode plus lens, glass and reticle options. The
 * static initializer builds both specs the first time the class loads, so the public holder fields
 * are ready before any caller reads them. Callers read options through the holder objects' value
 * fields, and read the server gate through serverAllowsPip, which first checks whether the server
 * spec has loaded. registerConfigs must run during mod loading so that Forge ties each spec to its
 * config type and loads values into it.
 */
package com.brarira.taczpip.config;

import com.brarira.taczpip.PipScopeMode;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.apache.commons.lang3.tuple.Pair;

public class TaczPipConfig {
    /**
     * Each holder and its spec come from the same Pair. The holder's value fields belong to that
     * spec, so a holder is never mixed with the other spec.
     */
    public static final Server SERVER;
    public static final ForgeConfigSpec SERVER_SPEC;
    public static final Client CLIENT;
    public static final ForgeConfigSpec CLIENT_SPEC;

    static {
        // configure runs Server::new with the builder, then builds the spec from what the
        // constructor defined. It returns the holder on the left and the spec on the right.
        Pair<Server, ForgeConfigSpec> serverConfig = new ForgeConfigSpec.Builder().configure(Server::new);
        SERVER_SPEC = serverConfig.getRight();
        SERVER = serverConfig.getLeft();

        // A fresh builder is used so that no client key lands in the server spec; the two specs
        // share no entries.
        Pair<Client, ForgeConfigSpec> clientConfig = new ForgeConfigSpec.Builder().configure(Client::new);
        CLIENT_SPEC = clientConfig.getRight();
        CLIENT = clientConfig.getLeft();
    }

    /**
     * Server-enforced gate. True while the server spec is not loaded, so an
     * unloaded spec does not lock anyone out.
     */
    public static boolean serverAllowsPip() {
        // Until the server spec is loaded, the gate reports true, so a player is never forced to
        // OFF by a value that has not arrived. Once the spec is loaded, the stored value decides,
        // and it is false only when the file holds enabled = false.
        if (!SERVER_SPEC.isLoaded()) {
            return true;
        }
        return SERVER.enabled.get();
    }

    /**
     * Holds the single server key. Because it is read through serverAllowsPip, turning it off
     * overrides every player's client mode.
     */
    public static class Server {
        public final ForgeConfigSpec.BooleanValue enabled;

        public Server(ForgeConfigSpec.Builder builder) {
            // The comment strings are attached to the key in the config file. The key sits at the
            // top level of the server spec with a default of true, so it does not clash with the
            // enabled keys in the client spec's glass and reticle sections.
            enabled = builder
                    .comment(
                            "Allow picture-in-picture scopes on this server. Players pick the mode in their client config.",
                            "False forces every player to the stock full-screen zoom.")
                    .define("enabled", true);
        }
    }

    /**
     * Groups the client options under three sections: pip, glass and reticle. Every field is
     * assigned exactly once, in the constructor, while its section is pushed.
     */
    public static class Client {
        public final ForgeConfigSpec.EnumValue<PipScopeMode> mode;
        public final ForgeConfigSpec.DoubleValue realResolutionScale;
        public final ForgeConfigSpec.BooleanValue realRefreshEveryFrame;
        public final ForgeConfigSpec.DoubleValue realMinMagnification;
        public final ForgeConfigSpec.BooleanValue fakeSmoothSampling;
        public final ForgeConfigSpec.BooleanValue fakeHideScopeInterior;
        public final ForgeConfigSpec.DoubleValue gunPullback;
        public final ForgeConfigSpec.BooleanValue worldBlurEnabled;
        public final ForgeConfigSpec.DoubleValue worldBlur;
        public final ForgeConfigSpec.DoubleValue worldBlurSights;
        public final ForgeConfigSpec.DoubleValue worldBlurRadius;

        public final ForgeConfigSpec.BooleanValue glassEnabled;
        public final ForgeConfigSpec.ConfigValue<String> glassTintColor;
        public final ForgeConfigSpec.ConfigValue<String> glassSightTintColor;
        public final ForgeConfigSpec.DoubleValue glassTintStrength;
        public final ForgeConfigSpec.DoubleValue glassEdgeDarkening;
        public final ForgeConfigSpec.DoubleValue glassScopeShadow;
        public final ForgeConfigSpec.DoubleValue glassReflectionStrength;
        public final ForgeConfigSpec.DoubleValue glassDistortionStrength;
        public final ForgeConfigSpec.DoubleValue glassChromaticAberration;
        public final ForgeConfigSpec.DoubleValue glassImperfectionStrength;

        public final ForgeConfigSpec.BooleanValue reticleEnabled;
        public final ForgeConfigSpec.DoubleValue reticleGlow;
        public final ForgeConfigSpec.DoubleValue reticleBlur;
        public final ForgeConfigSpec.DoubleValue reticleGhost;
        public final ForgeConfigSpec.DoubleValue reticleParallax;
        public final ForgeConfigSpec.DoubleValue reticleDistortion;
        public final ForgeConfigSpec.DoubleValue reticleChromaticAberration;

        public Client(ForgeConfigSpec.Builder builder) {
            // push opens the pip section, so the keys defined up to the matching pop are stored
            // under it. Each push needs its own pop; without one, the next section would nest
            // inside this one.
            builder
                    .comment("How magnified optics show their image.")
                    .push("pip");

            // The mode defaults to INLINE. The config file stores the enum constant's name.
            mode = builder
                    .comment(
                            "How a magnified optic shows its image.",
                            "OFF: whole-screen zoom (stock TaCZ).",
                            "FAKE: crops the already drawn frame into the lens. Cheapest, but adds no detail. Under shader packs the scope tube shows.",
                            "REAL: renders the world a second time through the scope. True magnification, roughly double the world cost.",
                            "INLINE: true magnification from a single world render. Works with and without shader packs.",
                            "  A very fast flick can briefly show a sliver of zoomed image just outside the eyepiece.",
                            "A server can disable this, which forces OFF.")
                    .defineEnum("mode", PipScopeMode.INLINE);

            // defineInRange takes the default, then the minimum and maximum; here the range is
            // 0.25 to 2.0 and the default is 1.0.
            realResolutionScale = builder
                    .comment("REAL only. Lens image resolution relative to the screen. Below 1.0 the lens looks soft.")
                    .defineInRange("realResolutionScale", 1.0, 0.25, 2.0);

            // The minimum and the default are both 1.0, so by default no magnification falls below
            // the threshold. For example, setting 4.0 would send a 3x optic to the FAKE crop,
            // while a 6x optic keeps true magnification.
            realMinMagnification = builder
                    .comment(
                            "REAL and INLINE. Below this magnification the lens uses the cheap FAKE crop instead.",
                            "1.0 always uses true magnification.")
                    .defineInRange("realMinMagnification", 1.0, 1.0, 50.0);

            fakeHideScopeInterior = builder
                    .comment(
                            "FAKE under a shader pack only. Raises the lowest magnification so the scope's tube stays out of the lens.",
                            "False keeps the exact magnification but lets the tube show at the low end.")
                    .define("fakeHideScopeInterior", true);

            fakeSmoothSampling = builder
                    .comment("FAKE only. True blends pixels (softer), false keeps them square (blocky at high magnification).")
                    .define("fakeSmoothSampling", true);

            realRefreshEveryFrame = builder
                    .comment(
                            "REAL only. False reuses the last scope render while the camera is still, which saves FPS but can lag",
                            "behind things moving inside the lens.")
                    .define("realRefreshEveryFrame", true);

            // Allows 0.0 to 0.9 of the screen height, default 0.35. The upper bound of 0.9 keeps
            // the target eyepiece size below the full screen height.
            gunPullback = builder
                    .comment(
                            "INLINE only. While aiming a scope, the gun comes back toward the eye until the eyepiece fills",
                            "this share of the screen's height (0.35 = 35%). Each scope and gun moves by its own amount, so",
                            "they all end up the same size; one already that large is left where it is, and none comes",
                            "nearer the eye than 0.12 blocks. The reticle stays centred and the magnification is unchanged.",
                            "0 keeps TaCZ's position.")
                    .defineInRange("gunPullback", 0.35, 0.0, 0.9);

            worldBlurEnabled = builder
                    .comment("INLINE only. Blurs the world around the optic while aiming. False turns it off for every optic.")
                    .define("worldBlurEnabled", true);

            // worldBlur applies to scopes and worldBlurSights applies to red dots and holographic
            // sights; both are limited to 0 to 1. worldBlurEnabled switches off the blur for both.
            worldBlur = builder
                    .comment(
                            "INLINE only. How strongly the world outside a magnified scope blurs while aiming, as the eye",
                            "focuses through the lens. The gun and the lens stay sharp. 0 turns it off for scopes.")
                    .defineInRange("worldBlur", 0.75, 0.0, 1.0);

            worldBlurSights = builder
                    .comment(
                            "INLINE only. How strongly the world blurs while aiming a red dot or holographic sight. The gun",
                            "stays sharp. 0 turns it off for sights.")
                    .defineInRange("worldBlurSights", 0.35, 0.0, 1.0);

            // The minimum is 0.5 rather than 0, so an enabled blur always has a radius of at least
            // half a pixel at 1080p.
            worldBlurRadius = builder
                    .comment("INLINE only. Size of the world blur, in pixels at 1080p.")
                    .defineInRange("worldBlurRadius", 5.0, 0.5, 24.0);

            // Closes the pip section before the glass section opens, so the glass keys are not
            // nested inside pip.
            builder.pop();

            builder
                    .comment(
                            "INLINE only. Scopes, red dots and holographic sights seen through coated optical glass.",
                            "Only the glass is affected; the scope body and the rest of the screen are not, and the centre",
                            "of the reticle never moves. Every option here applies immediately.")
                    .push("glass");

            // This key's full path is glass.enabled, which is separate from reticle.enabled. By
            // its own comment, turning it off also turns off the reticle effects, so the reticle
            // switch only matters while this one is true.
            glassEnabled = builder
                    .comment(
                            "The glass: a tint, light lost toward the edge, the scope's shadow when the eye is off axis,",
                            "coating reflections, and edge distortion, blur, colour fringing and dirt.",
                            "False also turns off the reticle effects.")
                    .define("enabled", true);

            // The third argument validates the value with isHexColor. A string that fails the
            // check, such as #FFF, is not accepted by the spec; the default itself passes the same
            // check.
            glassTintColor = builder
                    .comment("Colour a scope's lens coating passes, as #RRGGBB. #FFFFFF is perfectly neutral.")
                    .define("tintColor", "#D6EDE4", TaczPipConfig::isHexColor);

            glassSightTintColor = builder
                    .comment("Colour a red dot or holographic sight's window passes, as #RRGGBB.")
                    .define("sightTintColor", "#CFE6F2", TaczPipConfig::isHexColor);

            // Most glass and reticle strengths share a scale of 0 to 4, where 0 turns the effect
            // off. The exception is scopeShadow, which is limited to 0 to 1 because 1 already
            // means fully dark.
            glassTintStrength = builder
                    .comment("How strongly the tint colours the image. Above 1 goes past the colour itself. 0 disables it.")
                    .defineInRange("tintStrength", 1.0, 0.0, 4.0);

            glassEdgeDarkening = builder
                    .comment("Light lost toward the edge of the glass, which meets it at a glancing angle. 0 disables it.")
                    .defineInRange("edgeDarkening", 2.0, 0.0, 4.0);

            glassScopeShadow = builder
                    .comment(
                            "Scopes only. The dark crescent of the scope's tube when the eye leaves the eyebox: while",
                            "aiming in, and as the scope sways or kicks off centre. 1 is fully dark. 0 disables it.")
                    .defineInRange("scopeShadow", 0.85, 0.0, 1.0);

            glassReflectionStrength = builder
                    .comment(
                            "Highlights, the coating's coloured sheen, a dim mirror image of the scene and flare ghosts",
                            "from bright lights. 0 disables them.")
                    .defineInRange("reflectionStrength", 2.0, 0.0, 4.0);

            glassDistortionStrength = builder
                    .comment("Stretching and blur near the rim, the reticle included. The centre is never distorted. 0 disables it.")
                    .defineInRange("distortionStrength", 2.0, 0.0, 4.0);

            glassChromaticAberration = builder
                    .comment("Colour fringing near the rim. 0 disables it.")
                    .defineInRange("chromaticAberration", 0.5, 0.0, 4.0);

            glassImperfectionStrength = builder
                    .comment("Out of focus dust, smudges and fingerprints on the glass. 0 disables them.")
                    .defineInRange("imperfectionStrength", 0.5, 0.0, 4.0);

            // This pop must come before the reticle push, or the reticle keys would end up as
            // glass.reticle.*.
            builder.pop();

            builder
                    .comment(
                            "INLINE only, with the glass on. How reticles look behind the glass: illuminated ones glow, every",
                            "one softens and shifts as the eye leaves the optic's axis, and the glass leaves a faint ghost.",
                            "Aimed and centred, the reticle's aim point stays exactly where TaCZ puts it. Every option here",
                            "applies immediately. Under a shader pack, red dots and holographic sights keep TaCZ's own reticle.")
                    .push("reticle");

            // The reticle section's own enabled key, which defaults to true, just as glass.enabled
            // does.
            reticleEnabled = builder
                    .comment("The reticle effects below.")
                    .define("enabled", true);

            reticleGlow = builder
                    .comment(
                            "Illuminated reticles: a soft halo and an overexposed, whiter core. Stronger in the dark,",
                            "washed out against a bright sky. 0 disables it.")
                    .defineInRange("glow", 1.0, 0.0, 4.0);

            reticleBlur = builder
                    .comment(
                            "A round, out of focus blur of the reticle, growing as the eye leaves the axis and toward",
                            "the rim. 0 keeps it sharp.")
                    .defineInRange("blur", 1.0, 0.0, 4.0);

            reticleGhost = builder
                    .comment(
                            "A faint, soft second image of the reticle, from light bouncing between the lens elements.",
                            "It drifts with the eye. 0 disables it.")
                    .defineInRange("ghost", 0.5, 0.0, 4.0);

            reticleParallax = builder
                    .comment(
                            "How far the reticle drifts across the image when the eye is off axis, as a real sight's",
                            "parallax does. Centred, it does not move. 0 disables it.")
                    .defineInRange("parallax", 1.0, 0.0, 4.0);

            reticleDistortion = builder
                    .comment("The reticle's outer parts bending toward the rim, as seen through the eyepiece's edge. 0 disables it.")
                    .defineInRange("distortion", 1.0, 0.0, 4.0);

            reticleChromaticAberration = builder
                    .comment("Red and blue fringes along the reticle's lines, wider off axis and toward the rim. 0 disables them.")
                    .defineInRange("chromaticAberration", 1.0, 0.0, 4.0);

            // This final pop balances the reticle push, returning the builder to its top level so
            // the client spec can be built.
            builder.pop();
        }
    }

    /**
     * The argument is typed Object because Forge passes the raw config value to the validator. A
     * null value or a value that is not a string fails the instanceof test. String.matches must
     * match the whole string, so only # followed by exactly six hex digits passes; #ffffff passes,
     * while #FFFFFF00 and FFFFFF fail.
     */
    public static boolean isHexColor(Object value) {
        return value instanceof String s && s.matches("#[0-9a-fA-F]{6}");
    }

    /**
     * Registers the client spec under CLIENT and the server spec under SERVER. The type decides
     * which config file Forge uses for each spec and when it loads the values; a server spec that
     * has not loaded yet is what serverAllowsPip guards against.
     */
    public static void registerConfigs() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, SERVER_SPEC);
    }

}
