// Stand-in for the stick SDK (not served). Sticks and the air are simulated in memory: the sticks in
// range are the ones placed in devicesInRange, and each answer is posted to the main looper, as a
// radio's would arrive after the call that asked for it.
package com.lumic.StickClient;

import android.os.Handler;
import android.os.Looper;

import core.StickConstants.DeviceState;
import core.StickManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import listener.StickEventListener;
import listener.StickSignalListener;

/**
 * Commands such as colour, show data and zone code reach the connected sticks chosen by the
 * control index, which is all of them at -1 and otherwise only the one at that position; each
 * stick records the command and answers through its own listener or, if it has none, the client's.
 * Reads answer with the values the stick was built with, though a zone-code write replaces the
 * stored code first. Verification needs createVerifyData before checkCipher, because only
 * createVerifyData stores the challenge, and checkCipher returns false while none is stored.
 */
public final class StickClient
{
    private static final int READ_BATTERY_COMMAND = 1;
    private static final int ZONE_CODE_LEVEL = 1;

    /** The simulated sticks in range. */
    public final List<StickDevice> devicesInRange = new ArrayList<>();
    public final List<StickDevice> connectedDevices = new ArrayList<>();
    private StickSignalListener scanListener;
    private StickEventListener eventListener;
    private boolean scanning;
    private int controlIndex = -1;

    public static byte[] hexToBytes(String hex)
    {
        if (hex.length() % 2 != 0)
        {
            throw new IllegalArgumentException("odd hex length: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes)
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
        {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public void setScanListener(StickSignalListener listener)
    {
        scanListener = listener;
    }

    public void setEventListener(StickEventListener listener)
    {
        eventListener = listener;
    }

    public void startScan()
    {
        scanning = true;
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (scanning && scanListener != null)
            {
                scanListener.onDevicesFound(new ArrayList<>(devicesInRange));
            }
        });
    }

    public void stopScan()
    {
        scanning = false;
    }

    public void connect(StickDevice stick)
    {
        if (!connectedDevices.contains(stick))
        {
            connectedDevices.add(stick);
        }
        stick.state = DeviceState.STICKDEVICE_STATE_CONNECTED;
        answer(stick, listener -> listener.onDeviceStateChanged(stick, DeviceState.STICKDEVICE_STATE_CONNECTED));
    }

    public void disconnect(StickDevice stick)
    {
        connectedDevices.remove(stick);
        stick.state = DeviceState.STICKDEVICE_STATE_DISCONNECTED;
        answer(stick, listener -> listener.onDeviceStateChanged(stick, DeviceState.STICKDEVICE_STATE_DISCONNECTED));
    }

    public void disconnectAll()
    {
        for (StickDevice stick : new ArrayList<>(connectedDevices))
        {
            disconnect(stick);
        }
    }

    public void close()
    {
        stopScan();
        disconnectAll();
    }

    public void release()
    {
        scanListener = null;
        eventListener = null;
    }

    public int getControlIndex()
    {
        return controlIndex;
    }

    /** -1 controls every connected stick; another value, that position in connectedDevices. */
    public void setControlIndex(int index)
    {
        controlIndex = index;
    }

    public void setControlDevice(StickDevice stick)
    {
        controlIndex = connectedDevices.indexOf(stick);
    }

    public void sendColor(byte[] data)
    {
        send("color", data);
    }

    public void sendEncryptedColor(byte[] data)
    {
        send("encryptedColor", data);
    }

    public void sendShowData(byte[] data)
    {
        send("showData", data);
    }

    public void writeZoneCode(byte[] code)
    {
        for (StickDevice stick : controlled())
        {
            stick.zoneCode = bytesToHex(code);
        }
        send("zoneCode", code);
    }

    public void readZoneCode()
    {
        for (StickDevice stick : controlled())
        {
            stick.receive("readZoneCode");
            answer(stick, listener -> listener.onZoneCodeReceived(stick, ZONE_CODE_LEVEL, stick.zoneCode));
        }
    }

    public void readBatteryPower()
    {
        for (StickDevice stick : controlled())
        {
            stick.receive("readBattery");
            answer(stick, listener -> listener.onModelPercentReceived(stick, stick.battery, READ_BATTERY_COMMAND, stick.model));
        }
    }

    /** A random challenge, encrypted with the key; the stick answers with a cipher made from it. */
    public byte[] createVerifyData(StickDevice stick, String key)
    {
        if (stick == null)
        {
            return null;
        }
        byte[] challenge = new byte[16];
        new SecureRandom().nextBytes(challenge);
        stick.challenge = bytesToHex(challenge);
        return hexToBytes(StickManager.getInstance().encrypt(stick.challenge, key));
    }

    public void sendVerifyData(StickDevice stick, byte[] data)
    {
        stick.receive("verify " + bytesToHex(data));
        answer(stick, listener -> listener.onVersionReceived(stick, stick.version, bytesToHex(data)));
    }

    public boolean checkCipher(StickDevice stick, String key, String cipher)
    {
        return stick != null && stick.challenge != null
                && StickManager.getInstance().encrypt(stick.challenge, key).equalsIgnoreCase(cipher);
    }

    private void send(String kind, byte[] data)
    {
        for (StickDevice stick : controlled())
        {
            stick.receive(kind + " " + bytesToHex(data));
            answer(stick, listener -> listener.onDeviceStateChanged(stick, DeviceState.STICKDEVICE_STATE_COMMAND_SEND_COMPLETE));
        }
    }

    private List<StickDevice> controlled()
    {
        return controlIndex == -1 ? new ArrayList<>(connectedDevices) : List.of(connectedDevices.get(controlIndex));
    }

    /** Posts the stick's answer to its own listener, or else to the client's. */
    private void answer(StickDevice stick, Consumer<StickEventListener> callback)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            StickEventListener listener = stick.listener != null ? stick.listener : eventListener;
            if (listener != null)
            {
                callback.accept(listener);
            }
        });
    }
}
