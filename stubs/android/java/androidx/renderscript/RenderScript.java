// A stand-in for androidx.renderscript.RenderScript (the RenderScript support library), because
// no registry serves it; it has only what ro.calmevan.wistim.utils.BlurBuilder calls.
package androidx.renderscript;

import android.content.Context;

/**
 * The context the other stand-ins are created in. There is no RenderScript runtime here: the work
 * is done in plain Java on the calling thread.
 */
public class RenderScript {

    private RenderScript() { }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
