// Stand-in for Embeddium's ColorSRGB (1.20.1): table-driven linear-to-sRGB conversion and one packing caller.
package me.jellysquid.mods.sodium.client.util.color;

public final class ColorSRGB {
    /** 2^-13: inputs at or below it share the first segment. */
    private static final float MIN_BOUND = Float.intBitsToFloat(0x39000000);
    /** The largest float below 1.0. */
    private static final float MAX_BOUND = Float.intBitsToFloat(0x3f7fffff);
    /**
     * One entry per eighth of an octave from 2^-13 to 1.0 (104 segments), each (bias << 16 | scale):
     * inside a segment, sRGB8 = (bias * 512 + scale * t) >>> 16, t being the next 8 mantissa bits.
     */
    private static final int[] TO_SRGB8_TABLE = buildTable();

    private ColorSRGB() {
    }

    /** Packs a linear colour as 0xAARRGGBB with sRGB-encoded channels. */
    public static int packLinearToSrgb(float r, float g, float b, int alpha) {
        return (alpha & 0xFF) << 24 | linearToSrgb(r) << 16 | linearToSrgb(g) << 8 | linearToSrgb(b);
    }

    private static int linearToSrgb(float x) {
        if (!(x > MIN_BOUND)) x = MIN_BOUND;
        if (x > MAX_BOUND) x = MAX_BOUND;
        int bits = Float.floatToRawIntBits(x);
        int entry = TO_SRGB8_TABLE[(bits - 0x39000000) >> 20];
        return (((entry >>> 16) << 9) + (entry & 0xFFFF) * (bits >>> 12 & 0xFF)) >>> 16;
    }

    /**
     * Fits each segment with the best straight line (in the max-error sense) through the sRGB curve
     * sampled at the middle of each t step, plus 0.5 so that the truncating shift rounds.
     */
    private static int[] buildTable() {
        int[] table = new int[104];
        for (int segment = 0; segment < table.length; segment++) {
            int startBits = 0x39000000 + (segment << 20);
            double start = Float.intBitsToFloat(startBits);
            double width = Float.intBitsToFloat(startBits + (1 << 20)) - start;
            double[] target = new double[256];
            for (int t = 0; t < 256; t++) {
                target[t] = 255.0 * srgb(start + width * (t + 0.5) / 256.0) + 0.5;
            }
            double slope = (target[255] - target[0]) / 255.0;
            double deviation = 0.0;
            for (int t = 0; t < 256; t++) {
                deviation = Math.max(deviation, target[t] - (target[0] + slope * t));
            }
            long bias = Math.round((target[0] + deviation / 2.0) * 128.0);
            long scale = Math.round(slope * 65536.0);
            table[segment] = (int) (bias << 16 | scale);
        }
        return table;
    }

    private static double srgb(double linear) {
        return linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1.0 / 2.4) - 0.055;
    }
}
