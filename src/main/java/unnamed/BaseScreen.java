package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * The frame loop and the link to the MIDlet: lifecycle events, the device-key mapping and the
 * HTTP POST whose reply goes to onSubscriptionResponse.
 */
public abstract class BaseScreen extends FontRenderer implements Runnable {
    protected MIDlet midletRef;
    private volatile boolean running;
    private boolean ready;
    private int frameDelay = 100;
    private int minFrameDelay = 40;
    private long lastFrame;
    private int frameTime;

    public BaseScreen(MIDlet midlet) {
        midletRef = midlet;
    }

    public abstract void update();

    public abstract void onSubscriptionResponse(int code, byte[] body);

    /**
     * 3 stops the loop and ends the MIDlet.
     */
    public void handleEvent(int code) {
        if (code == 3 && running) {
            running = false;
            midletRef.notifyDestroyed();
        }
    }

    public void start() {
        running = true;
        lastFrame = System.currentTimeMillis();
        new Thread(this).start();
    }

    /**
     * One frame at least every minFrameDelay ms; the frame time handed to the game is capped at
     * frameDelay.
     */
    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            frameTime = (int) Math.min(begin - lastFrame, frameDelay);
            lastFrame = begin;
            if (ready) {
                update();
                repaint();
                serviceRepaints();
            }
            long rest = minFrameDelay - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public int getFrameTime() {
        return frameTime;
    }

    public void setFrameDelay(int ms) {
        frameDelay = ms;
    }

    public void setMinFrameDelay(int ms) {
        minFrameDelay = ms;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setFullScreen(boolean full) {
        setFullScreenMode(full);
    }

    protected void showNotify() {
        handleEvent(5);
    }

    protected void hideNotify() {
        handleEvent(1);
    }

    protected void sizeChanged(int w, int h) {
        handleEvent(4);
    }

    // The click sound is left out: a selection makes no sound of its own
    public void onSelectKey() {
    }

    /**
     * Game codes: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, left soft 27, right soft 29. In a level the
     * keypad digits 2 4 5 6 8 give 18 20 21 22 24 and '*' '#' give 3 and 10; in the menu digits, '*'
     * and '#' stay characters.
     */
    protected int mapKey(int keyCode, boolean inLevel) {
        if (keyCode == -6) {
            return 27;
        }
        if (keyCode == -7) {
            return 29;
        }
        if (inLevel) {
            int at = "24568*#".indexOf(keyCode);
            if (at >= 0) {
                return new int[]{18, 20, 21, 22, 24, 3, 10}[at];
            }
        } else if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case LEFT:
                    return 2;
                case RIGHT:
                    return 5;
                case DOWN:
                    return 6;
                case FIRE:
                    return 8;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    /**
     * POSTs to url on its own thread; headers are "Name: value" lines ending in CR LF. A failure
     * answers with code -1.
     */
    public void postRequest(final String url, final String headers) {
        new Thread() {
            public void run() {
                int code = -1;
                byte[] body = null;
                try {
                    HttpConnection c = (HttpConnection) Connector.open(url);
                    c.setRequestMethod(HttpConnection.POST);
                    for (int i = 0, end; (end = headers.indexOf("\r\n", i)) != -1; i = end + 2) {
                        int colon = headers.indexOf(':', i);
                        c.setRequestProperty(headers.substring(i, colon), headers.substring(colon + 1, end).trim());
                    }
                    OutputStream out = c.openOutputStream();
                    out.close();
                    code = c.getResponseCode();
                    InputStream in = c.openInputStream();
                    body = ResourceManager.readAll(in);
                    in.close();
                    c.close();
                } catch (Exception e) {
                    code = -1;
                }
                onSubscriptionResponse(code, body);
            }
        }.start();
    }
}
