package com.brarira.taczpip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J6-J9 with the 4x scope (or the sight) aimed at the wall in INLINE mode, 854x480 unless said. */
public class InlineOpticsTest {
    /** No glass and no blur, so the reticle stays pure black and the wall's stripes pure red. */
    private static final String PLAIN = "\nworldBlurEnabled = false\n[glass]\nenabled = false\n";
    private static final String SIGHT = "tacz:m4a1+tacz:sight_exp3";
    private static ClientRun inline;

    @Test
    public void lensMagnifiesFourTimesAndSurvivesAReload() throws Exception {
        ClientRun run = inline();
        assertTrue("resources reloaded mid-run", run.log.contains("Reloading resources"));
        assertFalse(run.log.contains("inline scope failed") || run.log.contains("octagonal"));
        BufferedImage s = run.screenshot;
        int w = s.getWidth(), h = s.getHeight();
        double outside = Wall.width(s, h / 8) / 64.0;
        double inside = Wall.stripePeriod(s, h / 2 - h / 12, w / 2 - h * 16 / 100, w / 2 + h * 16 / 100) / 2;
        assertEquals("lens / rest pixels per block (" + inside + " / " + outside + ")", 4, inside / outside, 0.2);
    }

    /** The reticle spans the eyepiece: 0.35 fills 35% of the height (from the probed opening, the mesh would give 47%). */
    @Test
    public void gunPullbackSetsTheEyepieceSize() throws Exception {
        double off = eyepiece(aim("pull-off", "[pip]\nmode = \"OFF\"" + PLAIN));
        assertEquals("0 keeps TaCZ's pose", off, eyepiece(aim("pull-0", "[pip]\ngunPullback = 0.0" + PLAIN)), 2);
        assertEquals("0.35", 0.35, eyepiece(inline()) / 480.0, 0.02);
        // The 0.86/16-block eyepiece at 0.12 blocks: 2 * 0.0538 / 0.12 * 240 / tan(35 deg) = 307 px, not 0.9 * 480.
        assertEquals("0.9", 0.65, eyepiece(aim("pull-0.9", "[pip]\ngunPullback = 0.9" + PLAIN)) / 480.0, 0.04);
    }

    @Test
    public void worldBlursAroundTheOpticButNotTheGunOrTheLens() throws Exception {
        // Glass off: its reflections sample the world around the lens, blurred or not.
        String glassOff = "[glass]\nenabled = false\n";
        BufferedImage scope = aim("blur", "[pip]\nworldBlurSights = 0.0\n" + glassOff).screenshot;
        BufferedImage sharp = aim("blur-off", "[pip]\nworldBlurEnabled = false\n" + glassOff).screenshot;
        BufferedImage sight = aim("blur-sight", "[pip]\nworldBlur = 0.0\n" + glassOff, "--hold", SIGHT).screenshot;
        BufferedImage sightSharp = aim("blur-sight-off", "[pip]\nworldBlurEnabled = false\n" + glassOff, "--hold", SIGHT).screenshot;
        assertTrue("worldBlur blurs the wall", edges(scope) < 0.8 * edges(sharp));
        assertTrue("worldBlurSights blurs the wall", edges(sight) < 0.8 * edges(sightSharp));
        assertTrue("lens and gun sharp", diff(scope, sharp, 57) <= 3 && diff(sight, sightSharp, 34) <= 3);
    }

    /** Glass on/off and the tint; the other options are checked by eye. Small window: the timing line needs 600 optics. */
    @Test
    public void glassChangesTheLens() throws Exception {
        ClientRun glass = aim("glass", "", "-Dtaczpip.glassProfile=true", "--width", "160", "--height", "90", "--frames", "620");
        assertTrue("timing line", glass.log.contains("[TaCZ-PiP] Scope glass over 600 optics: GPU"));
        BufferedImage off = aim("glass-off", "[glass]\nenabled = false\n", "--width", "160", "--height", "90").screenshot;
        BufferedImage red = aim("glass-red", "[glass]\ntintColor = \"#FF4040\"\n", "--width", "160", "--height", "90").screenshot;
        assertTrue("glass off", diff(glass.screenshot, off, 9) > 20);
        double[] base = mean(glass.screenshot), tinted = mean(red);
        assertTrue("red tint", tinted[0] > base[0] - 2 && tinted[1] < base[1] * 0.7);
    }

    private static ClientRun inline() throws Exception {
        if (inline == null) {
            inline = aim("inline", "[pip]\ngunPullback = 0.35" + PLAIN, "--reloadAt", "10");
        }
        return inline;
    }

    private static ClientRun aim(String name, String toml, String... args) throws Exception {
        Path dir = ClientRun.fresh(name);
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/taczpip-client.toml"), toml);
        List<String> all = new ArrayList<>(List.of("--quickPlaySingleplayer", "New World", "--aim", "--frames", "30",
                "--screenshot", "s.png"));
        all.addAll(List.of(args));
        return ClientRun.run(dir, 600, all.toArray(new String[0])).ok();
    }

    /** Pure black pixels (the reticle's upright) in the columns through the screen centre. */
    private static int eyepiece(ClientRun run) {
        BufferedImage s = run.screenshot;
        int most = 0;
        for (int x = s.getWidth() / 2 - 2; x <= s.getWidth() / 2 + 2; x++) {
            int n = 0;
            for (int y = 0; y < s.getHeight(); y++) {
                n += (s.getRGB(x, y) & 0xFFFFFF) == 0 ? 1 : 0;
            }
            most = Math.max(most, n);
        }
        return most;
    }

    /** Summed green steps along the rows of the wall above the optic. */
    private static long edges(BufferedImage s) {
        return Wall.edges(s, 30, 80, 267, 587);
    }

    /**
     * Largest channel difference within r of the screen centre and over the gun's stock at the bottom. Each pixel is
     * matched to the nearest of b's 3x3 neighbours: the aperture probe's estimate settles at the pace of its fenced
     * reads, so between runs the gun may sit a pixel apart.
     */
    private static int diff(BufferedImage a, BufferedImage b, int r) {
        int w = a.getWidth(), h = a.getHeight(), most = 0;
        for (int y = 0; y < h; y++) {
            for (int x = w / 2 - r; x <= w / 2 + r; x++) {
                if (Math.abs(y - h / 2) <= r || (y >= h - 30 && Math.abs(x - w / 2) < 40)) {
                    int pixel = a.getRGB(x, y), nearest = 255;
                    for (int n = 0; n < 9; n++) {
                        int other = b.getRGB(x + n % 3 - 1, Math.min(h - 1, y + n / 3 - 1)), d = 0;
                        for (int c = 0; c < 24; c += 8) {
                            d = Math.max(d, Math.abs((pixel >> c & 255) - (other >> c & 255)));
                        }
                        nearest = Math.min(nearest, d);
                    }
                    most = Math.max(most, nearest);
                }
            }
        }
        return most;
    }

    /** Mean red and green within 9 pixels of the centre of a small window's lens. */
    private static double[] mean(BufferedImage s) {
        double[] rg = new double[2];
        for (int y = 36; y < 54; y++) {
            for (int x = 71; x < 89; x++) {
                rg[0] += (s.getRGB(x, y) >> 16 & 255) / 324.0;
                rg[1] += (s.getRGB(x, y) >> 8 & 255) / 324.0;
            }
        }
        return rg;
    }
}
