// Stand-in for Oculus (host, not part of the mod): the public Iris API over the host's shader-pack state.
package net.irisshaders.iris.api.v0;

import stubhost.ShaderPacks;

public interface IrisApi {
    static IrisApi getInstance() {
        return Instance.INSTANCE;
    }

    boolean isShaderPackInUse();

    IrisApiConfig getConfig();

    final class Instance implements IrisApi, IrisApiConfig {
        private static final Instance INSTANCE = new Instance();

        @Override
        public boolean isShaderPackInUse() {
            return ShaderPacks.active();
        }

        @Override
        public IrisApiConfig getConfig() {
            return this;
        }

        @Override
        public boolean areShadersEnabled() {
            return ShaderPacks.shadersEnabled();
        }

        @Override
        public void setShadersEnabledAndApply(boolean enabled) {
            ShaderPacks.setShadersEnabled(enabled);
        }
    }
}
