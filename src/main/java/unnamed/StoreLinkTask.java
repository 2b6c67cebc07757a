/*
 * Runnable that asks the owner's MIDlet to open BloonsMIDlet.storeUrl through platformRequest and
 * prints the stack trace when no handler can open it.
 */
package unnamed;

import game.BloonsMIDlet;

import javax.microedition.io.ConnectionNotFoundException;

final class StoreLinkTask implements Runnable {
    final MainScreen owner;

    StoreLinkTask(MainScreen owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            MainScreen.getGame(this.owner).midlet.platformRequest(BloonsMIDlet.storeUrl);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
