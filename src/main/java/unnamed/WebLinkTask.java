/*
 * Runnable that asks the owner's MIDlet to open BloonsMIDlet.url through platformRequest and
 * prints the stack trace when no handler can open it.
 */
package unnamed;

import game.BloonsMIDlet;

import javax.microedition.io.ConnectionNotFoundException;

final class WebLinkTask implements Runnable {
    final MainScreen owner;

    WebLinkTask(MainScreen owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            MainScreen.getGame(this.owner).midlet.platformRequest(BloonsMIDlet.url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }

    }
}
