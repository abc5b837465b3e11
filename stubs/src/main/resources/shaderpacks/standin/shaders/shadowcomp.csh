// Stand-in for Oculus (host, not part of the mod): the stand-in shader pack's shadow compute (frame counter, history row).
#version 430 core

layout(local_size_x = 1) in;

layout(std430, binding = 0) buffer FrameData {
    uint frames;
};

layout(rgba8, binding = 0) uniform writeonly image2D colorimg0;

void main() {
    frames += 1u;
    imageStore(colorimg0, ivec2(int(frames % 16u), 0), vec4(float(frames % 256u) / 255.0, 0.0, 0.0, 1.0));
}
