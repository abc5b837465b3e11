// Stand-in for Oculus (host, not part of the mod): shader stages of a transformed program.
package net.coderbot.iris.pipeline.transform;

public enum PatchShaderType {
    VERTEX, GEOMETRY, FRAGMENT
}
