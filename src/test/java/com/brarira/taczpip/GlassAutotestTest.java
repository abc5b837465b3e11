package com.brarira.taczpip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

/** J13: the glass autotest (its shortest script, Side) opens the world from the title screen and runs to its end. */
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
}
