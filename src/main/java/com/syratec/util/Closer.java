package com.syratec.util;

import java.util.ArrayList;

/**
 * <p/>
 * A container of resources to be closed. This helps closing a set of
 * resources that throw exceptions.
 * <p/>
 * The resources are closed in LIFO (last-in first-out) order. If several
 * close() calls fail, only the first exception is kept. It is rethrown if it
 * is one of the declared exception types or unchecked.
 * <p/>
 * Use {@link Closer#create(Class)} for one checked exception type and
 * {@link Closer#create(Class, Class)} for two.
 */

public class Closer {

    /****
     * Base class of everything a closer closes.
     ****/
    protected abstract class CloseableResource {
        protected abstract void close() throws Throwable;
    }

    protected abstract class BasicAction extends CloseableResource {
        /**
         * Registering in the constructor makes construction order set the close order: the last
         * action created runs first.
         */
        public BasicAction() {
            register(this);
        }

        public void first() {
        }
    }

    /****
     * A resource wrapping a reference. It is registered with the closer at
     * construction.
     ****/
    protected abstract class BasicResource<T> extends CloseableResource {
        protected T ref;

        public BasicResource(T ref) {
            this.ref = ref;
            // As with actions, the resource constructed last is closed first.
            register(this);
        }

        public T get() {
            return ref;
        }

        public T first() {
            return ref;
        }
    }

    private ArrayList<CloseableResource> resources;
    /**
     * Applies only to the next closeResources(), which resets it.
     */
    private boolean suppress;

    protected Closer() {
        resources = new ArrayList<CloseableResource>();
        suppress = false;
    }

    protected Class[] exceptionTypes; // Set by create().

    /**
     * If one checked exception is expected
     */
    public static <E1 extends Throwable> Closer1<E1> create(Class<E1> e1) {
        Closer1<E1> closer = new Closer1<E1>();
        closer.exceptionTypes = new Class[]{e1};
        return closer;
    }

    /**
     * If two checked exceptions are expected
     */
    public static <E1 extends Throwable, E2 extends Throwable> Closer2<E1, E2> create(Class<E1> e1, Class<E2> e2) {
        Closer2<E1, E2> closer = new Closer2<E1, E2>();
        closer.exceptionTypes = new Class[]{e1, e2};
        return closer;
    }


    /**
     * Register a closeable resource.
     */
    void register(CloseableResource resource) {
        resources.add(resource);
    }

    /****
     * Suppresses the exception of the next closing of the registered resources.
     */
    public void suppress() {
        suppress = true;
    }

    /****
     * Unconditionally throw a checked exception.
     * <ul>
     * <li><code>closer.rethrow(new SomeCheckedException(message));</code>
     * allows to throw in only one statement an exception to force the exit from
     * the resource block.</li>
     * </ul>
     */
    public <T extends Throwable> void rethrow(T exception) throws T {
        suppress(); // The rethrown exception takes precedence.
        // close() in the enclosing finally then returns normally, so this exception is the one
        // that leaves the block.
        throw exception;
    }

    /****
     * Close all registered resources. If a close() throws, the remaining
     * resources are still closed. Only the first exception is kept, and it is
     * dropped if suppression was requested.
     */
    protected Throwable closeResources() {
        Throwable toThrow = null;
        // LIFO order
        for (int i = resources.size() - 1; i >= 0; i--) {
            try {
                // A failing close() does not stop the loop, so earlier-registered resources are
                // still closed.
                resources.get(i).close();
            } catch (Throwable e) {
                // Keeps the first failure, which in LIFO order comes from the latest-registered
                // resource.
                if (toThrow == null) {
                    toThrow = e;
                }
            }
        }

        if (suppress) { // just ignore the pending exception.
            toThrow = null;
            suppress = false;
        }
        // Emptied so a second close does not close the same resources again and the closer can be
        // reused.
        resources.clear();

        return toThrow;
    }

    /**
     * Rethrows only RuntimeException and Error. Any other Throwable returns from here without
     * being thrown.
     */
    protected static void throwUnchecked(Throwable e) {
        if (RuntimeException.class.isInstance(e)) {
            throw (RuntimeException) e;
        } else if (Error.class.isInstance(e)) {
            throw (Error) e;
        }
    }
}
