/*
 * Aims a 4x scope at the striped wall in FAKE and REAL lens modes and measures the screenshots.
 * FAKE must equal the unaimed frame's centre enlarged four times. REAL must be a second world
 * render at four times the pixels per block, redone as the refresh and minimum-magnification
 * options decide. The unaimed hip frame is taken once and is the reference for both the crop match
 * and the normal field of view. pipRenders reads extra renders from the frame counts in the log.
 */
package com.brarira.taczpip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** J4 (FAKE) and J5 (REAL): the 4x scope aimed at the wall, and the REAL rules they rest on. */
public class ScopeLensTest {
    /**
     * Frames per aimed run; tests allow up to five of them without a second render while aiming
     * settles.
     */
    private static final int FRAMES = 30;
    /**
     * Static, so one unaimed run serves every test in the class through hip().
     */
    private static BufferedImage hip;

    @Test
    public void fakeLensIsTheCentreMagnifiedFourTimes() throws Exception {
        // Smooth sampling is off, so each lens texel is a flat copy: a crop match near 1 with
        // almost no grey blends.
        BufferedImage square = aim("fake-square", "mode = \"FAKE\"\nfakeSmoothSampling = false").screenshot;
        assertTrue("lens = centre of the frame x4, square texels", crop(square) > 0.85 && soft(square) < 0.02);
        int row = hip().getHeight() / 8;
        // Within 2 px, since a changed wall width would mean the whole screen was zoomed, not only
        // the lens.
        assertEquals("the wall above the scope keeps the normal FOV", Wall.width(hip(), row), Wall.width(square, row), 2);
        assertTrue("fakeSmoothSampling blends texels", soft(aim("fake-smooth", "mode = \"FAKE\"").screenshot) > 0.1);
    }

    @Test
    public void realLensIsASecondRenderAtFourTimes() throws Exception {
        ClientRun real = aim("real", "mode = \"REAL\"");
        BufferedImage lens = real.screenshot;
        int w = lens.getWidth();
        // A 110 px span 20 px above the centre; stripes repeat every two blocks, so half the
        // period is pixels per block.
        double block = Wall.stripePeriod(lens, lens.getHeight() / 2 - 20, w / 2 - 55, w / 2 + 55) / 2;
        assertEquals("lens pixels per block / normal", 4, block / (Wall.width(hip(), hip().getHeight() / 8) / 64.0), 0.15);
        // About one world render beyond the normal one for each aimed frame.
        assertTrue("a second render each aimed frame", pipRenders(real) >= FRAMES - 5);
        // A real render resolves detail the 4x crop cannot, so it matches the crop on under 80% of
        // the lens and shows no blends.
        assertTrue("sharp detail, not the crop", crop(lens) < 0.8 && soft(lens) < 0.02);
        // At half resolution the upscaled lens blends black and white into greys.
        assertTrue("realResolutionScale 0.5 is softer", soft(aim("real-half", "mode = \"REAL\"\nrealResolutionScale = 0.5").screenshot) > 0.1);
    }

    /** realRefreshEveryFrame = false: one render while the camera is still, a new one each frame while it turns. */
    @Test
    public void scopeViewIsRenderedAgainOnlyWhenTheCameraMoves() throws Exception {
        String pip = "mode = \"REAL\"\nrealRefreshEveryFrame = false";
        // Exactly one extra render: the view is drawn once and then reused while the camera is
        // still.
        assertEquals("still camera", 1, pipRenders(aim("real-still", pip)));
        int turning = pipRenders(aim("real-turn", pip, "--turn", "1"));
        assertTrue("turning camera: " + turning + " renders", turning >= FRAMES - 5);
    }

    /** Below realMinMagnification REAL shows the FAKE crop; at it, the second render. */
    @Test
    public void belowMinimumMagnificationTheLensIsTheCrop() throws Exception {
        // The 4x scope is below a 5x minimum, so REAL falls back to the crop and adds no renders.
        ClientRun below = aim("real-min5", "mode = \"REAL\"\nfakeSmoothSampling = false\nrealMinMagnification = 5.0");
        assertTrue("no second render, the crop", pipRenders(below) == 0 && crop(below.screenshot) > 0.85);
        // At a 4x minimum the 4x scope qualifies, so the comparison is inclusive.
        assertTrue("4x at minimum 4 renders twice", pipRenders(aim("real-min4", "mode = \"REAL\"\nrealMinMagnification = 4.0")) > 0);
    }

    static ClientRun aim(String name, String pip, String... extra) throws Exception {
        return aim(dir(name, pip), extra);
    }

    /** A fresh game directory whose client config has these [pip] lines. */
    static Path dir(String name, String pip) throws Exception {
        Path dir = ClientRun.fresh(name);
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/taczpip-client.toml"), "[pip]\n" + pip + "\n");
        return dir;
    }

    static ClientRun aim(Path dir, String... extra) throws Exception {
        // The caller's flags come after these defaults, such as --turn 1.
        List<String> args = new ArrayList<>(List.of("--quickPlaySingleplayer", "New World", "--aim", "--frames", "" + FRAMES,
                "--screenshot", "aim.png"));
        args.addAll(List.of(extra));
        return ClientRun.run(dir, 180, args.toArray(new String[0])).ok();
    }

    /** World renders beyond one per frame (the host logs both counts at exit). */
    static int pipRenders(ClientRun run) {
        // For example, "30 frames, 60 world renders" gives 30 extra renders.
        Matcher m = Pattern.compile("(\\d+) frames, (\\d+) world renders").matcher(run.log);
        assertTrue("frame counts logged", m.find());
        return Integer.parseInt(m.group(2)) - Integer.parseInt(m.group(1));
    }

    private static BufferedImage hip() throws Exception {
        if (hip == null) {
            hip = ClientRun.run(ClientRun.fresh("hip"), 180, "--quickPlaySingleplayer", "New World", "--frames", "5",
                    "--screenshot", "hip.png").ok().screenshot;
        }
        return hip;
    }

    /** Share of the lens (80 px square at the centre) equal to the unaimed frame's centre magnified 4x, nearest texel. */
    private static double crop(BufferedImage lens) throws Exception {
        int w = lens.getWidth(), h = lens.getHeight();
        double best = 0;
        // Tries nine one-pixel offsets of the hip frame and keeps the best share, so a whole-pixel
        // shift between runs still matches.
        for (int o = 0; o < 9; o++) {
            int same = 0;
            for (int y = h / 2 - 40; y < h / 2 + 40; y++) {
                for (int x = w / 2 - 40; x < w / 2 + 40; x++) {
                    int a = lens.getRGB(x, y);
                    // Pulls the lens pixel's centre a quarter of the way from the screen centre:
                    // on an 854-wide frame x = 467 maps to floor(427 + 40.5 / 4) = 437.
                    int b = hip().getRGB((int) Math.floor(w / 2 + (x + 0.5 - w / 2) / 4) + o % 3 - 1,
                            (int) Math.floor(h / 2 + (y + 0.5 - h / 2) / 4) + o / 3 - 1);
                    boolean close = true;
                    for (int s = 0; s < 24; s += 8) {
                        // A pixel counts as the same when each of its three channels is within 24.
                        close &= Math.abs((a >> s & 255) - (b >> s & 255)) <= 24;
                    }
                    same += close ? 1 : 0;
                }
            }
            // 6400 is the 80x80 pixels of the sampled square.
            best = Math.max(best, same / 6400.0);
        }
        return best;
    }

    /** Share of mid-grey pixels in the lens: blends of the wall's black and white. */
    private static double soft(BufferedImage lens) {
        int w = lens.getWidth(), h = lens.getHeight(), grey = 0;
        for (int y = h / 2 - 40; y < h / 2 + 40; y++) {
            for (int x = w / 2 - 40; x < w / 2 + 40; x++) {
                int p = lens.getRGB(x, y), r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                // Channels within 20 of each other with green between 60 and 190: grey, neither
                // the wall's black nor its white nor a strong colour.
                grey += Math.abs(r - g) < 20 && Math.abs(g - b) < 20 && g > 60 && g < 190 ? 1 : 0;
            }
        }
        return grey / 6400.0;
    }
}
