// Stand-in for the stick SDK (not served): the states and packet layout that the app names.
package core;

public final class StickConstants
{
    /** Positions inside the plain 10-byte colour packet. */
    public static final int INDEX_RED = 0;
    public static final int INDEX_GREEN = 1;
    public static final int INDEX_BLUE = 2;
    public static final int INDEX_BRIGHTNESS = 3;
    public static final int INDEX_MODE = 4;
    public static final int INDEX_SPEED = 5;

    public enum DeviceState
    {
        STICKDEVICE_STATE_DISCONNECTED,
        STICKDEVICE_STATE_CONNECTED,
        STICKDEVICE_STATE_COMMAND_SEND_COMPLETE
    }

    public enum ClientEvent
    {
    }
}
