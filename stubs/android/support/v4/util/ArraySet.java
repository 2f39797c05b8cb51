// Stands in for the support library's ArraySet, which Maven Central doesn't serve.
package android.support.v4.util;

import java.util.LinkedHashSet;

public final class ArraySet<E> extends LinkedHashSet<E> {
}
