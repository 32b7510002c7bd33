/*
 * Tests MainActivity's utils channel end to end against the in-memory stick client. Each test
 * places two sticks in range and launches the activity through DartSide. It then calls methods by
 * name and checks the replies, the lines each stick received and the events sent back. The client
 * comes from the StickManager singleton, so its lists and control index would carry over from one
 * test to the next. placeSticks resets them before each launch, and close destroys the activity
 * afterwards.
 */
package com.galbetra.stick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.lumic.StickClient.StickClient;
import com.lumic.StickClient.StickDevice;

import core.StickConstants;
import core.StickManager;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Must be the key MainActivity encrypts with, since the tests decrypt sent packets with it and
     * expect the plaintext back.
     */
    private static final String KEY = "YOUR_ENCRYPTION_KEY";
    /**
     * The shared client, used directly to seed sticks and to inspect connections.
     */
    private final StickClient client = StickManager.getInstance().getClient();
    /**
     * The arguments are name, rssi, version, model, battery and zone code. AA01 receives plain
     * colour packets and CD02 encrypted ones.
     */
    private final StickDevice plain = new StickDevice("AA01", -60, 3, 7, 80, "0011");
    private final StickDevice encrypted = new StickDevice("CD02", -70, 4, 8, 55, "0022");
    private DartSide dart;

    @Before
    public void placeSticks()
    {
        // Both lists are emptied and control goes back to every stick, because the singleton keeps
        // the previous test's state.
        client.devicesInRange.clear();
        client.connectedDevices.clear();
        client.devicesInRange.addAll(List.of(plain, encrypted));
        client.setControlIndex(-1);
        dart = new DartSide(true);
    }

    @After
    public void close()
    {
        // Skipped when a test already destroyed the activity itself, as
        // launchAsksPermissionsAndAnswersCallsAndDestroyClosesClient does.
        if (!dart.controller.get().isDestroyed())
        {
            dart.controller.destroy();
        }
    }

    /**
     * Connects both sticks after a scan, then clears the verify packets and the scan, verify and
     * version events, so each test sees only its own traffic; stateEvents are left as they are.
     */
    private void connectBoth()
    {
        dart.call("startScan", null);
        dart.call("connect", "AA01");
        dart.call("connect", "CD02");
        plain.received.clear();
        encrypted.received.clear();
        dart.events.clear();
    }

    /**
     * Returns the newest line a stick received, or null when it received none.
     */
    private static String last(StickDevice stick)
    {
        return stick.received.isEmpty() ? null : stick.received.get(stick.received.size() - 1);
    }

    @Test
    public void launchAsksPermissionsAndAnswersCallsAndDestroyClosesClient()
    {
        // Launch must request exactly these four permissions, in this order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(shadowOf(dart.controller.get()).getLastRequestedPermission().requestedPermissions));
        // Nothing has been scanned yet, so the list is an empty JSON array.
        assertEquals("[]", dart.call("getStickList", null));
        dart.call("startScan", null);
        dart.call("connect", "AA01");
        // Destroying the activity must close the client, which drops the AA01 connection.
        dart.controller.destroy();
        assertTrue(client.connectedDevices.isEmpty());
    }

    @Test
    public void launchWithoutBleToastsAndFinishes()
    {
        // A second activity launched without the BLE feature toasts and finishes during setup;
        // dart still holds the first activity, which close destroys.
        DartSide noBle = new DartSide(false);
        assertEquals("Not support Bluetooth", ShadowToast.getTextOfLatestToast());
        assertTrue(noBle.controller.get().isFinishing());
    }

    @Test
    public void advertisingGoesOnAndOff()
    {
        assertEquals("ok", dart.call("startADV", null));
        // While advertising is on, advColor reaches every stick in range, giving AA01 one line.
        // After stopADV, a second colour adds nothing, so the count stays at 1.
        dart.call("advColor", "FF0000");
        assertEquals(1, plain.received.size());
        assertEquals("ok", dart.call("stopADV", null));
        dart.call("advColor", "00FF00");
        assertEquals(1, plain.received.size());
    }

    @Test
    public void scanReportsSticksInRange()
    {
        // Each stick becomes {name,state,rssi}, in range order. The same JSON is sent once as a
        // "stick:" event and returned again by getStickList.
        String json = "[{\"name\":\"AA01\",\"state\":\"STICKDEVICE_STATE_DISCONNECTED\",\"rssi\":-60},"
                + "{\"name\":\"CD02\",\"state\":\"STICKDEVICE_STATE_DISCONNECTED\",\"rssi\":-70}]";
        assertEquals("ok", dart.call("startScan", null));
        assertEquals(List.of("stick:" + json), dart.events);
        assertEquals(json, dart.call("getStickList", null));
        assertEquals("ok", dart.call("stopScan", null));
    }

    @Test
    public void connectVerifiesAndReportsVersion()
    {
        dart.call("startScan", null);
        assertEquals("ok", dart.call("connect", "AA01"));
        // Connecting gives exactly one state event and sends a verify packet to the stick.
        assertEquals(List.of("stateEvent:STICKDEVICE_STATE_CONNECTED"), dart.stateEvents);
        assertTrue(last(plain).startsWith("verify "));
        // events[0] is the scan's stick: report. It is followed by verify:AA01 and then
        // version:AA01,3, where 3 is AA01's version.
        assertEquals(List.of("verify:AA01", "version:AA01,3"), dart.events.subList(1, 3));
        // Only connected sticks are listed, now in the connected state.
        assertEquals("[{\"name\":\"AA01\",\"state\":\"STICKDEVICE_STATE_CONNECTED\",\"rssi\":-60}]",
                dart.call("getConnectedDeviceList", null));
        // AA01's link drops: connecting CD02 reconnects AA01 and still verifies CD02
        plain.state = StickConstants.DeviceState.STICKDEVICE_STATE_DISCONNECTED;
        dart.call("connect", "CD02");
        assertTrue(dart.events.contains("verify:CD02"));
    }

    @Test
    public void connectRejectsMissingAndUnknownNames()
    {
        dart.call("startScan", null);
        // A null name is refused with Parameters Error. An unknown name gets its own message and
        // connects nothing, so only AA01 stays connected.
        assertEquals("Parameters Error", dart.call("connect", null));
        dart.call("connect", "AA01");
        assertEquals("找不到裝置", dart.call("connect", "ZZ99"));
        assertEquals(1, client.connectedDevices.size());
    }

    @Test
    public void disconnectOneOrAll()
    {
        connectBoth();
        // Naming AA01 removes only that stick, leaving CD02, and reports disconnect:AA01 as the
        // only event.
        assertEquals("ok", dart.call("disConnect", "AA01"));
        assertEquals(List.of(encrypted), client.connectedDevices);
        assertTrue(dart.stateEvents.contains("stateEvent:STICKDEVICE_STATE_DISCONNECTED"));
        assertEquals(List.of("disconnect:AA01"), dart.events);
        assertEquals("ok", dart.call("disConnectAll", null));
        assertTrue(client.connectedDevices.isEmpty());
        dart.call("connect", "AA01");
        // With an empty name, the one connected stick is still disconnected.
        assertEquals("ok", dart.call("disConnect", ""));
        assertTrue(client.connectedDevices.isEmpty());
    }

    @Test
    public void controlChoosesTheStick()
    {
        connectBoth();
        // Index 1 is CD02, the second in connectedDevices, so this colour reaches only the
        // encrypted stick.
        assertEquals("ok", dart.call("controlDeviceSelect", 1));
        dart.call("setColorString", "FF0000");
        assertTrue(plain.received.isEmpty());
        // Choosing by name sets control to AA01's position, 0.
        assertEquals("ok", dart.call("setControlDevice", "AA01"));
        dart.call("setColorString", "00FF00");
        assertEquals(1, encrypted.received.size());
        // The 6-digit colour becomes 10 bytes: 00 FF 00 for red, green and blue, FF at byte 3
        // (INDEX_BRIGHTNESS), then six zero bytes.
        assertEquals("color 00FF00FF000000000000", last(plain));
        // Control goes back to every stick, so each gets one more line: two for CD02 and two for
        // AA01.
        assertEquals("ok", dart.call("setControlALL", null));
        dart.call("setColorString", "0000FF");
        assertEquals(2, encrypted.received.size());
        assertEquals(2, plain.received.size());
    }

    @Test
    public void colorIsPlainOrEncryptedByName()
    {
        connectBoth();
        // The argument 80FF8000 becomes the plain packet FF8000FF000000000000 for AA01. CD02 gets
        // the same 10 bytes followed by 020212345678, encrypted with KEY.
        assertEquals("ok", dart.call("setColor", List.of("0", "80FF8000")));
        assertEquals("color FF8000FF000000000000", last(plain));
        String packet = last(encrypted).substring("encryptedColor ".length());
        assertEquals("FF8000FF000000000000020212345678", StickManager.getInstance().decrypt(packet, KEY));
        // One complete event arrives per stick, in connection order.
        assertEquals(List.of("complete:AA01", "complete:CD02"), dart.events);
    }

    @Test
    public void colorRejectsBadInput()
    {
        connectBoth();
        // A one-element list answers false, a null colour in a two-element list gives Parameters
        // Error, and a null string answers false; none of these sends anything to AA01.
        assertEquals(false, dart.call("setColor", List.of("0")));
        assertEquals("Parameters Error", dart.call("setColor", Arrays.asList("0", null)));
        assertEquals(false, dart.call("setColorString", null));
        assertTrue(plain.received.isEmpty());
    }

    @Test
    public void showDataGoesByModeToAirOrStick()
    {
        connectBoth();
        dart.call("startADV", null);
        // In funfest mode with advertising on, show data goes on the air unencrypted, unlike
        // advColor. In solo mode it goes to the controlled sticks as showData.
        assertEquals("ok", dart.call("setMode", "funfest"));
        assertEquals("ok", dart.call("playYoutubeWidthADV", "0102"));
        assertEquals("adv 0102", last(plain));
        dart.call("setMode", "solo");
        dart.call("playYoutubeWidthADV", "0304");
        assertEquals("showData 0304", last(plain));
        assertEquals("ok", dart.call("playYoutubeWidthStick", "0506"));
        assertEquals("showData 0506", last(plain));
        // CD02 receives the bytes unchanged, as showData.
        assertEquals("ok", dart.call("setEncryptShowData", "0708"));
        assertEquals("showData 0708", last(encrypted));
        dart.call("stopADV", null);
    }

    @Test
    public void batteryAnswerGivesModelThenPercent()
    {
        connectBoth();
        // Only AA01, at index 0, is read. Model 7 arrives before battery 80, under the event names
        // modle and percent.
        dart.call("controlDeviceSelect", 0);
        assertEquals(true, dart.call("getBatteryPower", null));
        assertEquals(List.of("modle:AA01,7", "percent:AA01,80"), dart.events);
    }

    @Test
    public void zoneCodeIsReadAndBurned()
    {
        connectBoth();
        dart.call("controlDeviceSelect", 1);
        // Reads CD02's zone code 0022 as a single zc: event.
        assertEquals("ok", dart.call("getZoneCode", null));
        assertEquals(List.of("zc:0022"), dart.events);
        // Burning ABCD into CD02 reports complete and then burned. A second read returns the new
        // code as the fourth event.
        assertEquals(true, dart.call("setZoneCode", List.of("ABCD", "CD02")));
        assertEquals(List.of("zc:0022", "complete:CD02", "burned:CD02"), dart.events);
        dart.call("getZoneCode", null);
        assertEquals("zc:ABCD", dart.events.get(3));
    }

    @Test
    public void zoneCodeNeedsAConnectedName()
    {
        connectBoth();
        // A name that is not connected, or no name at all, answers false, and nothing reaches
        // AA01.
        assertEquals(false, dart.call("setZoneCode", List.of("ABCD", "ZZ99")));
        assertEquals(false, dart.call("setZoneCode", List.of("ABCD")));
        assertTrue(plain.received.isEmpty());
    }

    @Test
    public void decryptReadsEvenLinesAndCopiesOddOnes()
    {
        String line = StickManager.getInstance().encrypt("1E2C35", KEY);
        // The first line, encrypted from 1E2C35, decrypts to 30. The second line is copied as is.
        // The third line, XYZ, is not hex and gives 0. Every output line ends in \r\n.
        assertEquals("30\r\nkeep\r\n0\r\n", dart.call("decrypt", line + "\r\nkeep\r\nXYZ"));
        String text = StickManager.getInstance().encrypt("48656C6C6F", KEY);
        // decryptNew returns the plaintext hex of a single encrypted string.
        assertEquals("48656C6C6F", dart.call("decryptNew", text));
    }

    @Test
    public void advColorIsEncryptedWithTheKey()
    {
        dart.call("startADV", null);
        assertEquals("ok", dart.call("advColor", "FF8000"));
        // The advertisement is the colour encrypted with KEY, so decrypting it gives back FF8000.
        assertEquals("FF8000", StickManager.getInstance().decrypt(last(plain).substring("adv ".length()), KEY));
        dart.call("stopADV", null);
    }

    @Test
    public void unknownOrNullMethodAnswersFalse()
    {
        // Unknown and null method names answer false; setBrightness is a known name with a fixed
        // reply.
        assertEquals(false, dart.call("fly", null));
        assertEquals(false, dart.call(null, null));
        assertEquals("no impletement yet", dart.call("setBrightness", null));
    }
}
