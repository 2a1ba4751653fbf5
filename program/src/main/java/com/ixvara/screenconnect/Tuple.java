/*
 * Groups two values into a pair whose fields are set once by its constructor and only read through
 * getters; the outer class only holds the pair type.
 */
package com.ixvara.screenconnect;

/**
 * Holder for small value groups; it cannot be instantiated.
 */
public final class Tuple
{
    private Tuple()
    {
    }

    public static class TuplePair<T1, T2>
    {
        public TuplePair(T1 item1, T2 item2)
        {
            this.item1 = item1;
            this.item2 = item2;
        }

        private T1 item1;
        private T2 item2;

        public T1 getItem1()
        {
            return this.item1;
        }

        public T2 getItem2()
        {
            return this.item2;
        }
    }
}
