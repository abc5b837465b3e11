// Stand-in for Oculus (host, not part of the mod): the Iris API's shader toggle.
package net.irisshaders.iris.api.v0;

public interface IrisApiConfig {
    boolean areShadersEnabled();

    void setShadersEnabledAndApply(boolean enabled);
}
