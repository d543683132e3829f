/*
 * Static helpers that act on a Node.OfDouble passed in as _this. They cover copying into boxed
 * arrays, array allocation, forEach dispatch, shape reporting and range truncation. The
 * Object-typed entry points narrow their arguments and delegate to the typed methods on _this.
 * truncate_3 builds a sub-range node by walking the node's spliterator into a double builder from
 * Nodes.
 */
package java9.util.stream;

import com.android.tools.r8.annotations.SynthesizedClassV2;

import java9.util.Spliterator;
import java9.util.function.Consumer;
import java9.util.function.DoubleConsumer;
import java9.util.function.IntFunction;

@SynthesizedClassV2(kind = 8, versionHash ="7a5b85d3ee2e0991ca3502602e9389a98f55c0576b887125894a7ec03823f8d3")
public final class Node$OfDouble$_CC
{

    public static void $default$copyInto(final Node.OfDouble _this, final Object[] array, final int offset)
    {
        // The cast throws ClassCastException unless the caller's array really is a Double[].
        _this.copyInto((Double[])array, offset);
    }

    public static Object $default$newArray(final Node.OfDouble _this, final int count)
    {
        return _this.newArray_2(count);
    }

    public static Node.OfPrimitive $default$truncate(final Node.OfDouble _this, final long from, final long to, final IntFunction generator)
    {
        return _this.truncate(from, to, generator);
    }

    public static Node $default$truncate_2(final Node.OfDouble _this, final long from, final long to, final IntFunction generator)
    {
        return _this.truncate(from, to, generator);
    }

    public static void $default$forEach(final Node.OfDouble _this, final Consumer consumer)
    {
        // A DoubleConsumer gets the values unboxed; any other Consumer is fed through the
        // spliterator and receives boxed Double values.
        if (consumer instanceof DoubleConsumer) {
            _this.forEach((DoubleConsumer)consumer);
        }
        else {
            ((Spliterator.OfDouble)_this.spliterator()).forEachRemaining(consumer);
        }
    }

    public static void $default$copyInto(final Node.OfDouble _this, final Double[] array, final int offset)
    {
        final double[] primitiveArray = _this.asPrimitiveArray();
        // Writes every element starting at offset, so the array needs offset + length slots; for
        // example, 3 elements at offset 2 fill indices 2 to 4.
        for (int i = 0; i < primitiveArray.length; ++i) {
            array[offset + i] = primitiveArray[i];
        }
    }

    public static Node.OfDouble $default$truncate_3(final Node.OfDouble _this, final long from, final long to, final IntFunction generator)
    {
        Node.OfDouble ofDouble;
        // When the range covers the whole node, the same node is returned and nothing is copied.
        if (from == 0L && to == _this.count()) {
            ofDouble = _this;
        }
        else {
            // For example, from 2 and to 5 give a size of 3 elements.
            final long size = to - from;
            final Spliterator.OfDouble spliterator = _this.spliterator();
            final Node.Builder.OfDouble doubleBuilder = Nodes.doubleBuilder(size);
            // The builder needs begin before any value is pushed and end before build, so this
            // order must stay.
            doubleBuilder.begin(size);
            // skip the elements before the start of the range
            long skipped = 0L;
            while (skipped < from) {
                // Each element before from is consumed by a no-op consumer; if the spliterator
                // runs dry first, the loop stops and later steps copy nothing.
                if (!spliterator.tryAdvance((DoubleConsumer) value -> {})) {
                    break;
                }
                ++skipped;
            }
            // If the range runs to the end, all remaining elements are taken; otherwise exactly
            // size are copied. With count 10, from 2 and to 5, two elements are skipped and
            // indices 2 to 4 are copied.
            if (to == _this.count()) {
                spliterator.forEachRemaining((DoubleConsumer)doubleBuilder);
            }
            else {
                long copied = 0L;
                while (copied < size && spliterator.tryAdvance((DoubleConsumer)doubleBuilder)) {
                    ++copied;
                }
            }
            doubleBuilder.end();
            ofDouble = (Node.OfDouble)doubleBuilder.build();
        }
        return ofDouble;
    }

    public static double[] $default$newArray_2(final Node.OfDouble _this, final int count)
    {
        return new double[count];
    }

    public static StreamShape $default$getShape(final Node.OfDouble _this)
    {
        // Always reports DOUBLE_VALUE, whatever _this holds.
        return StreamShape.DOUBLE_VALUE;
    }
}
