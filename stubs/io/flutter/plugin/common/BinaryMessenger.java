// Stand-in for the Flutter messenger (the engine is not served). It keeps the handlers by channel
// name and lets a caller play the Dart side: invoke a method on a channel, or listen on an event
// channel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger
{
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler)
    {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler)
    {
        streamHandlers.put(channel, handler);
    }

    /**
     * Calls the method on the channel as the Dart side would. As in the engine, an exception that
     * the handler throws becomes an error reply.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result)
    {
        try
        {
            methodHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
        }
        catch (RuntimeException e)
        {
            // Flutter's own error reply carries e.getMessage() and a stack trace; this one sends
            // e.toString().
            result.error("error", e.toString(), null);
        }
    }

    public void listen(String channel, Object arguments, EventChannel.EventSink events)
    {
        streamHandlers.get(channel).onListen(arguments, events);
    }
}
