/*
 * Reads the current thread's stack to report who called into this class by a fixed frame offset,
 * and dumps whole stacks as text or through LogCat. Every getCalling variant goes through
 * getCallingElement(int), which indexes the trace captured by getStackTrace.
 */
package de.rendavia.ticketkauf.helper;

import de.rendavia.mticket.common.LogCat;

/**
 * Helper to get the current stack trace dynamically.
 */
public class ReflectionHelper
{

    public static final String TAG = ReflectionHelper.class.getSimpleName();
    /**
     * Frame offset added to depth. It counts this class's own frames, so which caller it lands on
     * depends on the overload that was entered.
     */
    public static final int DEFAULT_DEPTH = 5;

    /**
     * Get StackTrace of calling code.
     */
    public static StackTraceElement[] getStackTrace()
    {
        try
        {
            // The thrown exception's trace starts at this method, so frame 0 is getStackTrace
            // itself.
            throw new Exception();
        }
        catch (Exception e)
        {
            return e.getStackTrace();
        }
    }

    /**
     * Get StackTrace as String of calling code.
     */
    public static String getStackTraceString()
    {
        // The text also lists this method and the stack-reading call itself at the top.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder(500);
        for (StackTraceElement stackTraceElement : stackTrace)
        {
            sb.append("        at ").append(stackTraceElement.toString()).append("\n");
        }
        return sb.toString();
    }

    public static StackTraceElement getCallingElement()
    {
        return getCallingElement(0);
    }

    public static StackTraceElement getCallingElement(int depth)
    {
        // Through getCallingMethodName(), frames 0 to 3 are getStackTrace, getCallingElement(int),
        // getCallingMethodName(int) and getCallingMethodName(). Frame 4 is its caller, so index 5
        // is that caller's caller. A depth that pushes the index outside the trace throws
        // ArrayIndexOutOfBoundsException.
        return getStackTrace()[DEFAULT_DEPTH + depth];
    }

    public static String getCallingMethodName()
    {
        return getCallingMethodName(0);
    }

    public static String getCallingMethodName(int depth)
    {
        return getCallingElement(depth).getMethodName();
    }

    public static int getCallingLineNumber()
    {
        return getCallingLineNumber(0);
    }

    public static int getCallingLineNumber(int depth)
    {
        return getCallingElement(depth).getLineNumber();
    }

    public static String getCallingClassName()
    {
        return getCallingClassName(0);
    }

    public static String getCallingClassName(int depth)
    {
        return getCallingElement(depth).getClassName();
    }

    public static String getCallingFilename()
    {
        return getCallingFilename(0);
    }

    public static String getCallingFilename(int depth)
    {
        return getCallingElement(depth).getFileName();
    }

    public static Class<?> getCallingClass()
    {
        return getCallingClass(0);
    }

    public static Class<?> getCallingClass(int depth)
    {
        Class c = null;
        try
        {
            // If Class.forName cannot load the name, the exception is swallowed and null is
            // returned.
            c = Class.forName(getCallingElement(depth).getClassName());
        }
        catch (ClassNotFoundException e)
        {
        }
        return c;
    }

    /**
     * Log StackTrace of calling code.
     */
    public static void logStackTrace(String tag)
    {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : stackTrace)
        {
            LogCat.e(tag, "        at " + stackTraceElement.toString());
        }
    }
}
