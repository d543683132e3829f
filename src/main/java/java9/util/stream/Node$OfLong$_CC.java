/*
 * Static helpers that act on a Node.OfLong passed in as _this. They handle copying into Long
 * arrays, long array allocation, forEach dispatch, shape reporting and truncation to a range. The
 * Object-typed methods cast their arguments and forward to the typed methods on _this. truncate_3
 * builds the sub-range by advancing the node's spliterator into a long builder from Nodes.
 */
package java9.util.stream;

import com.android.tools.r8.annotations.SynthesizedClassV2;

import java9.util.Spliterator;
import java9.util.function.Consumer;
import java9.util.function.IntFunction;
import java9.util.function.LongConsumer;

@SynthesizedClassV2(kind = 8, versionHash ="7a5b85d3ee2e0991ca3502602e9389a98f55c0576b887125894a7ec03823f8d3")
public final class Node$OfLong$_CC
{

    public static void $default$copyInto(final Node.OfLong _this, final Object[] array, final int offset)
    {
        // Throws ClassCastException unless the array really is a Long[].
        _this.copyInto((Long[])array, offset);
    }

    public static Object $default$newArray(final Node.OfLong _this, final int count)
    {
        return _this.newArray_2(count);
    }

    public static Node.OfPrimitive $default$truncate(final Node.OfLong _this, final long from, final long to, final IntFunction generator)
    {
        return _this.truncate(from, to, generator);
    }

    public static Node $default$truncate_2(final Node.OfLong _this, final long from, final long to, final IntFunction generator)
    {
        return _this.truncate(from, to, generator);
    }

    public static void $default$forEach(final Node.OfLong _this, final Consumer consumer)
    {
        // LongConsumers receive primitives; any other Consumer goes through the spliterator and
        // receives boxed Long values.
        if (consumer instanceof LongConsumer) {
            _this.forEach((LongConsumer)consumer);
        }
        else {
            ((Spliterator.OfLong)_this.spliterator()).forEachRemaining(consumer);
        }
    }

    public static void $default$copyInto(final Node.OfLong _this, final Long[] array, final int offset)
    {
        final long[] primitiveArray = _this.asPrimitiveArray();
        // The target needs offset + length slots; for example, 2 longs at offset 5 are written to
        // indices 5 and 6.
        for (int i = 0; i < primitiveArray.length; ++i) {
            array[offset + i] = primitiveArray[i];
        }
    }

    public static Node.OfLong $default$truncate_3(final Node.OfLong _this, final long from, final long to, final IntFunction generator)
    {
        Node.OfLong ofLong;
        // A range covering the whole node returns the node itself unchanged.
        if (from == 0L && to == _this.count()) {
            ofLong = _this;
        }
        else {
            // For example, from 1 and to 4 give a size of 3.
            final long size = to - from;
            final Spliterator.OfLong spliterator = _this.spliterator();
            final Node.Builder.OfLong longBuilder = Nodes.longBuilder(size);
            // The builder requires begin before the values and end before build.
            longBuilder.begin(size);
            // skip the elements before the start of the range
            long skipped = 0L;
            while (skipped < from) {
                // Skips the first from elements; an exhausted spliterator ends the loop early.
                if (!spliterator.tryAdvance((LongConsumer) value -> {})) {
                    break;
                }
                ++skipped;
            }
            // If the range reaches the end, all remaining elements are taken; otherwise only size
            // are taken. With count 6, from 1 and to 4, indices 1 to 3 are copied.
            if (to == _this.count()) {
                spliterator.forEachRemaining((LongConsumer)longBuilder);
            }
            else {
                long copied = 0L;
                while (copied < size && spliterator.tryAdvance((LongConsumer)longBuilder)) {
                    ++copied;
                }
            }
            longBuilder.end();
            ofLong = (Node.OfLong)longBuilder.build();
        }
        return ofLong;
    }

    public static long[] $default$newArray_2(final Node.OfLong _this, final int count)
    {
        return new long[count];
    }

    public static StreamShape $default$getShape(final Node.OfLong _this)
    {
        // Always reports LONG_VALUE.
        return StreamShape.LONG_VALUE;
    }
}
