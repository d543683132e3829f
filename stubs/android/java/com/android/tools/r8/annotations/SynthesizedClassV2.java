// A stand-in for R8's internal SynthesizedClassV2 annotation, because no registry serves it; the
// java9/util/stream/*$_CC companion classes (decompiled from dexed streamsupport) carry it.
package com.android.tools.r8.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that R8 synthesized; it only records what kind of class it is and which R8 made
 * it, and nothing reads it at run time.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface SynthesizedClassV2 {
    int kind();

    String versionHash();
}
