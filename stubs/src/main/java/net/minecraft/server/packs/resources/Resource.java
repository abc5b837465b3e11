// Stand-in for Minecraft (host, not part of the mod): one resource file and where it came from.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
    @FunctionalInterface
    public interface Opener {
        InputStream open() throws IOException;
    }

    private final String source;
    private final Opener opener;

    public Resource(String source, Opener opener) {
        this.source = source;
        this.opener = opener;
    }

    public String m_215506_() {
        return source;
    }

    public InputStream m_215507_() throws IOException {
        return opener.open();
    }

    public BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
    }
}
