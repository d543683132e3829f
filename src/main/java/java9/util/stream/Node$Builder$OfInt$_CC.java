/*
 * Holds one static helper that returns the Node built by calling build on the given int builder.
 */
package java9.util.stream;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 8, versionHash ="7a5b85d3ee2e0991ca3502602e9389a98f55c0576b887125894a7ec03823f8d3")
public final class Node$Builder$OfInt$_CC
{

    public static Node $default$build(final Node.Builder.OfInt _this)
    {
        return _this.build();
    }
}
