package unnamed;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import game.BloonsMIDlet;

/**
 * Starts the program as its host does: the subscription stand-in on a free local port, then the
 * start class in a headless MicroEmulator with game.jad pointed at that port.
 */
final class GameHost {
    static Process standIn;
    static BloonsMIDlet midlet;
    static GameScreen screen;

    static GameScreen start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SubscriptionServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        standIn.getInputStream().read();
        String jad = new String(Files.readAllBytes(Paths.get("game.jad")), StandardCharsets.UTF_8)
                .replaceAll("Subscription-URL: .*", "Subscription-URL: http://localhost:" + port + "/subscription");
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--propertiesjad", file.getPath(), "--resizableDevice", "640", "360",
                "--appclassloader", "system", BloonsMIDlet.class.getName()});
        midlet = (BloonsMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> display().getCurrent() != null);
        screen = (GameScreen) display().getCurrent();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        return screen;
    }

    /**
     * Starts the program, waits for the stand-in's refusal, then clears the check as a test may:
     * the game runs behind it with the trial limit on.
     */
    static GameScreen startBehindCheck() throws Exception {
        start();
        waitFor(() -> GameScreen.subscriptionState == 2);
        BloonsMIDlet.checkingSubscription = false;
        return screen;
    }

    /**
     * startBehindCheck with the title and splash delays cut and the loading bar filled at a fast
     * frame rate (the game's 40 ms is restored once it is full); returns at the loader (state 2).
     */
    static GameScreen startAtLoader() throws Exception {
        MainScreen.titleDelay = 0;
        MainScreen.splashDelay = 0;
        startBehindCheck();
        screen.setMinFrameDelay(2);
        waitFor(() -> screen.menuScreen.state != 0);
        screen.setMinFrameDelay(40);
        waitFor(() -> screen.menuScreen.state == 2);
        return screen;
    }

    /** From the language menu (state 4): English, no sound, then the main menu on Play (state 7). */
    static void toMainMenu() throws Exception {
        waitFor(() -> screen.menuScreen.state == 4);
        key(-6);
        waitFor(() -> screen.menuScreen.state == 5 && screen.menuScreen.slideX == 0);
        key(-7);
        waitFor(() -> screen.menuScreen.state == 6);
        key(-5);
        waitFor(() -> screen.menuScreen.state == 7);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** A key's press and release as the device sends them. */
    static void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(120);
        display().keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** A tap's press and release as the device sends them. */
    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(120);
        display().pointerReleased(x, y);
        Thread.sleep(120);
    }

    /** The canvas turned to the given size, as the host's window resize does. */
    static void resize(int width, int height) {
        J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        device.setDisplayRectangle(new Rectangle(0, 0, width, height));
        device.setDisplayPaintable(new Rectangle(0, 0, width, height));
        display().sizeChanged();
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    private GameHost() {
    }
}
