/*
 * Static helpers that act on a Node.OfInt passed in as _this. They cover copying into Integer
 * arrays, int array allocation, forEach dispatch, shape reporting and range truncation. The
 * Object-typed methods narrow their arguments and call the typed methods on _this. truncate_3
 * makes a sub-range node by advancing the node's spliterator into an int builder from Nodes.
 */
package java9.util.stream;

import com.android.tools.r8.annotations.SynthesizedClassV2;

import java9.util.Spliterator;
import java9.util.function.Consumer;
import java9.util.function.IntConsumer;
import java9.util.function.IntFunction;

@SynthesizedClassV2(kind = 8, versionHash ="7a5b85d3ee2e0991ca3502602e9389a98f55c0576b887125894a7ec03823f8d3")
public final class Node$OfInt$_CC
{

    public static void $default$copyInto(final Node.OfInt _this, final Object[] array, final int offset)
    {
        // The cast throws ClassCastException unless the array really is an Integer[].
        _this.copyInto((Integer[])array, offset);
    }

    public static Object $default$newArray(final Node.OfInt _this, final int count)
    {
        return _this.newArray_2(count);
    }

    public static Node.OfPrimitive $default$truncate(final Node.OfInt _this, final long from, final long to, final IntFunction generator)
    {
        return _this.truncate(from, to, generator);
    }

    public static Node $default$truncate_2(final Node.OfInt _this, final long from, final long to, final IntFunction generator)
    {
        return _this.truncate(from, to, generator);
    }

    public static void $default$forEach(final Node.OfInt _this, final Consumer consumer)
    {
        // IntConsumers take the primitive path; any other Consumer is driven through the
        // spliterator and receives boxed Integer values.
        if (consumer instanceof IntConsumer) {
            _this.forEach((IntConsumer)consumer);
        }
        else {
            ((Spliterator.OfInt)_this.spliterator()).forEachRemaining(consumer);
        }
    }

    public static void $default$copyInto(final Node.OfInt _this, final Integer[] array, final int offset)
    {
        final int[] primitiveArray = _this.asPrimitiveArray();
        // Needs offset + length slots in the target; for example, 4 ints at offset 1 go to indices
        // 1 to 4.
        for (int i = 0; i < primitiveArray.length; ++i) {
            array[offset + i] = primitiveArray[i];
        }
    }

    public static Node.OfInt $default$truncate_3(final Node.OfInt _this, final long from, final long to, final IntFunction generator)
    {
        Node.OfInt ofInt;
        // A full range returns this same node without copying.
        if (from == 0L && to == _this.count()) {
            ofInt = _this;
        }
        else {
            // For example, from 3 and to 7 give a size of 4.
            final long size = to - from;
            final Spliterator.OfInt spliterator = _this.spliterator();
            final Node.Builder.OfInt intBuilder = Nodes.intBuilder(size);
            // begin must come before the first value and end before build.
            intBuilder.begin(size);
            // skip the elements before the start of the range
            long skipped = 0L;
            while (skipped < from) {
                // Discards the leading from elements; if the spliterator ends early, the loop
                // stops and the copy phase finds nothing.
                if (!spliterator.tryAdvance((IntConsumer) value -> {})) {
                    break;
                }
                ++skipped;
            }
            // If to equals count, every remaining element is pushed; otherwise the loop stops
            // after size elements. With count 8, from 3 and to 7, indices 3 to 6 are copied.
            if (to == _this.count()) {
                spliterator.forEachRemaining((IntConsumer)intBuilder);
            }
            else {
                long copied = 0L;
                while (copied < size && spliterator.tryAdvance((IntConsumer)intBuilder)) {
                    ++copied;
                }
            }
            intBuilder.end();
            ofInt = (Node.OfInt)intBuilder.build();
        }
        return ofInt;
    }

    public static int[] $default$newArray_2(final Node.OfInt _this, final int count)
    {
        return new int[count];
    }

    public static StreamShape $default$getShape(final Node.OfInt _this)
    {
        // Always reports INT_VALUE.
        return StreamShape.INT_VALUE;
    }
}
