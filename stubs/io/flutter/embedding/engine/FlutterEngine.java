// Stand-in for the Flutter engine (not served): it only holds the messenger that the channels use.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Flutter's real engine needs a Context; this one takes none.
 */
public class FlutterEngine
{
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor()
    {
        return dartExecutor;
    }

    public static final class DartExecutor
    {
        private final BinaryMessenger binaryMessenger = new BinaryMessenger();

        public BinaryMessenger getBinaryMessenger()
        {
            return binaryMessenger;
        }
    }
}
