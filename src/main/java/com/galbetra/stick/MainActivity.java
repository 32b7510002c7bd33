/*
 * Connects a Flutter UI to Bluetooth LE light sticks. Method calls on the utils channel arrive in
 * onMethodCall, which scans, connects, sets colours, sends show data, reads and writes zone codes
 * and decrypts text through the client and advertiser reached via StickManager.getInstance().
 * Device callbacks such as scan results, state changes, versions, model and percent, and zone
 * codes come back into this same activity and go to Flutter as prefixed strings on two event
 * streams. A stick that reports CONNECTED is verified on the main thread after a 100 ms delay, and
 * verifiedDevices holds it until it disconnects. The scanned list, mode, control selection and
 * burnPending are shared between the method handler and the callbacks, so a connect by name only
 * finds sticks already delivered by a scan started through startScan.
 */
package com.galbetra.stick;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import channel.EventStreamHandler;

import com.lumic.StickClient.StickClient;
import com.lumic.StickClient.StickDevice;

import core.StickConstants;
import core.StickManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.NotImplementedError;

import listener.StickEventListener;
import listener.StickSignalListener;

import kotlin.text.StringsKt;

public final class MainActivity extends FlutterActivity implements MethodChannel.MethodCallHandler, StickEventListener, StickSignalListener
{

    //region membervariable
    private final int permissionRequestCode = 102;
    private final int retryCount = 2;
    /**
     * Replaced as a whole by each onDevicesFound call; connect, disConnect and getStickList look
     * sticks up by name here, so they only see the latest scan result.
     */
    private List<StickDevice> scannedDevices = new ArrayList<>();
    private List<StickDevice> pendingDevices = new ArrayList<>();
    /**
     * Set by the connect method to the first scanned stick whose name matches, or null when none
     * does.
     */
    private StickDevice connectedDevice;
    /**
     * Only compared against "funfest" in playYoutubeWidthADV: that value advertises the input, and
     * any other value, including the default, sends it to the connected sticks as show data.
     */
    private String mode = "solo";
    /**
     * This one key is passed to every encrypt, decrypt, verify-data and cipher-check call in this
     * class.
     */
    private final String encryptKey = "YOUR_ENCRYPTION_KEY";
    private List<byte[]> frames = new ArrayList<>();
    /**
     * Carries the prefixed event strings stick:, verify:, version:, disconnect:, complete:,
     * burned:, modle:, percent: and zc: to the events channel.
     */
    private final EventStreamHandler eventSink = new EventStreamHandler();
    /**
     * Carries only the stateEvent: strings from onDeviceStateChanged, on its own channel.
     */
    private final EventStreamHandler stateEventSink = new EventStreamHandler();
    /**
     * Gains a stick at the end of verifyDevice and loses it on a DISCONNECTED state, on disConnect
     * by name, or on disConnectAll.
     */
    private List<StickDevice> verifiedDevices = new ArrayList<>();
    /**
     * Set by setZoneCode when a matching stick gets a zone code write; the next
     * COMMAND_SEND_COMPLETE from any stick emits one burned: event and clears it.
     */
    private boolean burnPending;
    //endregion

    private void requestBlePermissions()
    {
        // Only a missing fine-location grant triggers a request. On API 31 and above the three
        // Bluetooth permissions are requested in the same dialog, so if location is already
        // granted the Bluetooth permissions are not requested here.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)// 判斷是否獲取位置權限
        {
            if (sdkVersion >= Build.VERSION_CODES.S)// Android 12 以上需一併請求藍芽權限
            {
                this.requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,// 位置權限
                        Manifest.permission.BLUETOOTH_SCAN,// 藍芽搜尋
                        Manifest.permission.BLUETOOTH_ADVERTISE,// 發布廣播
                        Manifest.permission.BLUETOOTH_CONNECT, // 設備連接
                }, permissionRequestCode);//請求藍芽相關權限
            }
            else
            {
                this.requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,// 位置權限
                }, permissionRequestCode);
            }
        }

        // This check runs even after a permission request has been started. The request does not
        // block, so a device without BLE gets the toast and the activity finishes anyway.
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))// 確認此設備是否支援 BLE
        {
            Toast.makeText(this, "Not support Bluetooth", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    //region APIFromFlutter - Communication Channel

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Permissions are requested before Flutter can send any scan or connect call.
        requestBlePermissions();
        verifiedDevices.clear();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Scanning is stopped first, then the client is closed and released, in that order, when
        // the activity goes away.
        StickManager.getInstance().getClient().stopScan();
        StickManager.getInstance().getClient().close();
        StickManager.getInstance().getClient().release();
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine)
    {
        super.configureFlutterEngine(flutterEngine);
        // These three channel names must match the ones used on the Dart side. Method calls come
        // to onMethodCall, and the two event channels are fed by eventSink and stateEventSink.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.galbetra.interaction/utils").setMethodCallHandler(this);
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.galbetra.interaction/events").setStreamHandler(eventSink);
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.galbetra.interaction/stateEvents").setStreamHandler(stateEventSink);
    }

    @Override
    public void cleanUpFlutterEngine(@NonNull FlutterEngine flutterEngine)
    {
        super.cleanUpFlutterEngine(flutterEngine);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result)
    {
        // Every matched case sets res to true and replies itself. Only a null method name or one
        // not in the switch ends with result.success(false) at the bottom.
        boolean res = false;

        if (call.method == null)
        {
            result.success(res);
            return;
        }

        switch (call.method)
        {
            case "startADV":
                res = true;
                StickManager.getInstance().getAdvertiser().startAdvertising();
                result.success("ok");
                break;
            case "stopADV":
                res = true;
                StickManager.getInstance().getAdvertiser().stopAdvertising();
                result.success("ok");
                break;
            case "startScan":
                res = true;
                startBleScan();
                result.success("ok");
                break;
            case "stopScan":
                res = true;
                stopBleScan();
                result.success("ok");
                break;
            case "connect":
                res = true;
                // The argument is the stick name. Only the first scanned stick with an equal name
                // is taken, and a name not seen in the last scan answers with an error string
                // instead of connecting.
                String name = (String) call.arguments;
                if (name == null)
                {
                    result.success("Parameters Error");
                    break;
                }
                connectedDevice = null;
                for (StickDevice device : scannedDevices)
                {
                    if (Objects.equals(device.name, name))
                    {
                        connectedDevice = device;
                        break;
                    }
                }
                if (connectedDevice == null)
                {
                    result.success("找不到裝置");
                    break;
                }

                // Register callbacks and connect
                StickManager.getInstance().getClient().setEventListener(this);
                StickManager.getInstance().getClient().connect(connectedDevice);
                for (StickDevice device : StickManager.getInstance().getClient().connectedDevices)
                {
                    device.listener = this;
                }

                result.success("ok");
                break;
            case "disConnect":
                res = true;
                String deviceName = (String) call.arguments;
                // A null or empty name disconnects every stick. Otherwise the loop has no break,
                // so with duplicate names the last matching scanned stick is the one disconnected.
                if (deviceName == null || deviceName.equals(""))
                {
                    StickManager.getInstance().getClient().disconnectAll();
                    result.success("ok");
                    break;
                }
                StickDevice targetDevice = null;
                for (StickDevice device : scannedDevices)
                {
                    if (Objects.equals(device.name, deviceName))
                    {
                        targetDevice = device;
                    }
                }
                if (targetDevice != null)
                {
                    StickManager.getInstance().getClient().disconnect(targetDevice);
                    verifiedDevices.remove(targetDevice);
                }
                result.success("ok");
                break;
            case "disConnectAll":
                res = true;
                verifiedDevices.clear();
                StickManager.getInstance().getClient().disconnectAll();
                result.success("ok");
                break;
            case "getStickList":
                res = true;
                // Builds a JSON array by hand, one object per scanned stick. For example, two
                // sticks give
                // [{"name":"A","state":"X","rssi":-60},{"name":"B","state":"Y","rssi":-72}], and
                // an empty scan gives [].
                StringBuilder devicesJson = new StringBuilder();
                devicesJson.append("[");

                StringBuilder resultData = new StringBuilder();
                for (int i = 0; i < scannedDevices.size(); i++)
                {
                    // A comma goes before each object except the first, so the array has no
                    // trailing comma.
                    if (!resultData.toString().equals(""))
                    {
                        resultData.append(",");
                    }

                    resultData.append("{\"name\":\"").append(scannedDevices.get(i).name).append("\"")
                            .append(",\"state\":\"").append(scannedDevices.get(i).state).append("\"")
                            .append(",\"rssi\":").append(scannedDevices.get(i).rssi)
                            .append("}");
                }
                devicesJson.append(resultData).append("]");

                result.success(devicesJson.toString());
                break;
            case "getConnectedDeviceList":
                res = true;
                StringBuilder connectedDevicesJson = new StringBuilder();
                connectedDevicesJson.append("[");
                StringBuilder connectedResultData = new StringBuilder();
                // Same JSON shape as getStickList, but taken from the client's connectedDevices
                // instead of the last scan.
                for (StickDevice connectedDevice : StickManager.getInstance().getClient().connectedDevices)
                {
                    if (!connectedResultData.toString().equals(""))
                    {
                        connectedResultData.append(",");
                    }
                    connectedResultData.append("{\"name\":\"").append(connectedDevice.name).append("\"")
                            .append(",\"state\":\"").append(connectedDevice.state).append("\"")
                            .append(",\"rssi\":").append(connectedDevice.rssi)
                            .append("}");
                }
                connectedDevicesJson.append(connectedResultData).append("]");
                result.success(connectedDevicesJson.toString());
                break;
            case "decrypt":
                res = true;
                String enString = null;
                if (call.arguments instanceof String)
                {
                    enString = (String) call.arguments;
                }
                if (enString == null)
                {
                    result.success("Parameters Error");
                    break;
                }

                StringBuilder decryptString = new StringBuilder();
                // The text is split on CRLF. Even-index lines are encrypted values and odd-index
                // lines are copied as they are, so the output keeps the same line pairing.
                List<String> lines = StringsKt.split(enString, new String[]{"\r\n"}, false, 0);
                for (int i = 0; i < lines.size(); i++)
                {
                    if (i % 2 == 0)
                    {
                        // An empty even-index line ends the loop. For example, "A\r\nB\r\n" splits
                        // into A, B and "", and index 2 stops decoding.
                        if (Objects.equals(lines.get(i), ""))
                        {
                            break;
                        }
                        String decrypted = StickManager.getInstance().decrypt(lines.get(i), encryptKey);
                        String second = "0";
                        try
                        {
                            // The decrypted text is uppercased and cut at the first "2C", and the
                            // part before it is read as hex. For example, "1a2Cff" gives "1A",
                            // which is 26. Any parse failure leaves "0" on that line.
                            second = String.valueOf(Integer.parseInt(StringsKt.split(decrypted.toUpperCase(Locale.ROOT), new String[]{"2C"}, false, 0).get(0), 16));
                        }
                        catch (Exception ignored)
                        {
                        }
                        decryptString.append(second).append("\r\n");
                    }
                    else
                    {
                        decryptString.append(lines.get(i)).append("\r\n");
                    }
                }

                result.success(decryptString.toString());
                break;
            case "setBrightness":
                res = true;
                result.success("no impletement yet");
                break;
            case "setHueSaturation":
                res = true;
                result.success("no impletement yet");
                break;
            case "decryptNew":
                res = true;
                String text = null;
                if (call.arguments instanceof String)
                {
                    text = (String) call.arguments;
                }
                if (text == null)
                {
                    result.success("Parameters Error");
                    break;
                }

                // Unlike decrypt, the whole argument is decrypted at once and returned without
                // splitting or hex parsing.
                String decryptText = StickManager.getInstance().decrypt(text, encryptKey).toString();
                result.success(decryptText);
                break;
            case "controlDeviceSelect":
                res = true;
                // The index is handed to the client as it is; setControlALL and setStickColor use
                // -1 to mean every connected stick.
                Integer index = (Integer) call.arguments;
                if (index == null)
                {
                    result.success("Parameters Error");
                    break;
                }
                StickManager.getInstance().getClient().setControlIndex(index);
                result.success("ok");
                break;
            case "setControlDevice":
                res = true;
                String deviceNameForControl = (String) call.arguments;
                if (deviceNameForControl == null)
                {
                    result.success("Parameters Error");
                    break;
                }

                // If no connected stick has the given name, selectedDevice stays null and null is
                // passed to setControlDevice, yet the reply is still "ok".
                StickDevice selectedDevice = null;
                for (StickDevice device : StickManager.getInstance().getClient().connectedDevices)
                {
                    if (Objects.equals(device.name, deviceNameForControl))
                    {
                        selectedDevice = device;
                        break;
                    }
                }
                StickManager.getInstance().getClient().setControlDevice(selectedDevice);
                result.success("ok");
                break;
            case "getBatteryPower":
                res = true;
                // Replies true right after asking for the battery level, without waiting for any
                // reading.
                StickManager.getInstance().getClient().readBatteryPower();
                result.success(true);
                break;
            case "setColor":
                res = true;
                List<String> nodeArgs = null;
                if (call.arguments instanceof List)
                {
                    //noinspection unchecked
                    nodeArgs = (List<String>) call.arguments;
                }

                String position;
                String code;
                // Expects at least two list items: item 0 is read into position and item 1 is the
                // colour code. A shorter or missing list replies false.
                if (nodeArgs == null || nodeArgs.size() < 2)
                {
                    result.success(false);
                    break;
                }
                else
                {
                    position = nodeArgs.get(0);
                    code = nodeArgs.get(1);

                    if (code == null)
                    {
                        result.success("Parameters Error");
                        return;
                    }

                    String colorCode = code;
                    // An 8-character code drops its first two characters. For example, "FF112233"
                    // becomes "#112233". Color.parseColor accepts #RRGGBB and #AARRGGBB and throws
                    // IllegalArgumentException for any other form.
                    if (colorCode.length() == 8)
                    {
                        colorCode = colorCode.substring(2);
                    }
                    int colorInt = Color.parseColor('#' + colorCode);
                    setStickColor(colorInt);
                }
                result.success("ok");
                break;
            case "setColorString":
                res = true;

                // The text variable is declared in an earlier case. A switch shares one scope, so
                // each later case sets it to null before use, and no value carries over from
                // another method.
                text = null;
                if (call.arguments instanceof String)
                {
                    text = (String) call.arguments;
                }
                if (text == null)
                {
                    result.success(false);
                    break;

                }

                // Same colour handling as setColor but with a single string argument. For example,
                // "FF00FF80" becomes #00FF80, which sends red 0, green 255 and blue 128.
                String colorCode = text;
                if (colorCode.length() == 8)
                {
                    colorCode = colorCode.substring(2);
                }
                int colorInt = Color.parseColor('#' + colorCode);
                setStickColor(colorInt);
                result.success("ok");
                break;
            case "setControlALL":
                res = true;
                // With no connected sticks the control index is left unchanged, though the reply
                // is still "ok".
                if (StickManager.getInstance().getClient().connectedDevices.size() > 0)
                    StickManager.getInstance().getClient().setControlIndex(-1);
                result.success("ok");
                break;
            case "playYoutubeWidthADV":
                res = true;
                text = null;
                if (call.arguments instanceof String)
                {
                    text = (String) call.arguments;
                }
                if (text == null)
                {
                    result.success("Parameters Error");
                    break;
                }
                final String input = text;
                // The work is posted to the main looper, so it runs after this handler has already
                // replied "ok". In funfest mode the string is advertised as it is; in any other
                // mode it is parsed as hex and sent as show data.
                System.out.print(mode);
                if (Objects.equals(mode, "funfest"))
                    new Handler(Looper.getMainLooper()).post(() ->
                    {
                        sendAdvData(input);
                    });
                else
                    new Handler(Looper.getMainLooper()).post(() ->
                    {
                        sendSoloData(input);
                    });
                result.success("ok");
                break;
            case "playYoutubeWidthStick":
                res = true;
                text = null;
                if (call.arguments instanceof String)
                {
                    text = (String) call.arguments;
                }
                if (text == null)
                {
                    result.success("Parameters Error");
                    break;
                }
                final String input1 = text;
                // Always sends to the connected sticks as hex show data, whatever the mode.
                new Handler(Looper.getMainLooper()).post(() ->
                {
                    sendStickData(input1);
                });
                result.success("ok");
                break;
            case "getZoneCode":
                res = true;
                // Only "ok" comes back here; zone codes reach Flutter through onZoneCodeReceived
                // as zc: events.
                StickManager.getInstance().getClient().readZoneCode();
                result.success("ok");
                break;
            case "setEncryptShowData":
                res = true;

                text = null;
                if (call.arguments instanceof String)
                {
                    text = (String) call.arguments;
                }
                if (text == null)
                {
                    result.success("Parameters Error");
                    break;
                }
                // The argument must be a hex string; it is converted to bytes and sent with no
                // extra encryption.
                StickManager.getInstance().getClient().sendShowData(StickClient.hexToBytes(text));
                result.success("ok");
                break;
            case "setMode":
                res = true;
                text = null;
                if (call.arguments instanceof String)
                {
                    text = (String) call.arguments;
                }
                if (text == null)
                {
                    result.success("Parameters Error");
                    break;
                }
                // Any non-null string is stored; only "funfest" changes behaviour.
                mode = text;
                result.success("ok");
                break;
            case "setZoneCode":
                res = true;
                List<String> args = null;
                if (call.arguments instanceof List)
                {
                    //noinspection unchecked
                    args = (List<String>) call.arguments;
                }

                // args[0] is the hex zone code and args[1] the stick name. Fewer than two items
                // replies false.
                if (args == null || args.size() < 2)
                {
                    result.success(false);
                    break;
                }
                boolean found = false;
                // writeZoneCode takes no device argument. The name match only decides whether it
                // is called, once for each connected stick whose name equals args[1], and the
                // reply is true if at least one matched.
                for (StickDevice stick : StickManager.getInstance().getClient().connectedDevices)
                {
                    if (Objects.equals(stick.name, args.get(1)))
                    {
                        burnPending = true;
                        StickManager.getInstance().getClient().writeZoneCode(StickClient.hexToBytes(args.get(0)));
                        found = true;
                    }
                }
                result.success(found);
                break;
            case "advColor":
                res = true;

                text = null;
                if (call.arguments instanceof String)
                {
                    text = (String) call.arguments;
                }
                if (text == null)
                {
                    result.success("Parameters Error");
                    break;
                }
                String color = text;
                // The colour string is encrypted and advertised on the main looper after the reply
                // is sent.
                new Handler(Looper.getMainLooper()).post(() ->
                {
                    sendAdvertiseColor(color, this);
                });
                result.success("ok");
                break;
        }

        if (!res)
        {
            result.success(res);
        }
    }
    //endregion

    private static void sendAdvertiseColor(String color, MainActivity context)
    {
        // Static, so the activity is passed in to reach encryptKey. The encrypted text, not the
        // raw colour, is what gets advertised.
        String text = StickManager.getInstance().encrypt(color, context.encryptKey);
        StickManager.getInstance().getAdvertiser().advertise(text);
    }

    private static void sendAdvData(String input)
    {
        System.out.print("adv" + input);
        StickManager.getInstance().getAdvertiser().advertise(input);
    }

    private static void sendSoloData(String input)
    {
        System.out.print("solo:" + input);
        // Solo mode sends the hex input to the connected sticks through the client instead of
        // advertising it.
        StickManager.getInstance().getClient().sendShowData(StickClient.hexToBytes(input));
    }

    private static void sendStickData(String input)
    {
        StickManager.getInstance().getClient().sendShowData(StickClient.hexToBytes(input));//送加密資料
    }

    private void startBleScan()
    {

        Log.v("ADV", "startScan");
        // Both listeners are registered before the scan starts, so the first results and state
        // changes already reach this activity's callbacks.
        StickManager.getInstance().getClient().setScanListener(this);
        StickManager.getInstance().getClient().setEventListener(this);
        StickManager.getInstance().getClient().startScan();
    }

    private static void verifyAfterDelay(MainActivity context, StickDevice device)
    {
        // Waits 100 ms on the main looper before verifying a stick that has just reported
        // CONNECTED.
        new Handler(Looper.getMainLooper()).postDelayed(() -> verifyDevice(context, device), 100);
    }

    /**
     * Verifies a newly connected stick. If a stick in connectedDevices does not report CONNECTED,
     * that stick is connected first. The call returns without verifying only while the given device
     * is itself not connected; it runs again for a stick when that stick reports CONNECTED.
     */
    private static void verifyDevice(MainActivity context, StickDevice device)
    {
        boolean allConnected = true;
        // Only the first stick that is not CONNECTED gets a connect call per pass, because of the
        // break. The others are reached on later CONNECTED callbacks.
        for (StickDevice stick : StickManager.getInstance().getClient().connectedDevices)
        {
            if (stick.state != StickConstants.DeviceState.STICKDEVICE_STATE_CONNECTED)
            {
                stick.listener = context;
                StickManager.getInstance().getClient().connect(stick);
                allConnected = false;
                break;
            }
        }
        // Stop here while the given stick is itself not connected
        if (!allConnected && (device == null || device.state != StickConstants.DeviceState.STICKDEVICE_STATE_CONNECTED))
        {
            return;
        }


        // When createVerifyData returns null nothing is sent, but the verify: event is still
        // emitted and the stick is still added to verifiedDevices.
        byte[] response = StickManager.getInstance().getClient().createVerifyData(device, context.encryptKey);

        //send response to stick
        if (response != null)
        {
            StickManager.getInstance().getClient().sendVerifyData(device, response);
        }

        context.eventSink.send(context, "verify:" + ((device != null) ? device.name : null));
        context.verifiedDevices.add(device);
    }

    private static void reportVersion(StickDevice device, MainActivity context, String cipher, int version)
    {
        // The cipher check runs before the version event, and Flutter receives text such as
        // "version:ABC,3".
        StickManager.getInstance().getClient().checkCipher(device, context.encryptKey, cipher);
        context.eventSink.send(context, "version:" + ((device != null) ? device.name : null) + ',' + version);
    }

    private void stopBleScan()
    {
        Log.v("ADV", "stopScan");
        StickManager.getInstance().getClient().stopScan();
    }

    //region MethodForFlutter

    @Override
    public void onDevicesFound(ArrayList<StickDevice> devices)
    {
        // The list from the callback becomes scannedDevices itself. The same JSON shape as
        // getStickList is then sent with a stick: prefix.
        scannedDevices = devices;
        String arg = "";
        for (StickDevice device : devices)
        {
            if (!arg.equals(""))
            {
                arg += ",";
            }

            arg += "{\"name\":\"";
            arg += device.name;
            arg += "\",\"state\":\"";
            arg += device.state;
            arg += "\",\"rssi\":";
            arg += device.rssi;
            arg += "}";
        }
        arg = "[" + arg;
        arg = arg + "]";
        eventSink.send(this, "stick:" + arg);
    }

    @Override
    public void onDeviceStateChanged(StickDevice device, StickConstants.DeviceState state)
    {
        // The state is forwarded before the null check, so Flutter can receive "stateEvent:null".
        stateEventSink.send(this, "stateEvent:" + state);

        if (state == null)
        {
            return;
        }

        switch (state)
        {
            // The callback can come from a thread other than the UI thread, so verification is
            // handed to the UI thread, which then waits 100 ms via verifyAfterDelay.
            case STICKDEVICE_STATE_CONNECTED:
                // Runs on the UI thread and then waits 100 ms via verifyAfterDelay before
                // verifying.
                this.runOnUiThread(() -> verifyAfterDelay(this, device));
                break;

            case STICKDEVICE_STATE_DISCONNECTED:
                // The stick leaves verifiedDevices, so after a reconnect it goes through
                // verification again.
                verifiedDevices.remove(device);
                eventSink.send(this, "disconnect:" + device.name);
                break;

            case STICKDEVICE_STATE_COMMAND_SEND_COMPLETE:
                eventSink.send(this, "complete:" + ((device != null) ? device.name : null));
                // Only one burned: event follows a zone code write, and it is tied to whichever
                // stick reports completion first.
                if (burnPending)
                {
                    eventSink.send(this, "burned:" + ((device != null) ? device.name : null));
                    burnPending = false;
                }
                break;

        }
    }

    @Override
    public void onVersionReceived(StickDevice device, int version, String cipher)
    {
        Log.v("ADV", "version is " + version + "cipher is " + cipher);
        // Moved onto the UI thread so the cipher check and event send run there.
        this.runOnUiThread(() -> reportVersion(device, this, cipher, version));

    }

    @Override
    public void onAdvertiseReceived(StickDevice device, byte[] advData)
    {
        throw new NotImplementedError(
                "An operation is not implemented: " +
                        "Not yet implemented"
        );
    }

    @Override
    public void onSignalChanged(StickDevice device, int rssi)
    {
        throw new NotImplementedError(
                "An operation is not implemented: " +
                        "Not yet implemented"
        );
    }

    @Override
    public void onModelPercentReceived(StickDevice device, int percent, int useCmd, int model)
    {
        // Two events per callback, for example "modle:ABC,2" followed by "percent:ABC,80".
        eventSink.send(this, "modle:" + ((device != null) ? device.name : null) + ',' + model);
        eventSink.send(this, "percent:" + ((device != null) ? device.name : null) + ',' + percent);
    }

    @Override
    public void onZoneCodeReceived(StickDevice device, int zoneCodeLevel, String zcCode)
    {
        eventSink.send(this, "zc:" + zcCode);
    }
    //endregion

    @Override
    public void onFrameReceived(StickDevice device, byte[] frame, int pid,
                                int voltage_d, int voltage_f,
                                int amp_d, int amp_f)
    {
        throw new NotImplementedError(
                "An operation is not implemented: " +
                        "Not yet implemented"
        );
    }

    @Override
    public void onPacketReceived(StickDevice device, byte[] packet)
    {
        throw new NotImplementedError(
                "An operation is not implemented: " +
                        "Not yet implemented"
        );
    }

    @Override
    public void onUnknownEvent(StickConstants.ClientEvent unknownEvent)
    {
        System.out.print("??");
    }

    public void setStickColor(int color)
    {
        String stickName = "";
        // With no connected sticks nothing is sent.
        if (StickManager.getInstance().getClient().connectedDevices.size() == 0)
            return;

        // Splits the ARGB int into 0–255 channels. The (byte) casts keep the bit pattern, so 255
        // is stored as -1 and 128 as -128.
        final int RED = Color.red(color);
        final int GREEN = Color.green(color);
        final int BLUE = Color.blue(color);
        byte[] data;
        // A control index of -1 means every connected stick. The loop sets the index to each stick
        // in turn before its send, then puts -1 back so a later call takes this branch again.
        if (StickManager.getInstance().getClient().getControlIndex() == -1)
        {
            int size = StickManager.getInstance().getClient().connectedDevices.size();
            for (int i = 0; i < size; i++)
            {
                StickManager.getInstance().getClient().setControlIndex(i);
                stickName = StickManager.getInstance().getClient().connectedDevices.get(i).name;
                // Sticks whose names pass the StringsKt.contains check for "CD", "B5" or "B2" get the 16-byte
                // encrypted packet. All others get the plain 10-byte packet laid out by the
                // StickConstants indices.
                if (StringsKt.contains(stickName, "CD", false) ||
                        StringsKt.contains(stickName, "B5", false) ||
                        StringsKt.contains(stickName, "B2", false))
                {
                    StickClient.hexToBytes("80000080020800000000020212345678");
                    // Encrypted color packet template
                    data = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 18, 52, 86, 120};
                    // The first six bytes of the template become red, green, blue, full brightness
                    // FF and two zero bytes, and the remaining template bytes are kept as they
                    // are.
                    data[0] = (byte) RED;
                    data[1] = (byte) GREEN;
                    data[2] = (byte) BLUE;
                    data[3] = StickClient.hexToBytes("FF")[0];

                    data[4] = StickClient.hexToBytes("00")[0];
                    data[5] = StickClient.hexToBytes("00")[0];
                    // The 16 bytes go to hex text, that text is encrypted with encryptKey, and the
                    // returned hex is turned back into the bytes that are sent.
                    data = StickClient.hexToBytes(StickManager.getInstance().encrypt(StickClient.bytesToHex(data), encryptKey));
                    StickManager.getInstance().getClient().sendEncryptedColor(data);
                    // Skips the plain packet, so each stick gets exactly one of the two formats.
                    continue;
                }

                // Bytes not set through the StickConstants indices stay 0.
                data = new byte[10];
                data[StickConstants.INDEX_RED] = (byte) RED;
                data[StickConstants.INDEX_GREEN] = (byte) GREEN;
                data[StickConstants.INDEX_BLUE] = (byte) BLUE;
                data[StickConstants.INDEX_BRIGHTNESS] = StickClient.hexToBytes("FF")[0];
                data[StickConstants.INDEX_MODE] = StickClient.hexToBytes("00")[0];
                data[StickConstants.INDEX_SPEED] = StickClient.hexToBytes("00")[0];
                StickManager.getInstance().getClient().sendColor(data);
            }
            StickManager.getInstance().getClient().setControlIndex(-1);
        }
        else
        {
            // A non-negative control index picks one stick by its position in connectedDevices.
            // Only that stick gets a packet, chosen with the same name test as the loop.
            int i = StickManager.getInstance().getClient().getControlIndex();
            stickName = StickManager.getInstance().getClient().connectedDevices.get(i).name;
            if (StringsKt.contains(stickName, "CD", false) ||
                    StringsKt.contains(stickName, "B5", false) ||
                    StringsKt.contains(stickName, "B2", false))
            {
                StickClient.hexToBytes("80000080020800000000020212345678");
                // Encrypted color packet template
                data = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 18, 52, 86, 120};
                data[0] = (byte) RED;
                data[1] = (byte) GREEN;
                data[2] = (byte) BLUE;
                data[3] = StickClient.hexToBytes("FF")[0];

                data[4] = StickClient.hexToBytes("00")[0];
                data[5] = StickClient.hexToBytes("00")[0];
                data = StickClient.hexToBytes(StickManager.getInstance().encrypt(StickClient.bytesToHex(data), encryptKey));
                StickManager.getInstance().getClient().sendEncryptedColor(data);
            }
            else
            {
                data = new byte[10];
                data[StickConstants.INDEX_RED] = (byte) RED;
                data[StickConstants.INDEX_GREEN] = (byte) GREEN;
                data[StickConstants.INDEX_BLUE] = (byte) BLUE;

                data[StickConstants.INDEX_BRIGHTNESS] = StickClient.hexToBytes("FF")[0];
                data[StickConstants.INDEX_MODE] = StickClient.hexToBytes("00")[0];
                data[StickConstants.INDEX_SPEED] = StickClient.hexToBytes("00")[0];
                StickManager.getInstance().getClient().sendColor(data);
            }
        }
    }
}
