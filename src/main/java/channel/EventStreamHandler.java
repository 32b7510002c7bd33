/*
 * Relays native text to a Flutter event channel: onListen stores the sink, onCancel clears it, and
 * send hands each delivery to the UI thread.
 */
package channel;

import android.app.Activity;

import io.flutter.plugin.common.EventChannel;

/**
 * The stream handler behind an event channel. It keeps the sink that the Flutter side gives when
 * it listens, and drops it when the Flutter side cancels.
 */
public final class EventStreamHandler implements EventChannel.StreamHandler
{
    private EventChannel.EventSink sink;

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events)
    {
        sink = events;
    }

    @Override
    public void onCancel(Object arguments)
    {
        sink = null;
    }

    /**
     * Hands the text to the listening Flutter side on the activity's UI thread. Nothing is sent
     * while no one listens.
     */
    public void send(Activity activity, String text)
    {
        activity.runOnUiThread(() ->
        {
            // The sink is checked inside the posted task, so a cancel that lands before the task
            // runs still drops the text, which is never queued.
            if (sink != null)
            {
                sink.success(text);
            }
        });
    }
}
