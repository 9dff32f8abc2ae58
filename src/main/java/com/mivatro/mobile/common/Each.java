/*
 * Helpers that pair elements with their zero-based positions for for-each loops, plus a plain
 * array iterator. The Iterable and Iterator forms of withIndex wrap one source iterator, while the
 * array form walks the array by index. Indexed exposes its value and index as public mutable
 * fields.
 */
package com.mivatro.mobile.common;

import java.util.Iterator;

public class Each {
    public static class Indexed<T> {
        public T value;
        public int index;
        public Indexed(T value, int index) {
            this.value = value;
            this.index = index;
        }
    }

    /**
     * Takes the source iterator once, right away, so the result has the same single-pass behaviour
     * as the Iterator overload.
     */
    public static<T> Iterable<Indexed<T>> withIndex(Iterable<T> iterable) {
        return withIndex(iterable.iterator());
    }

    /**
     * Every iterator() call wraps the same source iterator, so a second loop resumes where the
     * first stopped while its index restarts at 0: after 2 of 5 elements, a new loop yields the
     * last 3 as indexes 0, 1 and 2.
     */
    public static <T> Iterable<Indexed<T>> withIndex(final Iterator<T> iterator) {
        return new Iterable<Indexed<T>>() {
            @Override
            public Iterator<Indexed<T>> iterator() {
                return new Iterator<Indexed<T>>() {
                    private int index = 0;

                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public Indexed<T> next() {
                        // iterator.next() is evaluated before index++, so if it throws, the index
                        // is not advanced.
                        return new Indexed<T>(iterator.next(), index++);
                    }

                    @Override
                    public void remove() {
                        // Removal does not change the counter, so later indexes count elements
                        // returned rather than positions left.
                        iterator.remove();
                    }
                };
            }
        };
    }
    /**
     * Walks the array in order. Calling next past the end throws ArrayIndexOutOfBoundsException,
     * and remove is not supported.
     */
    public static <T> Iterator<T> arrayIterator(final T[] array) {
        return new Iterator<T>() {
            private int index = 0;
            @Override
            public boolean hasNext() {
                return index < array.length;
            }

            @Override
            public T next() {
                return array[index++];
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Each iterator() call starts again at index 0, so the result can be looped over more than
     * once.
     */
    public static<T> Iterable<Indexed<T>> withIndex(final T[] array) {
        return new Iterable<Indexed<T>>() {
            @Override
            public Iterator<Indexed<T>> iterator() {
                return new Iterator<Indexed<T>>() {
                    private int index = 0;

                    @Override
                    public boolean hasNext() {
                        return index < array.length;
                    }

                    @Override
                    public Indexed<T> next() {
                        // array[index] is read before index++, so the first call yields (array[0],
                        // 0).
                        return new Indexed<T>(array[index], index++);
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

}
