/*
 * Runs a scripted session against MainActivity for inspection by hand. Lines of the calls file are
 * handled in file order. A stick line only seeds the shared client. Every other line becomes one
 * DartSide.call whose reply, events and state events are printed and then cleared, so each
 * printout belongs to the line above it.
 */
package com.galbetra.stick;

import static org.robolectric.Shadows.shadowOf;

import com.lumic.StickClient.StickDevice;

import core.StickManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not part of the test suite): launches MainActivity as a phone with BLE, then plays
 * the Flutter side from the calls file named by -Dcalls. Each line is "method [argument]" (an
 * integer argument becomes an Integer, "[a,b]" a list, anything else a string, with \r and \n
 * unescaped; quotes keep digits a string), or "stick NAME RSSI VERSION MODEL BATTERY ZONECODE" to
 * place a simulated stick in range. Each reply and event is printed; at the end the activity is
 * destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void run() throws Exception
    {
        DartSide dart = new DartSide(true);
        System.out.println("permissions asked: " + Arrays.toString(shadowOf(dart.controller.get()).getLastRequestedPermission().requestedPermissions));
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls"))))
        {
            String[] parts = line.trim().split(" ", 2);
            // A comment must start in the first column, because the # check reads the untrimmed
            // line.
            if (line.isBlank() || line.startsWith("#"))
            {
                continue;
            }
            System.out.println("> " + line);
            if (parts[0].equals("stick"))
            {
                // Six space-separated fields, in constructor order. Fewer fields, or a non-number
                // where a number is expected, throws and ends the run.
                String[] s = parts[1].split(" ");
                StickManager.getInstance().getClient().devicesInRange.add(new StickDevice(s[0], Integer.parseInt(s[1]),
                        Integer.parseInt(s[2]), Integer.parseInt(s[3]), Integer.parseInt(s[4]), s[5]));
                continue;
            }
            // A line with no argument passes null.
            System.out.println("reply: " + dart.call(parts[0], parts.length < 2 ? null : argument(parts[1])));
            print(dart);
        }
        // Destroying the activity closes the client; the final print shows whatever events arrived
        // by then.
        dart.controller.destroy();
        print(dart);
    }

    /**
     * For example, 12 gives Integer 12, [a,b] gives the list a, b with no trimming, and [] gives a
     * one-element list holding an empty string. "007" gives the string 007, and a\nb gives a real
     * line break.
     */
    private static Object argument(String text)
    {
        if (text.matches("-?\\d+"))
        {
            return Integer.valueOf(text);
        }
        if (text.startsWith("[") && text.endsWith("]"))
        {
            return Arrays.asList(text.substring(1, text.length() - 1).split(","));
        }
        if (text.startsWith("\""))
        {
            text = text.substring(1, text.length() - 1);
        }
        return text.replace("\\r", "\r").replace("\\n", "\n");
    }

    /**
     * Both lists are cleared after printing, so the next line's output holds only its own events.
     */
    private static void print(DartSide dart)
    {
        dart.events.forEach(event -> System.out.println("event: " + event));
        dart.stateEvents.forEach(event -> System.out.println("state event: " + event));
        dart.events.clear();
        dart.stateEvents.clear();
    }
}
