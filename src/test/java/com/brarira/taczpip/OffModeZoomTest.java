package com.brarira.taczpip;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** J3: with mode OFF, aiming the 4x scope zooms the whole screen four times, as stock TaCZ does. */
public class OffModeZoomTest {
    @Test
    public void aimingMagnifiesWholeScreenFourTimes() throws Exception {
        Path dir = ClientRun.fresh("off-zoom");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/taczpip-client.toml"), "[pip]\nmode = \"OFF\"\n");
        // Ticks follow wall-clock time (at most 10 per frame) and aiming eases in over 5 ticks: 20 frames cover it
        // unless the client runs far above 60 fps.
        BufferedImage hip = ClientRun.run(dir, 180, "--quickPlaySingleplayer", "New World", "--frames", "20",
                "--screenshot", "hip.png").ok().screenshot;
        BufferedImage aim = ClientRun.run(dir, 180, "--quickPlaySingleplayer", "New World", "--aim", "--frames", "20",
                "--screenshot", "aim.png").ok().screenshot;
        // A row above the gun and the box: at the hip the whole 64-block wall is in view, aimed its red stripes (2 blocks apart).
        int row = hip.getHeight() / 8;
        double hipBlock = Wall.width(hip, row) / 64.0;
        double aimBlock = Wall.stripePeriod(aim, row, 0, aim.getWidth()) / 2;
        assertEquals("pixels per block aimed / at the hip (" + aimBlock + " / " + hipBlock + ")", 4, aimBlock / hipBlock, 0.15);
    }
}
