/*
 * Starts the game against a refused subscription and checks that it stays in demo mode with
 * subscription state 2 and shows the invalid-subscription message. It then checks that a tap ends
 * the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import game.BloonsMIDlet;

public class SubscriptionTest {
    @Test
    public void refusedSubscriptionShowsInvalidAndATapEndsTheMidlet() throws Exception {
        GameHost.start();
        assertTrue(BloonsMIDlet.checkingSubscription);
        GameHost.waitFor(() -> GameScreen.subscriptionState == 2);
        assertTrue(BloonsMIDlet.checkingSubscription);
        assertTrue(BloonsMIDlet.demoMode);
        // The pause checks that state 2 holds rather than passing by.
        Thread.sleep(200);
        assertEquals(2, GameScreen.subscriptionState);
        assertTrue(TextRecorder.paint(GameHost.screen).contains("Invalid subscription"));
        assertTrue(TextRecorder.paint(GameHost.screen).contains("Tap to exit"));

        GameHost.display().pointerPressed(320, 180);
        // A null MIDlet context is taken as the MIDlet having ended.
        GameHost.waitFor(() -> MIDletBridge.getMIDletContext(GameHost.midlet) == null);
    }
}
