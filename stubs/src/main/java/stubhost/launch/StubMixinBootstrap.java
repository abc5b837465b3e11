// Stand-in for the host's Mixin service bootstrap (host, not part of the mod).
package stubhost.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class StubMixinBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "StubHost"; }
    @Override public String getServiceClassName() { return StubMixinService.class.getName(); }
    @Override public void bootstrap() { }
}
