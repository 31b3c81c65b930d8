package com.syratec.util;

/**
 * <p/>
 * A closer with one known checked exception type, given at creation.
 */

public class Closer1<E1 extends Throwable> extends Closer {

    /**
     * A task to be executed on closing (equivalent of a finally block).
     */
    public abstract class Action extends Closer.BasicAction {
        @Override
        protected abstract void close() throws E1;
    }

    /**
     * A resource to be closed after usage. It is registered with the closer
     * when constructed.
     */
    public abstract class Resource<T> extends Closer.BasicResource<T> {
        public Resource(T ref) {
            super(ref);
        }

        @Override
        protected abstract void close() throws E1;
    }

    /**
     * Closes all resources, then throws the kept exception as E1 if it matches, or rethrows it
     * when unchecked.
     */
    public void close() throws E1 {
        Throwable e = closeResources();
        if (e != null) {
            // The cast to E1 is unchecked under erasure. This runtime check against the class
            // passed to create() keeps it correct.
            if (exceptionTypes[0].isInstance(e)) {
                throw (E1) e;
            } else {
                throwUnchecked(e);
            }
        }
    }
}
