/*
 * Trace switches held as compile-time false constants, so code inside if blocks guarded by them
 * can be omitted by the compiler.
 */
package com.zallevia.jsql;

/**
 * Constant flags for debugging.
 */
public final class DebugFlags
{
    /**
     * Constants are inlined into the classes that read them, so flipping a flag takes effect only
     * after recompiling those classes.
     */
    public final static boolean TRACE_INPUT = false;
    public final static boolean TRACE_CASE = false;
    public final static boolean TRACE_FORMAT = false;
    public final static boolean TRACE_ALL = false;
    public final static boolean TRACE_NETWORK = false;
    public final static boolean TRACE_GOTO = false;
    public final static boolean TRACE_CHARS = false;
    public final static boolean TRACE_TRY = false;
    public final static boolean TRACE_ELSE = false;
    public final static boolean TRACE_BYTES = false;
    public final static boolean TRACE_IF = false;
    public final static boolean TRACE_DO = false;
}
