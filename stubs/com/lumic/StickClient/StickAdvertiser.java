// Stand-in for the stick SDK's advertiser (not served): while advertising is on, the current
// advertisement reaches the air and every simulated stick in range.
package com.lumic.StickClient;

public final class StickAdvertiser
{
    private final StickClient client;
    private boolean advertising;
    private String advertisement;

    public StickAdvertiser(StickClient client)
    {
        this.client = client;
    }

    public void startAdvertising()
    {
        advertising = true;
        System.out.println("air: advertising on");
        broadcast();
    }

    public void stopAdvertising()
    {
        advertising = false;
        System.out.println("air: advertising off");
    }

    public void advertise(String text)
    {
        advertisement = text;
        broadcast();
    }

    private void broadcast()
    {
        if (advertising && advertisement != null)
        {
            System.out.println("air <- adv " + advertisement);
            for (StickDevice stick : client.devicesInRange)
            {
                stick.received.add("adv " + advertisement);
            }
        }
    }
}
