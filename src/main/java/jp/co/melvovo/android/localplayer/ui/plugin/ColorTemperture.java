/*
 * Turns a colour temperature into a packed 0xRRGGBB value. The temperature's natural log goes
 * through a cubic to give chromaticity x. A quadratic in x gives y, and with luminance Y this
 * forms a Yxy colour. YxyToRGB32 then converts through CIE XYZ to linear RGB, scales to 0–255,
 * clamps and packs it. RColor holds either Yxy or RGB fields; RGBToYxy runs the forward
 * conversion.
 */
package jp.co.melvovo.android.localplayer.ui.plugin;

/**
 * 色温度からRGB色を求める
 */

public class ColorTemperture {

    class RColor {
        float Y;
        float x;
        float y;
        float R;
        float G;
        float B;
    }

    public ColorTemperture() {

    }

    float KelvinLnToX(float x) {
        return -0.0108f * x * x * x + 0.3407f * x * x - 3.5987f * x
                + 12.9290f;
    }

    /**
     * Takes the natural log of the temperature; GetColorLn skips this and expects the log already
     * taken.
     */
    float KelvinToX(float K) {
        double logK = Math.log(K);
        return KelvinLnToX((float) logK);
    }

    float XToY(float X) {
        return -2.7009313f * (X) * (X) + 2.6756332f * (X) - 0.25054538f;
    }

    long GetColor(float K, float Y) {
        RColor Yxy = new RColor();

        Yxy.Y = Y;

        Yxy.x = KelvinToX(K);
        Yxy.y = XToY(Yxy.x);
        return YxyToRGB32(Yxy);
    }

    long GetColorLn(float K, float Y) {
        RColor Yxy = new RColor();

        Yxy.Y = Y;

        Yxy.x = KelvinLnToX(K);
        Yxy.y = XToY(Yxy.x);
        return YxyToRGB32(Yxy);
    }

    void RGBToYxy(RColor rgb, RColor Yxy) {
        float X = 0.412453f * rgb.R + 0.357580f * rgb.G + 0.180423f * rgb.B;

        Yxy.Y = 0.212671f * rgb.R + 0.715160f * rgb.G + 0.072169f * rgb.B;
        float Z = 0.019334f * rgb.R + 0.119193f * rgb.G + 0.950227f * rgb.B;

        Yxy.x = X / (X + Yxy.Y + Z);
        Yxy.y = Yxy.Y / (X + Yxy.Y + Z);
    }

    void YxyToRGB(RColor Yxy, RColor rgb) {
        // Both divide by y, so y must be non-zero.
        float X = Yxy.x / Yxy.y * Yxy.Y;
        float Z = (1 - Yxy.x - Yxy.y) / Yxy.y * Yxy.Y;

        rgb.R = 3.240479f * X - 1.537150f * Yxy.Y - 0.498535f * Z;
        rgb.G = -0.969256f * X + 1.875991f * Yxy.Y + 0.041556f * Z;
        rgb.B = 0.055648f * X - 0.204043f * Yxy.Y + 1.057311f * Z;
    }

    // RGB32コードに変換
    long YxyToRGB32(RColor Yxy) {
        RColor rgb = new RColor();

        YxyToRGB(Yxy, rgb);

        // Example: R = 1.2 gives 306, clamped to 255; a negative G gives 0.
        int r = (int) (rgb.R * 255f);
        int g = (int) (rgb.G * 255f);
        int b = (int) (rgb.B * 255f);

        if (r >= 255) {
            r = 255;
        } else if (r <= 0) {
            r = 0;
        }
        if (g >= 255) {
            g = 255;
        } else if (g <= 0) {
            g = 0;
        }
        if (b >= 255) {
            b = 255;
        } else if (b <= 0) {
            b = 0;
        }
        // Example: r=255, g=128, b=0 packs to 0xFF8000 (16744448); clamping keeps every channel
        // within its 8 bits.
        long value = (r << 16) | (g << 8) | (b);
        return value;
    }
}
