package com.brarira.taczpip.dev;

import com.mojang.blaze3d.platform.NativeImage;
import com.brarira.taczpip.PipScopeRenderer;
import com.brarira.taczpip.config.TaczPipConfig;
import com.brarira.taczpip.inline.InlineScopePass;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.client.input.AimKey;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

/**
 * Drives the client through a scripted series of glass captures: opens the dev world from the title screen,
 * hands out gun and optic loadouts, aims, and takes screenshots.
 *
 * <p>Everything is gated behind {@code -Dtaczpip.glassAutotest=true}. Other passes are chosen with
 * {@code -Dtaczpip.glassAutotestSide}, {@code -Dtaczpip.glassAutotestPull}, {@code -Dtaczpip.glassAutotestKick},
 * {@code -Dtaczpip.glassAutotestSurvey} or {@code -Dtaczpip.glassAutotestShoot}; without any of them the default
 * script runs. {@code -Dtaczpip.glassAutotestShaders=true} runs with the shaderpack on.
 *
 * <h3>Output</h3>
 * <p><b>Screenshots</b>: {@code screenshots/glass2/<TAG>_<name>.png} in the game directory, where the tag comes
 * from {@code -Dtaczpip.glassAutotestTag}.
 * <p><b>Captions</b>: one log line per screenshot, with the current zoom and glass state.
 */
@Mod.EventBusSubscriber(modid = "taczpip", value = Dist.CLIENT)
public final class GlassAutoTest {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Master switch for the autotest. */
    private static final boolean ON = Boolean.getBoolean("taczpip.glassAutotest");

    /**
     * Runs the pass with the shaderpack enabled.
     */
    private static final boolean SHADERS = Boolean.getBoolean("taczpip.glassAutotestShaders");

    /**
     * Per-pass tag baked into every screenshot name, e.g. {@code emb_leak_...}, so successive runs don't overwrite each other.
     */
    private static final String TAG = System.getProperty("taczpip.glassAutotestTag", "emb");

    /**
     * Gun/optic pairs captured by the default script.
     */
    private static final String[] SCOPES = {
            "m4a1/scope_acog_ta31",
            "m4a1/scope_elcan_4x",
            "ai_awp/scope_standard_8x",
            "springfield1873/scope_1873_6x",
            "m4a1/scope_hamr",
            "ai_awp/scope_lpvo_1_6",
            "m4a1/sight_exp3",
            "m4a1/sight_552",
            "m4a1/sight_t2",
            "m4a1/sight_uh1",
            "m4a1/sight_srs_02",
            "m4a1/sight_okp7",
    };

    /**
     * Original values of config entries overridden by {@link #set}, put back by {@link #restore}.
     */
    private static final Map<ForgeConfigSpec.ConfigValue<?>, Object> defaults = new HashMap<>();

    /**
     * One scheduled autotest step.
     */
    private record Step(int waitMillis, Runnable action) {
    }

    /**
     * The ordered action sequence.
     */
    private static final Deque<Step> steps = new ArrayDeque<>();

    /**
     * Set once the title screen has started the run.
     */
    private static boolean started;

    /**
     * Wall-clock time at which the next step may run.
     */
    private static long readyAt;

    /**
     * Active flick direction: degrees added to the player's yaw every render frame until the count runs out. Consumed by the render-tick hook so the camera itself moves.
     */
    private static float yawPerFrame;

    /**
     * Frames left on the active flick burst.
     */
    private static int flickFrames;

    /**
     * Whether shaders were enabled when the world came up; put back at the end.
     */
    private static boolean irisWasEnabled;

    /**
     * Frame-time sampling window opened by {@link #perf}; a target of 0 frames means no sampling.
     */
    private static long perfLast;
    private static int perfFrames;
    private static int perfTarget;
    private static String perfName;
    private static final List<Long> perfSamples = new ArrayList<>();

    private GlassAutoTest() {
    }

    /**
     * Catches the title screen, opens the dev world and builds the script, exactly once.
     */
    @SubscribeEvent
    public static void onScreen(ScreenEvent.Init.Post event) {
        if (ON && !started && event.getScreen() instanceof TitleScreen) {
            started = true;
            log("Opening the dev world");
            // started is set before the world opens, so a later title screen init does nothing.
            // The script is only built here and starts once the player and level exist.
            Minecraft.m_91087_().m_231466_().m_233133_(event.getScreen(), "New World");
            buildScript();
        }
    }

    /**
     * Hides the HUD so it stays out of the captures.
     */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Pre event) {
        if (ON && started) {
            // Once the run has started, the HUD stays hidden for the rest of the session.
            event.setCanceled(true);
        }
    }

    /**
     * At the start of each render frame, applies the active flick and samples frame times; at the end, runs
     * the next step once it is due.
     */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (!ON || !started) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // START only moves the camera and samples frame times. Steps run in the END phase.
        if (event.phase == TickEvent.Phase.START) {
            // Flick first, so the same frame renders on the moved camera.
            if (flickFrames > 0) {
                flickFrames--;
                mc.f_91074_.m_146922_(mc.f_91074_.m_146908_() + yawPerFrame);
                mc.f_91074_.f_19859_ = mc.f_91074_.m_146908_();
            }

            // Perf window: the delta between consecutive start ticks is one full frame period.
            if (perfTarget > 0) {
                long now = System.nanoTime();
                // The first START tick of a window only sets the reference time. Collecting N
                // samples therefore takes N + 1 frames.
                if (perfLast != 0L) perfSamples.add(now - perfLast);
                perfLast = now;
                if (perfSamples.size() >= perfTarget) finishPerf();
            }
            return;
        }

        // Steps wait while a perf window is open.
        if (perfTarget > 0 || System.currentTimeMillis() < readyAt) return;
        // Only one step is polled per render frame, so steps queued with a wait of 0 run on
        // consecutive frames rather than all in one frame. The per-frame captures after a shot
        // rely on this.
        Step step = steps.poll();
        if (step == null) return;
        try {
            // A failing step is logged and the queue carries on with the next step. Only
            // RuntimeException is caught.
            step.action.run();
        } catch (RuntimeException e) {
            LOGGER.error("[glass autotest] step failed", e);
        }
        Step next = steps.peek();
        // A step's wait is the gap between the step before it and itself, applied here once the
        // earlier one has run. readyAt starts at 0, so the first queued step runs on the first
        // frame where the player and level exist, and its own wait is not applied. Steps an action
        // pushes with addFirst are the ones peeked here, so their wait applies next.
        readyAt = System.currentTimeMillis() + (next == null ? 0 : next.waitMillis);
    }

    /**
     * Appends {@code action.run()} behind a settle delay of {@code waitMillis} milliseconds.
     */
    private static void then(int waitMillis, Runnable action) {
        steps.add(new Step(waitMillis, action));
    }

    /**
     * Shooting pass: per optic, captures reticle and pullback variants and the frames after a shot, by day and
     * by night.
     */
    private static final boolean SHOOT = Boolean.getBoolean("taczpip.glassAutotestShoot");

    /**
     * Recoil pass: captures the frames around a shot for a few optics, with glass on and off.
     */
    private static final boolean KICK = Boolean.getBoolean("taczpip.glassAutotestKick");

    private static void buildKickScript() {
        then(8000, GlassAutoTest::setupWorld);
        then(200, () -> setIris(false));
        then(4000, () -> log("kick start"));

        for (String optic : new String[]{"m4a1/scope_acog_ta31", "ai_awp/scope_standard_8x", "m4a1/scope_elcan_4x"}) {
            String name = optic.substring(optic.indexOf('/') + 1);
            // _g captures run with glass on, _n with glass off.
            for (int pass = 0; pass < 2; pass++) {
                boolean glass = pass == 0;
                then(200, () -> give(optic));
                then(100, () -> setGlass(glass));
                then(1500, () -> aim(true));
                then(300, () -> waitAimed(30));

                // A second wait so the aim has settled before the first capture.
                then(1500, () -> waitAimed(30));

                // The _0 capture is taken before the shot. The four captures after it land on the
                // next four frames.
                then(700, () -> shot("k_" + name + (glass ? "_g" : "_n") + "_0"));
                then(0, () -> log("fire " + IClientPlayerGunOperator.fromLocalPlayer(Minecraft.m_91087_().f_91074_).shoot()));
                // Four captures on the frames following the shot.
                for (int f = 1; f <= 4; f++) {
                    int frame = f;
                    then(0, () -> shot("k_" + name + (glass ? "_g" : "_n") + "_" + frame));
                }
                then(800, () -> aim(false));
            }
        }

        then(100, () -> setGlass(true));
        then(1000, () -> {
            log("Done");
            Minecraft.m_91087_().m_91395_();
        });
    }

    private static void buildShootScript() {
        then(8000, GlassAutoTest::setupWorld);
        then(200, () -> setIris(SHADERS));
        then(SHADERS ? 15000 : 4000, () -> log("shaders " + SHADERS));

        String[] optics = {
                "m4a1/scope_acog_ta31",
                "ai_awp/scope_standard_8x",
                "ai_awp/scope_lpvo_1_6",
                "m4a1/sight_exp3",
                "m4a1/sight_t2",
                "m4a1/sight_552",
        };

        for (int pass = 0; pass < 2; pass++) {
            boolean night = pass == 1;
            // 18000 is used for the night pass and 6000 for the day pass. The time is set back to
            // 6000 after the loop.
            then(100, () -> setTime(night ? 18000L : 6000L));
            for (String optic : optics) {
                String name = (night ? "night_" : "") + optic.substring(optic.indexOf('/') + 1);
                then(200, () -> give(optic));
                then(2500, () -> aim(true));
                then(2500, () -> log("SHOOT BEGIN " + optic));
                then(0, () -> reticlePair("rest_" + name));
                // Three rounds by day, one at night.
                for (int n = 0; n < (night ? 1 : 3); n++) {
                    int shotIndex = n;
                    then(600, () -> log("fire " + IClientPlayerGunOperator.fromLocalPlayer(Minecraft.m_91087_().f_91074_).shoot()));
                    for (int f = 1; f <= 6; f++) {
                        int frame = f;
                        // Only the first round is captured, on frames 1, 2 and 4 after the shot.
                        then(0, () -> {
                            // The steps for the other frames and rounds still run and still use up
                            // a render frame each. They just take no capture.
                            if (shotIndex == 0 && (frame == 1 || frame == 2 || frame == 4)) {
                                shot("fire_" + name + "_" + frame);
                            }
                        });
                    }
                }
                then(800, () -> log("SHOOT END " + optic));
                then(100, () -> aim(false));
            }
        }

        then(100, () -> setTime(6000L));
        then(1000, () -> setIris(irisWasEnabled));
        then(3000, () -> {
            log("Done");
            Minecraft.m_91087_().m_91395_();
        });
    }

    /**
     * Captures the current view with the reticle on and off, then twice more while gun pullback and world blur
     * are switched on in turn.
     */
    private static void reticlePair(String name) {
        shot(name + "_ron");
        // Reticle off for the next capture.
        TaczPipConfig.CLIENT.reticleEnabled.set(false);
        // Added front-first, so execution order is the reverse of this listing.
        steps.addFirst(new Step(1500, () -> {
            shot(name + "_z2");
            log(name + " eyepiece=" + InlineScopePass.eyepieceDistance());
            // Pullback and blur go back to their values from before _roff for the captures that follow.
            restore();
        }));
        steps.addFirst(new Step(1500, () -> {
            shot(name + "_z1");
            log(name + " eyepiece=" + InlineScopePass.eyepieceDistance());
            set(TaczPipConfig.CLIENT.worldBlur, 0.75);
        }));
        // The wait of 1 ms is what the calling step schedules next. _roff is therefore taken on
        // the following frame, then _z1 and _z2 each 1500 ms apart.
        steps.addFirst(new Step(1, () -> {
            shot(name + "_roff");
            TaczPipConfig.CLIENT.reticleEnabled.set(true);
            set(TaczPipConfig.CLIENT.gunPullback, 0.35);
            set(TaczPipConfig.CLIENT.worldBlur, 0.0);
        }));
    }

    private static void setTime(long time) {
        MinecraftServer server = Minecraft.m_91087_().m_91092_();
        server.execute(() -> server.m_129783_().m_8615_(time));
    }

    /**
     * Layout survey. Aims each optic in turn, logs the lens layout numbers read from {@link InlineScopePass}
     * together with the zoom, and captures a screenshot, since a screenshot alone cannot be measured against
     * those numbers.
     */
    private static final boolean SURVEY = Boolean.getBoolean("taczpip.glassAutotestSurvey");

    private static void buildSurveyScript() {
        then(8000, GlassAutoTest::setupWorld);
        then(200, () -> setIris(false));
        then(4000, () -> log("survey start"));

        String[] optics = {
            "m4a1/scope_acog_ta31",
            "m4a1/scope_elcan_4x",
            "m4a1/scope_hamr",
            "m4a1/scope_retro_2x",
            "m4a1/scope_qmk152",
            "m4a1/scope_mk5hd",
            "m4a1/scope_vudu",
            "m4a1/scope_lpvo_1_6",
            "m4a1/scope_standard_8x",
            "ai_awp/scope_standard_8x",
            "ai_awp/scope_mk5hd",
            "ai_awp/scope_lpvo_1_6",
            // Other guns: reticle variety and mount geometry.
            "scar_h/scope_acog_ta31",
            "ak47/scope_acog_ta31",
            "hk416d/scope_elcan_4x",
            "mk14/scope_vudu",
            "kar98/scope_98k",
            "springfield1873/scope_1873_6x",
            "m700/scope_scout",
            "aug/scope_aug_default",
            "m95/scope_standard_8x",
            // Sights for reference.
            "m4a1/sight_exp3",
            "m4a1/sight_t2",
        };

        for (String optic : optics) {
            String name = optic.replace('/', '_');
            then(200, () -> give(optic));
            then(1500, () -> aim(true));
            then(300, () -> waitAimed(30));
            then(1500, () -> metrics(name));
            then(0, () -> shot("s_" + name));
            then(100, () -> aim(false));
        }

        // Long aimed hold on one optic, for profiling.
        then(200, () -> give("m4a1/scope_acog_ta31"));
        then(1500, () -> aim(true));
        then(300, () -> waitAimed(30));
        then(25000, () -> log("profile hold done"));
        then(1000, () -> {
            log("Done");
            Minecraft.m_91087_().m_91395_();
        });
    }

    /**
     * Re-holds the aim key until the gun reports itself fully raised, or the tries run out. Retries by queueing
     * itself again rather than sleeping, so the render loop keeps going while settling.
     */
    private static void waitAimed(int tries) {
        Minecraft mc = Minecraft.m_91087_();
        // The key is held again on every try so the aim is not dropped while waiting.
        AimKey.AIM_KEY.m_7249_(true);
        float progress = IClientPlayerGunOperator.fromLocalPlayer(mc.f_91074_).getClientAimingProgress(1f);
        // When tries run out the progress is logged anyway and the script moves on, whether or not
        // the aim finished.
        if (progress >= 0.999f || tries <= 0) {
            log("aimed " + progress);
            return;
        }
        aim(true);
        // Pushed to the front so the retry runs before anything already queued, 300 ms later. With
        // 30 tries this adds at most about 9 seconds.
        steps.addFirst(new Step(300, () -> waitAimed(tries - 1)));
    }

    /**
     * Logs the live lens layout of whatever glass is on screen right now.
     */
    private static void metrics(String name) {
        StringBuilder sb = new StringBuilder("SURVEY ").append(name);
        try {
            Class<?> c = InlineScopePass.class;
            for (String f : new String[]{"lensR", "lensOuterR", "eyepieceDistance", "eyepieceSize", "appliedPullback"}) {
                // The names are looked up reflectively and read with get(null), so they must be
                // static fields of InlineScopePass. A missing one stops the loop, and the
                // exception is appended to the line instead.
                Field field = c.getDeclaredField(f);
                field.setAccessible(true);
                sb.append(' ').append(f).append('=').append(field.get(null));
            }
        } catch (ReflectiveOperationException e) {
            sb.append(" (").append(e).append(')');
        }
        sb.append(" opening=").append(InlineScopePass.eyepieceSize());
        sb.append(" zoom=").append(PipScopeRenderer.getCurrentZoom());
        log(sb.toString());
    }

    /**
     * Pullback pass: captures each optic at a high gun pullback, then with the scope shadow, the edge darkening
     * and the glass switched off in turn. Shadow and edge darkening are put back afterwards.
     */
    private static final boolean PULL = Boolean.getBoolean("taczpip.glassAutotestPull");

    /**
     * Zoom pass on one optic: captures it at zoom numbers 0 and 1, each with glass on and off, with world blur on.
     */
    private static final boolean SIDE = Boolean.getBoolean("taczpip.glassAutotestSide");

    /**
     * Player position captured at world setup; the survey and recoil passes return the player here on every give.
     */
    private static double homeX, homeY, homeZ;
    private static float homeYaw;

    private static void buildSideScript() {
        then(8000, GlassAutoTest::setupWorld);
        then(200, () -> setIris(false));
        then(4000, () -> {
            log("side start");
            set(TaczPipConfig.CLIENT.worldBlur, 0.75);
            set(TaczPipConfig.CLIENT.worldBlurSights, 0.0);
        });
        then(200, () -> give("mk14/scope_vudu"));
        for (int zoom : new int[]{0, 1}) {
            then(300, () -> setZoom(zoom));
            then(1500, () -> aim(true));
            then(300, () -> waitAimed(30));
            then(2000, () -> metrics("side_z" + zoom));
            then(0, () -> shot("side_z" + zoom));
            then(100, () -> setGlass(false));
            then(800, () -> shot("side_z" + zoom + "_noglass"));
            then(100, () -> setGlass(true));
            then(300, () -> aim(false));
        }

        then(1000, () -> {
            restore();
            log("Done");
            Minecraft.m_91087_().m_91395_();
        });
    }

    /**
     * Sets the held scope's stored zoom number server-side and installs it back on the gun.
     */
    private static void setZoom(int zoom) {
        MinecraftServer server = Minecraft.m_91087_().m_91092_();
        server.execute(() -> {
            // This takes the first player on the integrated server as the one being tested. A held
            // item that is not a gun, or a gun without a scope, is left unchanged.
            ServerPlayer player = server.m_6846_().m_11314_().get(0);
            ItemStack gun = player.m_21205_();
            if (!(gun.m_41720_() instanceof IGun iGun)) return;
            ItemStack scope = iGun.getAttachment(gun, AttachmentType.SCOPE);
            if (!(scope.m_41720_() instanceof IAttachment attachment)) return;
            attachment.setZoomNumber(scope, zoom);
            // The scope is installed back so the changed zoom number ends up on the gun stack.
            iGun.installAttachment(gun, scope);
        });
    }

    private static void buildPullScript() {
        then(8000, GlassAutoTest::setupWorld);
        then(200, () -> setIris(false));
        then(4000, () -> log("pull start"));

        for (String optic : new String[]{"mk14/scope_vudu", "m4a1/scope_vudu", "ai_awp/scope_standard_8x"}) {
            String name = optic.replace('/', '_');
            then(200, () -> give(optic));
            // With a single entry the name suffix is "_p0.9", from the double's string form.
            for (double pull : new double[]{0.9}) {
                then(100, () -> set(TaczPipConfig.CLIENT.gunPullback, pull));
                then(1500, () -> aim(true));
                then(300, () -> waitAimed(30));
                then(2000, () -> metrics(name + "_p" + pull));
                then(0, () -> shot("pull_" + name + "_p" + pull));
            }
            // The scope shadow goes first, then the edge darkening, then the glass; the shadow and edge values
            // are put back at the end.
            double shadow = TaczPipConfig.CLIENT.glassScopeShadow.get();
            double edge = TaczPipConfig.CLIENT.glassEdgeDarkening.get();
            then(100, () -> TaczPipConfig.CLIENT.glassScopeShadow.set(0.0));
            then(800, () -> shot("pull_" + name + "_noshadow"));
            then(100, () -> TaczPipConfig.CLIENT.glassEdgeDarkening.set(0.0));
            then(800, () -> shot("pull_" + name + "_noshadow_noedge"));
            then(100, () -> setGlass(false));
            then(800, () -> shot("pull_" + name + "_noglass"));
            then(100, () -> {
                setGlass(true);
                TaczPipConfig.CLIENT.glassScopeShadow.set(shadow);
                TaczPipConfig.CLIENT.glassEdgeDarkening.set(edge);
            });
            then(100, () -> aim(false));
        }

        then(1000, () -> {
            restore();
            log("Done");
            Minecraft.m_91087_().m_91395_();
        });
    }

    private static void buildScript() {
        // Only the first set flag in this order counts: side, pull, kick, survey, shoot, then the
        // default script.
        if (SIDE) {
            buildSideScript();
            return;
        }
        if (PULL) {
            buildPullScript();
            return;
        }
        if (KICK) {
            buildKickScript();
            return;
        }
        if (SURVEY) {
            buildSurveyScript();
            return;
        }
        if (SHOOT) {
            buildShootScript();
            return;
        }

        then(8000, GlassAutoTest::setupWorld);
        if (SHADERS) {
            // Shaderpack on, then a long wait for it to load.
            then(200, () -> setIris(true));
            then(15000, () -> log("shaders on: " + IrisApi.getInstance().isShaderPackInUse()));
        } else {
            then(200, () -> setIris(false));
            // This logs whether Oculus is loaded, not whether shaders are in use.
            then(5000, () -> log("shaders off, oculus loaded: " + IRIS));
        }

        // Per scope: an on/off pair while aimed, a magenta capture and a hip capture. Steps run from the render
        // loop, so frames keep coming in between.
        for (String optic : SCOPES) {
            String name = optic.substring(optic.indexOf('/') + 1);
            then(200, () -> give(optic));
            then(2500, () -> aim(true));
            then(2500, () -> log(optic + " zoom=" + PipScopeRenderer.getCurrentZoom()));
            then(0, () -> pair(name));
            // Magenta glass makes any lens paint where it does not belong easy to spot.
            then(100, () -> magenta(true));
            then(150, () -> shot("leak_" + name));
            then(0, () -> magenta(false));
            then(100, () -> aim(false));
            then(1200, () -> shot("hip_" + name)); // settled at hip
        }

        // ---- Aim transition captures ------------------------------------------------------
        then(200, () -> give("ai_awp/scope_standard_8x"));
        then(2500, () -> aim(true));
        then(2000, () -> aim(false));
        then(1500, () -> aim(true));
        // These four captures are 60 ms apart and start 60 ms after aim(true), so they fall inside
        // the aim-in rather than after it.
        then(60, () -> shot("transition_a"));
        then(60, () -> shot("transition_b"));
        then(60, () -> shot("transition_c"));
        then(60, () -> shot("transition_d"));
        then(1500, () -> shot("transition_done"));

        // The same transition with magenta glass.
        then(100, () -> magenta(true));
        then(100, () -> aim(false));
        then(1500, () -> aim(true));
        then(50, () -> shot("leak_transition_a"));
        then(70, () -> shot("leak_transition_b"));

        // ---- Flick while aimed, magenta glass ----------------------------------------------
        then(1500, () -> flick(6f, 60));
        then(30, () -> shot("leak_flick"));
        then(1500, () -> magenta(false));

        // ---- Flicks with glass on and off, six degrees a frame for 60 frames
        then(100, () -> flick(6f, 60));
        then(30, () -> shot("flick_on"));
        then(1500, () -> setGlass(false));
        // The negative rate turns the same 360 degrees back the other way.
        then(100, () -> flick(-6f, 60));
        then(30, () -> shot("flick_off"));
        then(1500, () -> setGlass(true));

        // ---- Everything at once at maximum glass
        then(100, () -> setAll(true));
        then(300, () -> shot("max_scope"));
        then(100, () -> give("m4a1/sight_exp3"));
        then(2500, () -> aim(true));
        then(2000, () -> shot("max_sight"));
        then(100, () -> setAll(false));

        // ---- Resize reproduction
        then(100, () -> resize(1280, 720));
        then(1500, () -> pair("resized"));
        then(100, () -> resize(1920, 1080));
        then(1500, () -> log("window back"));

        // ---- Reload
        then(100, () -> Minecraft.m_91087_().m_91391_());
        then(12000, () -> aim(true));
        then(2000, () -> pair("after_reload"));

        // ---- Frame cost by perf sampling, glass on and off alternating, three runs each per optic.
        for (String optic : new String[]{"ai_awp/scope_standard_8x", "m4a1/sight_exp3"}) {
            then(200, () -> give(optic));
            then(2500, () -> aim(true));
            then(2000, () -> log("perf warmup done " + optic));
            for (int i = 0; i < 3; i++) {
            then(100, () -> setGlass(true));
            // Each window is 2000 frames, and the queue waits for it to close. Each optic gets
            // three glass-on and three glass-off windows, alternating.
            then(1000, () -> perf("glass_on " + optic, 2000));
            then(100, () -> setGlass(false));
            then(1000, () -> perf("glass_off " + optic, 2000));
            }
        }
        then(100, () -> setGlass(true));

        then(100, () -> aim(false));
        // Put the shader setting back as it was found.
        then(1000, () -> setIris(irisWasEnabled));
        then(3000, () -> {
            log("Done");
            Minecraft.m_91087_().m_91395_();
        });
    }

    /**
     * Captures with glass on, then with glass off one step later, and switches glass back on.
     */
    private static void pair(String name) {
        shot(name + "_on");
        setGlass(false);
        steps.addFirst(new Step(1, () -> {
            shot(name + "_off");
            setGlass(true);
        }));
    }

    /**
     * Brings the world and window into a fixed state, so captures are comparable run to run.
     */
    private static void setupWorld() {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.m_232050_().m_231514_(CloudStatus.OFF);
        // IRIS is checked first, so IrisApi is only touched when Oculus is loaded. This is read
        // before any script step calls setIris, so it reflects the state the world came up with.
        irisWasEnabled = IRIS && IrisApi.getInstance().getConfig().areShadersEnabled();
        MinecraftServer server = mc.m_91092_();
        server.execute(() -> {
            // Fixed time, two game rules off and a fixed weather setting.
            server.m_129783_().m_8615_(6000);
            server.m_129900_().m_46170_(GameRules.f_46140_).m_46246_(false, server);
            server.m_129900_().m_46170_(GameRules.f_46150_).m_46246_(false, server);
            server.m_129783_().m_8606_(6000, 0, false, false);
        });
        mc.f_91074_.m_146926_(24f);
        // Home is taken from the client player right away. The server task above may not have run
        // yet.
        homeX = mc.f_91074_.m_20185_();
        homeY = mc.f_91074_.m_20186_();
        homeZ = mc.f_91074_.m_20189_();
        homeYaw = mc.f_91074_.m_146908_();
        resize(1920, 1080);
        log("window " + mc.m_91268_().m_85441_() + "x" + mc.m_91268_().m_85442_());
    }

    /**
     * Puts a fresh gun carrying exactly one scope into the first hotbar slot and selects it. The inventory change
     * runs on the server thread.
     */
    private static void give(String gunAndScope) {
        String gunId = gunAndScope.substring(0, gunAndScope.indexOf('/'));
        String scope = gunAndScope.substring(gunAndScope.indexOf('/') + 1);
        Minecraft mc = Minecraft.m_91087_();
        MinecraftServer server = mc.m_91092_();
        // The stack is built on the client thread and only handed to the server task below.
        ItemStack gun = GunItemBuilder.create()
                .setId(new ResourceLocation("tacz", gunId))
                .putAttachment(AttachmentType.SCOPE, new ResourceLocation("tacz", scope))
                .setAmmoCount(30)
                .setAmmoInBarrel(true)
                .forceBuild();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11314_().get(0);
            player.m_143403_(GameType.CREATIVE);
            player.m_150110_().f_35935_ = true;
            player.m_6885_();
            // Survey and recoil passes put the player back on the home spot, standing still.
            if (SURVEY || KICK) {
                player.m_20334_(0, 0, 0);
                // Pitch 24 matches the value setupWorld sets before recording home, so every give
                // starts from the same view.
                player.f_8906_.m_9774_(homeX, homeY, homeZ, homeYaw, 24f);
            }
            player.m_150109_().f_35977_ = 0;
            player.m_150109_().m_6836_(0, gun);
            // The selected slot is sent explicitly so the client holds the new gun.
            player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(0));
            player.f_36095_.m_38946_();
        });
        // Client mirrors the selection immediately.
        mc.f_91074_.m_150109_().f_35977_ = 0;
        log("give " + scope + ": " + gun + " " + gun.m_41783_() + " mode=" + mc.f_91072_.m_105295_() + " held=" + mc.f_91074_.m_21205_());
    }

    /**
     * Sets the aim key state and tells the local gun operator to aim or stop aiming.
     */
    private static void aim(boolean aim) {
        AimKey.AIM_KEY.m_7249_(aim);
        IClientPlayerGunOperator.fromLocalPlayer(Minecraft.m_91087_().f_91074_).aim(aim);
    }

    private static void setGlass(boolean on) {
        TaczPipConfig.CLIENT.glassEnabled.set(on);
    }

    // ---- config overrides, remembered so they can be restored -------------------------------

    private static <T> void set(ForgeConfigSpec.ConfigValue<T> value, T to) {
        // Only the first original is kept. With a second set() on the same entry before restore(),
        // for example 4.0 after 1.0, the pre-override value still comes back.
        defaults.putIfAbsent(value, value.get());
        value.set(to);
    }

    @SuppressWarnings("unchecked")
    private static void restore() {
        defaults.forEach((value, original) -> ((ForgeConfigSpec.ConfigValue<Object>) value).set(original));
        // Clearing lets the next batch of overrides record fresh originals.
        defaults.clear();
    }

    /**
     * Maxes every paint component so a quiet implementation bug has nowhere to hide.
     */
    private static void setAll(boolean max) {
        var c = TaczPipConfig.CLIENT;
        if (!max) {
            restore();
            return;
        }
        set(c.glassTintStrength, 4.0);
        set(c.glassEdgeDarkening, 4.0);
        set(c.glassReflectionStrength, 4.0);
        set(c.glassDistortionStrength, 4.0);
        set(c.glassChromaticAberration, 4.0);
        set(c.glassImperfectionStrength, 4.0);
        set(c.reticleGhost, 4.0);
        set(c.reticleGlow, 4.0);
        set(c.reticleBlur, 4.0);
        set(c.reticleParallax, 4.0);
        set(c.reticleDistortion, 4.0);
        set(c.reticleChromaticAberration, 4.0);
        set(c.glassScopeShadow, 1.0);
    }

    /**
     * Magenta tint at full strength with every other paint component and the reticle off, so any lens paint
     * stands out.
     */
    private static void magenta(boolean on) {
        var c = TaczPipConfig.CLIENT;
        if (!on) {
            restore();
            return;
        }
        set(c.glassTintColor, "#FF00FF");
        set(c.glassSightTintColor, "#FF00FF");
        set(c.glassTintStrength, 1.0);
        set(c.glassEdgeDarkening, 0.0);
        set(c.glassReflectionStrength, 0.0);
        set(c.glassDistortionStrength, 0.0);
        set(c.glassChromaticAberration, 0.0);
        set(c.glassImperfectionStrength, 0.0);
        set(c.reticleEnabled, false);
        set(c.glassScopeShadow, 0.0);
    }

    /**
     * Whether Oculus is loaded; the Iris API is only used when it is.
     */
    private static final boolean IRIS = ModList.get().isLoaded("oculus");

    private static void setIris(boolean enabled) {
        if (!IRIS) return;
        IrisApi.getInstance().getConfig().setShadersEnabledAndApply(enabled);
    }

    /**
     * Arms a flick burst lasting {@code frames} frames rotating {@code degreesPerFrame} each.
     */
    private static void flick(float degreesPerFrame, int frames) {
        yawPerFrame = degreesPerFrame;
        flickFrames = frames;
    }

    private static void resize(int width, int height) {
        GLFW.glfwSetWindowSize(Minecraft.m_91087_().m_91268_().m_85439_(), width, height);
    }

    /**
     * Captures the framebuffer, as the in-game screenshot would, and logs next to it so the image isn't reviewed without caption.
     */
    private static void shot(String name) {
        Minecraft mc = Minecraft.m_91087_();
        File dir = new File(mc.f_91069_, "screenshots/glass2");
        // The result of mkdirs is not checked. A write failure is caught below instead.
        dir.mkdirs();
        String file = TAG + "_" + name + ".png";
        // The image is closed in finally, so it is released even when writing it fails. The
        // caption line is logged either way.
        NativeImage image = Screenshot.m_92279_(mc.m_91385_());
        try {
            image.m_85056_(new File(dir, file));
        } catch (Exception e) {
            // Never let one bad capture take the step batch with it.
            LOGGER.error("[glass autotest] screenshot failed", e);
        } finally {
            image.close();
        }
        log(file + " zoom=" + PipScopeRenderer.getCurrentZoom() + " glass=" + TaczPipConfig.CLIENT.glassEnabled.get());
    }

    /**
     * Opens a window of {@code frames} frame times measured now.
     */
    private static void perf(String name, int frames) {
        perfName = name;
        perfTarget = frames;
        perfLast = 0;
        perfSamples.clear();
    }

    private static void finishPerf() {
        long total = 0;
        for (long s : perfSamples) total += s;
        List<Long> sorted = new ArrayList<>(perfSamples);
        sorted.sort(null);
        // Nanoseconds to milliseconds, then averaged. The list is never empty here, because
        // finishPerf only runs once size >= perfTarget > 0. For example, 2000 samples summing to
        // 16.6e9 ns give an average of 8.3 ms, about 120.5 fps.
        double avg = total / 1e6 / perfSamples.size();
        // Index floor(n * 0.99) stays below n for any n >= 1. With 2000 samples it reads sorted
        // position 1980.
        double p99 = sorted.get((int) (sorted.size() * 0.99)) / 1e6;
        log(String.format("perf %s: %d frames, avg %.3f ms (%.1f fps), p99 %.3f ms",
                perfName, perfSamples.size(), avg, 1000.0 / avg, p99));
        perfTarget = 0;
        Step next = steps.peek();
        // Same scheduling as at the end of a step, so the step after the perf call waits its own
        // delay from now.
        readyAt = System.currentTimeMillis() + (next == null ? 0 : next.waitMillis);
    }

    private static void log(String message) {
        LOGGER.info("[glass autotest] {}", message);
    }
}
