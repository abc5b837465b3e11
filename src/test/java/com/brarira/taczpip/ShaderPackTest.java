package com.brarira.taczpip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** J10-J12: the three lens modes under the stand-in shader pack, aiming the 4x scope (J11 a 1x scope). */
public class ShaderPackTest {
    private static ClientRun aim(String name, String config, String oculus, String... more) throws Exception {
        Path dir = ClientRun.fresh(name);
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/taczpip-client.toml"), "[pip]\n" + config);
        List<String> args = new ArrayList<>(List.of("--quickPlaySingleplayer", "New World", "--aim", "--shaderpack",
                "--oculus", oculus, "--frames", "20", "--screenshot", "shot.png"));
        args.addAll(List.of(more));
        return ClientRun.run(dir, 180, args.toArray(new String[0])).ok();
    }

    private static Matcher find(String regex, String log) {
        Matcher m = Pattern.compile(regex).matcher(log);
        assertTrue("log line " + regex, m.find());
        return m;
    }

    /** The 4x lens, centred on the screen: red stripe period inside it over the hip scale of the wall above the gun. */
    private static double lensMagnification(BufferedImage shot) {
        double hipBlock = Wall.width(shot, shot.getHeight() / 8) / 64.0;
        int x = shot.getWidth() / 2;
        return Wall.stripePeriod(shot, shot.getHeight() / 2 - 15, x - 55, x + 55) / 2 / hipBlock;
    }

    @Test
    public void realRendersTheScopeWithThePackIsolated() throws Exception {
        for (String oculus : new String[]{"newly", "legacy"}) {
            ClientRun run = aim("pack-real-" + oculus, "mode = \"REAL\"\n", oculus);
            Matcher frames = find("(\\d+) frames, (\\d+) world renders", run.log);
            int normal = Integer.parseInt(frames.group(1));
            int all = Integer.parseInt(frames.group(2));
            Map<String, Integer> passes = new HashMap<>();
            Matcher m = Pattern.compile("(\\w[\\w ]*)=(\\d+)").matcher(find("Shader pack passes run: \\{(.*)}", run.log).group(1));
            while (m.find()) {
                passes.put(m.group(1), Integer.parseInt(m.group(2)));
            }
            assertTrue(oculus + ": scope renders " + (all - normal), all - normal >= 10);
            // The scope renders run no shadow work and no hand setup; every render is composited.
            for (String pass : new String[]{"shadow pass", "shadow clear", "shadow compute", "hand"}) {
                assertEquals(oculus + " " + pass + " " + passes, normal, (int) passes.get(pass));
            }
            assertEquals(oculus + " composites", all, (int) passes.get("composite"));
            // The pack blends each frame with its last one: a history shared between the two renders would ghost
            // the magnified view over the wall (and the normal one into the lens), spoiling both measures.
            assertEquals(oculus + ": lens magnification", 4, lensMagnification(run.screenshot), 0.15);
        }
    }

    @Test
    public void fakeCropRisesOutOfTheScopeTube() throws Exception {
        String config = "mode = \"FAKE\"\nfakeSmoothSampling = false\nfakeHideScopeInterior = ";
        String scope = "tacz:m4a1+tacz:scope_lpvo_1_6";
        ClientRun hide = aim("pack-fake-hide", config + "true\n", "newly", "--hold", scope);
        ClientRun keep = aim("pack-fake-keep", config + "false\n", "newly", "--hold", scope);
        Matcher lens = find("probe issued: centre=\\((\\d+), (\\d+)\\) radius=(\\d+)", hide.log);
        int cx = Integer.parseInt(lens.group(1));
        int cy = hide.screenshot.getHeight() - 1 - Integer.parseInt(lens.group(2));
        int r = Integer.parseInt(lens.group(3)) * 4 / 5;
        Matcher reading = find("usable=true clearance=([\\d.]+)", hide.log);
        String last = reading.group(1);
        while (reading.find()) {
            last = reading.group(1);
        }
        float clear = Float.parseFloat(last);
        // At 1x the hidden-interior lens is the kept one magnified by 1 / clear: find the scale that maps one onto the other.
        double best = 0;
        double bestError = Double.MAX_VALUE;
        for (double s = 1.0; s <= 1.3; s += 0.005) {
            double error = 0;
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    if (dx * dx + dy * dy <= r * r) {
                        int a = hide.screenshot.getRGB(cx + dx, cy + dy);
                        int b = keep.screenshot.getRGB(cx + (int) Math.round(dx / s), cy + (int) Math.round(dy / s));
                        for (int shift = 0; shift < 24; shift += 8) {
                            error += Math.abs((a >> shift & 255) - (b >> shift & 255));
                        }
                    }
                }
            }
            if (error < bestError) {
                bestError = error;
                best = s;
            }
        }
        assertTrue("clear share of the lens " + clear, clear > 0.5 && clear < 1);
        assertEquals("crop of the hidden-interior lens over the kept one", 1 / clear, best, 0.02);
    }

    @Test
    public void inlinePatchesThePackAndBlursWithItsDepth() throws Exception {
        ClientRun run = aim("pack-inline", "mode = \"INLINE\"\n", "legacy");
        Matcher blocks = find("uniform blocks: terrain (\\d+), shadow \\d+, entities \\d+, composite (\\d+)", run.log);
        assertEquals("terrain program patched", "1", blocks.group(1));
        assertEquals("composite patched", "1", blocks.group(2));
        BufferedImage shot = run.screenshot;
        assertEquals("lens magnification", 4, lensMagnification(shot), 0.15);
        // The world blur finds the gun in the pack's depth; without it the fine wall checker stays sharp.
        int y = shot.getHeight() / 8;
        double contrast = 0;
        for (int x = 240; x < 620; x++) {
            contrast += Math.abs((shot.getRGB(x, y) >> 8 & 255) - (shot.getRGB(x + 1, y) >> 8 & 255)) / 380.0;
        }
        assertTrue("wall contrast next to pixel " + contrast, contrast < 50);
    }
}
