// Stand-in for TaCZ (host, not part of the mod): FOV for a magnification.
package com.tacz.guns.util.math;

public final class MathUtil {
    private MathUtil() {
    }

    /** The field of view (degrees) that magnifies the picture at currentFov by magnification. */
    public static double magnificationToFov(double magnification, double currentFov) {
        return Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(currentFov) / 2) / magnification));
    }
}
