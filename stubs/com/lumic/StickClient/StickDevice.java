// Stand-in for the stick SDK (not served): a simulated stick in range, which keeps what reached it.
package com.lumic.StickClient;

import core.StickConstants;

import java.util.ArrayList;
import java.util.List;

import listener.StickEventListener;

public final class StickDevice
{
    public final String name;
    public StickConstants.DeviceState state = StickConstants.DeviceState.STICKDEVICE_STATE_DISCONNECTED;
    public final int rssi;
    public StickEventListener listener;

    final int version;
    final int model;
    final int battery;
    String zoneCode;
    String challenge;
    /** Each thing that reached this stick, as "kind HEX". */
    public final List<String> received = new ArrayList<>();

    public StickDevice(String name, int rssi, int version, int model, int battery, String zoneCode)
    {
        this.name = name;
        this.rssi = rssi;
        this.version = version;
        this.model = model;
        this.battery = battery;
        this.zoneCode = zoneCode;
    }

    void receive(String what)
    {
        received.add(what);
        System.out.println("stick " + name + " <- " + what);
    }
}
