// Stand-in for the Flutter embedding (the engine is not served): a plain Activity that makes an
// engine, lets the subclass configure it, and cleans it up on destroy.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity
{
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy()
    {
        cleanUpFlutterEngine(flutterEngine);
        super.onDestroy();
    }

    /**
     * Empty here; Flutter's own registers the app's generated plugins with the engine.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine)
    {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine)
    {
    }

    public FlutterEngine getFlutterEngine()
    {
        return flutterEngine;
    }
}
