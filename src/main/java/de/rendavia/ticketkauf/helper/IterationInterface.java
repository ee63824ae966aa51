/*
 * Callback taking one item of type T each time onIterate is called.
 */
package de.rendavia.ticketkauf.helper;

public interface IterationInterface<T> {

    public void onIterate(T item);
}
