package media.gl;

public class DebugTrace
{
    /**
     * Callers still evaluate the argument, but nothing is recorded.
     */
    public static void trace(String format)
    {
        // Tracing is disabled.
    }
}
