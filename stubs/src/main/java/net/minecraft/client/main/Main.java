// Stand-in for Minecraft's client entry point (host, not part of the mod): starts Mixin and the
// transforming class loader (stubhost.launch), then Minecraft.runClient through that loader.
package net.minecraft.client.main;

import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.LogManager;

import stubhost.launch.TransformingLoader;

public final class Main {
    public static void main(String[] args) throws Exception {
        ClassLoader loader = TransformingLoader.start();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName("net.minecraft.client.Minecraft", true, loader)
                    .getMethod("runClient", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            LogManager.getLogger("launch").fatal("The client crashed", e.getCause());
            System.exit(1);
        }
        // As Minecraft does: leave even if some thread is still running.
        System.exit(0);
    }
}
