// A stand-in for androidx.renderscript.Allocation (the RenderScript support library), because no
// registry serves it; it has only what ro.calmevan.wistim.utils.BlurBuilder calls.
package androidx.renderscript;

import android.graphics.Bitmap;

/**
 * A copy of a bitmap's pixels (ARGB ints) that a script reads or writes; copyTo writes them back
 * into a bitmap.
 */
public class Allocation {
    final int width;
    final int height;
    final int[] pixels;

    private Allocation(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /**
     * Copies the bitmap's pixels now, as RenderScript does, so later changes to the bitmap do not
     * reach the allocation.
     */
    public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
        Allocation allocation = new Allocation(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(allocation.pixels, 0, allocation.width, 0, 0, allocation.width, allocation.height);
        return allocation;
    }

    /**
     * The bitmap must be mutable and of the allocation's size.
     */
    public void copyTo(Bitmap bitmap) {
        // Only the size is checked; the library also rejects a bitmap whose config mismatches the
        // element.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            throw new IllegalArgumentException("Cannot update allocation from bitmap, sizes mismatch");
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
