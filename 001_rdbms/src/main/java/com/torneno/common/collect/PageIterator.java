package com.torneno.common.collect;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates over a result one page at a time; each call to next() returns the following page.
 */
public interface PageIterator<T> extends Iterator<List<T>> {
}
