package com.syratec.util;

/**
 * <p/>
 * A closer with two known checked exception types, given at creation.
 */

public class Closer2<E1 extends Throwable, E2 extends Throwable> extends Closer {

    /**
     * A task to be executed on closing (equivalent of a finally block).
     */
    public abstract class Action extends Closer.BasicAction {
        @Override
        protected abstract void close() throws E1, E2;
    }

    /**
     * A resource to be closed after use. It is registered with the closer
     * when constructed.
     */
    public abstract class Resource<T> extends Closer.BasicResource<T> {
        public Resource(T ref) {
            super(ref);
        }

        @Override
        protected abstract void close() throws E1, E2;
    }

    /**
     * Closes all resources. The kept exception is rethrown if it matches E1 or E2 or is unchecked.
     */
    public void close() throws E1, E2 {
        Throwable e = closeResources();

        if (e != null) {
            // E1 is checked first, so an exception that is an instance of both types is thrown as
            // E1.
            if (exceptionTypes[0].isInstance(e)) {
                throw (E1) e;
            } else if (exceptionTypes[1].isInstance(e)) {
                throw (E2) e;
            } else {
                throwUnchecked(e);
            }
        }
    }

}
