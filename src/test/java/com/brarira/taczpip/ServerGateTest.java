/*
 * Aims the scope in two client runs, both in client mode REAL, whose worlds differ only in the
 * server config's enabled flag. With the flag off the whole screen must be magnified four times
 * and no scope render may run; with it on the scope view must be rendered.
 */
package com.brarira.taczpip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** J2: the world's taczpip-server.toml enabled = false gives stock whole-screen zoom whatever the client mode. */
public class ServerGateTest {
    @Test
    public void serverSwitchForcesStockZoom() throws Exception {
        ClientRun off = ScopeLensTest.aim(world("gate-off", false));
        ClientRun on = ScopeLensTest.aim(world("gate-on", true));
        BufferedImage zoomed = off.screenshot;
        int row = zoomed.getHeight() / 8;
        // Pixels per block: the off run's red stripes, two blocks apart, give their spacing
        // halved; the on run's 64-block wall gives its width over 64. Example: a 640 px wall gives
        // 10 px a block, and stripes 80 px apart give 40, so the ratio is 4.
        double ratio = Wall.stripePeriod(zoomed, row, 0, zoomed.getWidth()) / 2 / (Wall.width(on.screenshot, row) / 64.0);
        assertEquals("enabled = false: whole screen x4 (vs the world around the lens with enabled = true)", 4, ratio, 0.15);
        assertEquals("enabled = false: no scope render", 0, ScopeLensTest.pipRenders(off));
        assertTrue("enabled = true: the client's REAL renders the scope view", ScopeLensTest.pipRenders(on) > 0);
    }

    private static Path world(String name, boolean enabled) throws Exception {
        Path dir = ScopeLensTest.dir(name, "mode = \"REAL\"");
        Path server = Files.createDirectories(dir.resolve("saves/New World/serverconfig"));
        Files.writeString(server.resolve("taczpip-server.toml"), "enabled = " + enabled + "\n");
        return dir;
    }
}
