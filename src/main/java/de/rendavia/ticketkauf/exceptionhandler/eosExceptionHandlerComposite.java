/*
 * Fans one uncaught exception out to every added handler in the order added, then to the handler
 * that was the default when this object was created.
 */
package de.rendavia.ticketkauf.exceptionhandler;

import java.util.ArrayList;
import java.util.List;

public class eosExceptionHandlerComposite implements Thread.UncaughtExceptionHandler {

    protected List<Thread.UncaughtExceptionHandler> exceptionHandlers = new ArrayList<Thread.UncaughtExceptionHandler>();
    /**
     * Captured at construction, so the composite must be created before it is installed as
     * default, or it would end up calling itself.
     */
    protected Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

    public void addExceptionListener(Thread.UncaughtExceptionHandler exceptionHandler) {

        exceptionHandlers.add(exceptionHandler);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        for (Thread.UncaughtExceptionHandler exceptionHandler : exceptionHandlers) {

            exceptionHandler.uncaughtException(thread, ex);
        }

        defaultUEH.uncaughtException(thread, ex);
    }
}
