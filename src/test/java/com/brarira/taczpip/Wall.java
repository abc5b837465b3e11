package com.brarira.taczpip;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** Test helper: measures the stand-in world's wall (z=48, x from -32 to 32, a red stripe every 2 blocks) in a screenshot. */
public final class Wall {
    private Wall() {
    }

    /** Mean distance in pixels between the centres of the red stripes crossing row y in [x0, x1); NaN with fewer than two. */
    public static double stripePeriod(BufferedImage image, int y, int x0, int x1) {
        List<Double> centres = new ArrayList<>();
        int start = -1;
        for (int x = x0; x <= x1; x++) {
            boolean red = x < x1 && red(image.getRGB(x, y));
            if (red && start < 0) {
                start = x;
            } else if (!red && start >= 0) {
                centres.add((start + x - 1) / 2.0);
                start = -1;
            }
        }
        int n = centres.size();
        return n < 2 ? Double.NaN : (centres.get(n - 1) - centres.get(0)) / (n - 1);
    }

    /** Width in pixels of the whole wall along row y: from the first to the last pixel that is not sky. */
    public static int width(BufferedImage image, int y) {
        int first = -1;
        int last = -1;
        for (int x = 0; x < image.getWidth(); x++) {
            int p = image.getRGB(x, y);
            if ((p & 255) < (p >> 16 & 255) + 60) {
                first = first < 0 ? x : first;
                last = x;
            }
        }
        return first < 0 ? 0 : last - first + 1;
    }

    /** Summed green steps between neighbouring pixels along rows y0 to y1 - 1, columns x0 to x1 - 1 against the next. */
    public static long edges(BufferedImage image, int y0, int y1, int x0, int x1) {
        long sum = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                sum += Math.abs((image.getRGB(x, y) >> 8 & 255) - (image.getRGB(x + 1, y) >> 8 & 255));
            }
        }
        return sum;
    }

    private static boolean red(int p) {
        return (p >> 16 & 255) > 150 && (p >> 8 & 255) < 100 && (p & 255) < 100;
    }
}
