// Stand-in for Minecraft (host, not part of the mod): the client options the mod reads (clouds, fov).
package net.minecraft.client;

public class Options {
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<CloudStatus> m_232050_() {
        return cloudStatus;
    }

    public OptionInstance<Integer> m_231837_() {
        return fov;
    }
}
