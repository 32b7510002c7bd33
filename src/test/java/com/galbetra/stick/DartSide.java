/*
 * Plays the Dart side of MainActivity in tests. It sets the BLE system feature before setup and
 * listens on both event channels, storing each string in events or stateEvents for tests to read
 * and clear. call invokes a utils-channel method and runs the main looper before returning the
 * reply.
 */
package com.galbetra.stick;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the Flutter UI's side under Robolectric: launches MainActivity, listens on both of its
 * event channels, and calls its method channel, letting the main looper run after each call.
 */
final class DartSide
{
    /**
     * call returns this when the handler never answers, so a missing reply is told apart from a
     * null result.
     */
    static final String NO_REPLY = "(no reply)";

    final ActivityController<MainActivity> controller;
    final List<String> events = new ArrayList<>();
    final List<String> stateEvents = new ArrayList<>();
    private final BinaryMessenger messenger;

    DartSide(boolean bluetoothLe)
    {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.listen("com.galbetra.interaction/events", null, event -> events.add((String) event));
        messenger.listen("com.galbetra.interaction/stateEvents", null, event -> stateEvents.add((String) event));
    }

    Object call(String method, Object arguments)
    {
        // The reply is held in a one-slot array because the anonymous Result can only write to an
        // effectively final local.
        Object[] reply = {NO_REPLY};
        messenger.invokeMethod("com.galbetra.interaction/utils", method, arguments, new MethodChannel.Result()
        {
            @Override
            public void success(Object result)
            {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails)
            {
                // The error is turned into a plain string so tests can compare it with
                // assertEquals; the code and details are dropped.
                reply[0] = "error: " + errorMessage;
            }
        });
        // Tasks posted to the main looper run within one simulated second, such as the simulated
        // sticks' answers and EventStreamHandler's UI-thread sends; without this, their events
        // would still be pending when call returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return reply[0];
    }
}
