// Stand-in for the stick SDK (not served): what a scan reports.
package listener;

import com.lumic.StickClient.StickDevice;

import java.util.ArrayList;

public interface StickSignalListener
{
    void onDevicesFound(ArrayList<StickDevice> devices);

    void onSignalChanged(StickDevice device, int rssi);

    void onAdvertiseReceived(StickDevice device, byte[] advData);
}
