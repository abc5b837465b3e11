/*
 * Runs the client to check the mod's TOML config. A fresh game directory must come out with client
 * and server files holding every option the TaczPipConfig source declares, and bad values must be
 * logged and reset while valid ones stay. The option list is not hard-coded: checkAgainstSpec
 * scans the config source with SPEC and compares each builder call with the parsed file.
 */
package com.brarira.taczpip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import org.junit.Test;

/** J1: the mod loads, its client and server config files are written with every option, and bad values are corrected. */
public class ConfigFilesTest {
    // builder.comment("...", ...).push|define|defineEnum|defineInRange("key", default[, min, max]) or builder.pop()
    private static final Pattern SPEC = Pattern.compile(
            "\\.comment\\(((?:\\s*\"(?:[^\"\\\\]|\\\\.)*\",?)+)\\)\\s*\\.(\\w+)\\(\"(\\w+)\"([^;]*)\\);|\\.pop\\(\\)");
    /**
     * Pulls each quoted literal, with its escapes as written, out of a comment(...) argument list.
     */
    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    @Test
    public void freshGameDirGetsFullConfigFiles() throws Exception {
        Path dir = ClientRun.fresh("config-fresh");
        // Quick play into "New World" is what writes the per-world server config under saves/.
        String log = ClientRun.run(dir, 180, "--quickPlaySingleplayer", "New World", "--frames", "2").ok().log;
        assertTrue(log, log.contains("Constructed mod taczpip"));
        String source = Files.readString(ClientRun.ROOT.resolve("src/main/java/com/brarira/taczpip/config/TaczPipConfig.java"));
        // Text from "class Client" on is the client spec and everything before it the server spec,
        // so the client section must follow the server one in the source.
        int client = source.indexOf("class Client");
        checkAgainstSpec(dir.resolve("config/taczpip-client.toml"), source.substring(client));
        checkAgainstSpec(dir.resolve("saves/New World/serverconfig/taczpip-server.toml"), source.substring(0, client));
    }

    @Test
    public void badValuesAreCorrected() throws Exception {
        Path dir = ClientRun.fresh("config-bad");
        Path file = Files.createDirectories(dir.resolve("config")).resolve("taczpip-client.toml");
        // realResolutionScale 9.0 and tintColor "#FFF" are bad while worldBlur 0.5 is valid, so
        // only the first two should be rewritten.
        Files.writeString(file, "[pip]\nrealResolutionScale = 9.0\nworldBlur = 0.5\n[glass]\ntintColor = \"#FFF\"\n");
        String log = ClientRun.run(dir, 180, "--frames", "1").ok().log;
        // The log line must name the key, then the bad value, then the default it was replaced
        // with.
        assertTrue(log, Pattern.compile("pip\\.realResolutionScale\\b.* 9\\.0\\b.* 1\\.0\\b").matcher(log).find());
        assertTrue(log, Pattern.compile("glass\\.tintColor\\b.*#FFF\\b.*#D6EDE4").matcher(log).find());
        CommentedConfig config = read(file);
        assertEquals(1.0, config.<Number>get("pip.realResolutionScale").doubleValue(), 0);
        assertEquals("#D6EDE4", config.get("glass.tintColor"));
        assertEquals("valid values are kept", 0.5, config.<Number>get("pip.worldBlur").doubleValue(), 0);
    }

    /** Every section and option the spec source defines is in the file with its comment lines, range and default value. */
    private static void checkAgainstSpec(Path file, String spec) throws Exception {
        CommentedConfig config = read(file);
        List<String> path = new ArrayList<>();
        int options = 0;
        // Matches come in source order, so push and pop rebuild the section path as the spec
        // nests.
        for (Matcher m = SPEC.matcher(spec); m.find(); ) {
            // Group 2 is null only for the .pop() alternative, which closes the innermost section.
            if (m.group(2) == null) {
                path.remove(path.size() - 1);
                continue;
            }
            List<String> key = new ArrayList<>(path);
            key.add(m.group(3));
            // Sections as well as options must carry a comment holding every string of their
            // comment(...) call.
            String comment = config.getComment(key);
            assertNotNull(key + " has a comment in " + file, comment);
            for (Matcher line = STRING.matcher(m.group(1)); line.find(); ) {
                assertTrue(key + " comment lacks: " + line.group(1), comment.contains(line.group(1)));
            }
            if (m.group(2).equals("push")) {
                path.add(m.group(3));
                continue;
            }
            options++;
            // Group 4 is the text after the key: ", 1.0, 0.1, 2.0" splits into "", " 1.0", " 0.1",
            // " 2.0", so args[1] is the default and args[2] and args[3] the range.
            String[] args = m.group(4).split(",");
            // Quotes and a PipScopeMode. prefix are stripped, so an enum default compares with the
            // bare name the TOML holds.
            assertEquals(key + " default", args[1].trim().replaceAll("\"|PipScopeMode\\.", ""), String.valueOf(config.<Object>get(key)));
            if (m.group(2).equals("defineInRange")) {
                // parseDouble turns "2" into 2.0, matching the decimal form the range comment is
                // written in.
                String range = "Range: " + Double.parseDouble(args[2]) + " ~ " + Double.parseDouble(args[3]);
                assertTrue(key + " comment lacks " + range, comment.contains(range));
            }
        }
        // Each option is assigned from "= builder", so counting those splits catches any define
        // call the regex failed to match.
        assertEquals("options found in the spec source", spec.split("= builder").length - 1, options);
        // Every push must have been closed by a pop.
        assertTrue(path.isEmpty());
    }

    private static CommentedConfig read(Path file) throws Exception {
        try (Reader reader = Files.newBufferedReader(file)) {
            return TomlFormat.instance().createParser().parse(reader);
        }
    }
}
