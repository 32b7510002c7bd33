// Stand-in for the stick SDK (not served): what a connected stick and the client report.
package listener;

import com.lumic.StickClient.StickDevice;

import core.StickConstants;

public interface StickEventListener
{
    void onDeviceStateChanged(StickDevice device, StickConstants.DeviceState state);

    void onVersionReceived(StickDevice device, int version, String cipher);

    void onModelPercentReceived(StickDevice device, int percent, int useCmd, int model);

    void onZoneCodeReceived(StickDevice device, int zoneCodeLevel, String zcCode);

    void onFrameReceived(StickDevice device, byte[] frame, int pid, int voltage_d, int voltage_f, int amp_d, int amp_f);

    void onPacketReceived(StickDevice device, byte[] packet);

    void onUnknownEvent(StickConstants.ClientEvent unknownEvent);
}
