// A stand-in for androidx.renderscript.ScriptIntrinsicBlur (the RenderScript support library),
// because no registry serves it; it has only what ro.calmevan.wistim.utils.BlurBuilder calls.
package androidx.renderscript;

/**
 * A real Gaussian blur in plain Java, with RenderScript's rules: a radius in (0, 25], a sigma of
 * 0.4 * radius + 0.6, edge pixels repeated beyond the borders, and colours blurred premultiplied
 * by alpha so transparent pixels do not darken their neighbours.
 */
public class ScriptIntrinsicBlur {
    /** RenderScript's default radius. */
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() { }

    /**
     * The element is ignored; the library throws unless it is U8 or U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /**
     * Writes the blurred input into output, which must have the input's size. The blur is
     * separable: a horizontal pass, then a vertical one.
     */
    public void forEach(Allocation output) {
        if (input == null) {
            throw new IllegalStateException("Input not set.");
        }
        if (output.width != input.width || output.height != input.height) {
            throw new IllegalArgumentException("Input and output sizes differ.");
        }
        int width = input.width;
        int height = input.height;
        float[] kernel = kernel(radius);
        int r = kernel.length / 2;

        // Channels as floats, premultiplied: 0 alpha, 1 red, 2 green, 3 blue.
        float[][] planes = new float[4][width * height];
        for (int i = 0; i < width * height; i++) {
            int pixel = input.pixels[i];
            float alpha = (pixel >>> 24) / 255f;
            planes[0][i] = pixel >>> 24;
            planes[1][i] = ((pixel >> 16) & 0xFF) * alpha;
            planes[2][i] = ((pixel >> 8) & 0xFF) * alpha;
            planes[3][i] = (pixel & 0xFF) * alpha;
        }

        float[] line = new float[width * height];
        for (int c = 0; c < 4; c++) {
            float[] plane = planes[c];
            for (int y = 0; y < height; y++) {
                int row = y * width;
                for (int x = 0; x < width; x++) {
                    float sum = 0;
                    for (int k = -r; k <= r; k++) {
                        int xx = Math.min(width - 1, Math.max(0, x + k));
                        sum += kernel[k + r] * plane[row + xx];
                    }
                    line[row + x] = sum;
                }
            }
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    float sum = 0;
                    for (int k = -r; k <= r; k++) {
                        int yy = Math.min(height - 1, Math.max(0, y + k));
                        sum += kernel[k + r] * line[yy * width + x];
                    }
                    plane[y * width + x] = sum;
                }
            }
        }

        for (int i = 0; i < width * height; i++) {
            int alpha = clamp(planes[0][i]);
            if (alpha == 0) {
                output.pixels[i] = 0;
                continue;
            }
            float unpremultiply = 255f / alpha;
            output.pixels[i] = (alpha << 24)
                    | (clamp(planes[1][i] * unpremultiply) << 16)
                    | (clamp(planes[2][i] * unpremultiply) << 8)
                    | clamp(planes[3][i] * unpremultiply);
        }
    }

    /**
     * Weights of a Gaussian over -ceil(radius)..ceil(radius), summing to 1.
     */
    private static float[] kernel(float radius) {
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float total = 0;
        for (int k = -r; k <= r; k++) {
            float weight = (float) Math.exp(-(k * k) / (2 * sigma * sigma));
            kernel[k + r] = weight;
            total += weight;
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= total;
        }
        return kernel;
    }

    private static int clamp(float value) {
        return Math.min(255, Math.max(0, Math.round(value)));
    }
}
