// A stand-in for androidx.renderscript.Element (the RenderScript support library), because no
// registry serves it; it has only what ro.calmevan.wistim.utils.BlurBuilder calls.
package androidx.renderscript;

/**
 * The type of an allocation's cells. Only U8_4, four unsigned bytes per pixel (an ARGB_8888
 * bitmap), exists here.
 */
public class Element {

    private Element() { }

    /**
     * Ignores its context and returns a new element each call; the library caches one per context.
     */
    public static Element U8_4(RenderScript renderScript) {
        return new Element();
    }
}
