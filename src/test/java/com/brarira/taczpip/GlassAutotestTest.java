package com.brarira.taczpip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

/** J13: the glass autotest opens the world from the title screen and runs its script to the end. */
public class GlassAutotestTest {
    @Test
    public void sideScriptWritesItsCapturesAndStops() throws Exception {
        Path dir = ClientRun.fresh("glass-autotest");
        // No quick play: the autotest opens "New World" itself when the title screen comes up.
        String log = ClientRun.run(dir, 600, "-Dtaczpip.glassAutotest=true", "-Dtaczpip.glassAutotestSide=true",
                "-Dtaczpip.glassAutotestTag=t").ok().log;
        assertTrue("Done line, log ends:\n" + log.substring(Math.max(0, log.length() - 3000)),
                log.contains("[glass autotest] Done"));
        Path shots = dir.resolve("screenshots/glass2");
        List<String> names = List.of("t_side_z0", "t_side_z0_noglass", "t_side_z1", "t_side_z1_noglass");
        assertEquals(names.size(), shots.toFile().list().length);
        List<int[]> pixels = new ArrayList<>();
        for (String name : names) {
            boolean glass = !name.endsWith("noglass");
            assertTrue("caption of " + name, Pattern.compile("\\[glass autotest] " + name + "\\.png zoom=[0-9.]+ glass=" + glass + "\n")
                    .matcher(log).find());
            BufferedImage image = ImageIO.read(shots.resolve(name + ".png").toFile());
            // The script resizes the window to 1920x1080; the captures follow the main target.
            assertEquals(name + " width", 1920, image.getWidth());
            assertEquals(name + " height", 1080, image.getHeight());
            pixels.add(image.getRGB(0, 0, 1920, 1080, null, 0, 1920));
        }
        // Real frames: the glass switched off between a pair of captures shows.
        assertFalse("t_side_z0 equals its _noglass capture", Arrays.equals(pixels.get(0), pixels.get(1)));
    }

    /** The Shoot script's reticle captures: _z1 with the gun pulled back, _z2 with the world blurred too; then the user's values again. */
    @Test
    public void shootScriptCapturesPullbackThenBlurAndPutsBothBack() throws Exception {
        Path dir = ClientRun.fresh("glass-autotest-shoot");
        Path config = Files.createDirectories(dir.resolve("config")).resolve("taczpip-client.toml");
        Files.writeString(config, "[pip]\ngunPullback = 0.2\nworldBlur = 0.5\n");
        String log = ClientRun.run(dir, 900, "-Dtaczpip.glassAutotest=true", "-Dtaczpip.glassAutotestShoot=true",
                "-Dtaczpip.glassAutotestTag=t").ok().log;
        assertTrue("Done line", log.contains("[glass autotest] Done"));
        Path shots = dir.resolve("screenshots/glass2");
        BufferedImage z1 = ImageIO.read(shots.resolve("t_rest_scope_acog_ta31_z1.png").toFile());
        BufferedImage z2 = ImageIO.read(shots.resolve("t_rest_scope_acog_ta31_z2.png").toFile());
        assertEquals("scope width at _z1 and _z2 (both pulled back to 0.35)", scopeWidth(z2), scopeWidth(z1), 10);
        // The wall at the top of the 1920x1080 captures.
        assertTrue("_z2 blurs the wall", Wall.edges(z2, 5, 60, 200, 1700) < 0.8 * Wall.edges(z1, 5, 60, 200, 1700));
        String toml = Files.readString(config);
        assertTrue(toml, toml.contains("gunPullback = 0.2\n") && toml.contains("worldBlur = 0.5\n"));
    }

    /** From the first to the last near-black pixel (the scope body) along the middle row. */
    private static int scopeWidth(BufferedImage s) {
        int first = -1, last = -1;
        for (int x = 0; x < s.getWidth(); x++) {
            int p = s.getRGB(x, s.getHeight() / 2);
            if ((p >> 16 & 255) < 40 && (p >> 8 & 255) < 40 && (p & 255) < 40) {
                first = first < 0 ? x : first;
                last = x;
            }
        }
        return last - first;
    }
}
