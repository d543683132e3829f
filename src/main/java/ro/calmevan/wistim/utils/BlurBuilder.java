/*
 * Produces blurred bitmaps from either a bitmap or a snapshot of a view. A view is first drawn
 * into an ARGB_8888 bitmap sized from its explicit layout params or its measured size. The bitmap
 * is then scaled down to 40 percent and blurred with RenderScript's intrinsic blur, so the result
 * is always smaller than the source.
 */
package ro.calmevan.wistim.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

/** Utility class to build the blurred background. */
public class BlurBuilder {
    /**
     * Downscale factor applied before blurring: a smaller bitmap blurs faster, and a fixed radius
     * covers more of the picture.
     */
    private static final float BITMAP_SCALE = 0.4f;

    public static Bitmap blur(Context context, Bitmap bitmap, float radius) {
        // For example, a 1080x1920 source becomes 432x768, since 1080*0.4=432 and 1920*0.4=768.
        int width = Math.round(bitmap.getWidth() * BITMAP_SCALE);
        int height = Math.round(bitmap.getHeight() * BITMAP_SCALE);

        // false turns off filtering while scaling, and the blur that follows smooths the result
        // anyway.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap( bitmap , width, height, false );

        // A copy of the scaled bitmap serves as the output, so the input and output allocations
        // are separate but the same size.
        final Bitmap outputBitmap = Bitmap.createBitmap( scaledBitmap );
        final RenderScript renderScript = RenderScript.create( context );
        // U8_4 matches four-byte pixels such as ARGB_8888.
        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create( renderScript , Element.U8_4(renderScript) );
        final Allocation input = Allocation.createFromBitmap( renderScript , scaledBitmap );
        final Allocation output = Allocation.createFromBitmap( renderScript , outputBitmap );
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25; other values throw.
        script.setRadius ( radius );
        script.setInput( input );
        script.forEach( output );
        // This copies the RenderScript result back into the Java bitmap that is returned.
        output.copyTo( outputBitmap );

        return outputBitmap;
    }

    public static Bitmap blur(Context context,View view,float radius) {
        Bitmap inBitmap = bitmapFromView(view);
        return blur(context,inBitmap,radius);
    }

    private static Bitmap bitmapFromView(View view) {
        int[] viewDimens = new int[] {0, 0};

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Only a view that was already measured keeps its current layout position
        boolean isAlreadyMeasured = false;
        // Positive layout params fix the size directly; MATCH_PARENT and WRAP_CONTENT are negative
        // constants, so they fall through to measuring.
        if (lp.width > 0 && lp.height > 0) {
            viewDimens[0] = lp.width;
            viewDimens[1] = lp.height;
        } else {
            viewDimens[0] = view.getMeasuredWidth();
            viewDimens[1] = view.getMeasuredHeight();
            if (viewDimens[0] > 0 && viewDimens[1] > 0) {
                isAlreadyMeasured = true;
            }

            if (!isAlreadyMeasured) {
                // The view is measured and read again only when it has no measured size yet.
                view.measure(view.getWidth(), view.getHeight());
                viewDimens[0] = view.getMeasuredWidth();
                viewDimens[1] = view.getMeasuredHeight();
            }
        }

        // A zero width or height here makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(viewDimens[0], viewDimens[1],
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (isAlreadyMeasured) {
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        } else {
            // An unmeasured view is laid out at the origin with the computed size so draw() has
            // bounds.
            view.layout(0, 0, viewDimens[0], viewDimens[1]);
        }
        view.draw(canvas);

        return bitmap;
    }
}
