package game;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * Start class. Every start runs the subscription check first; only a valid reply calls launch,
 * which lets the game run. The trial limit (demoMode) is always on.
 */
public class BloonsMIDlet extends MIDlet {
    public static boolean checkingSubscription;
    public static final boolean demoMode = true;
    public static String storeUrl;
    public static boolean buyEnabled;
    public static boolean showBanner;
    public static String url;
    public static boolean urlAvailable;
    public static Vector languages;
    public static String language;
    public static String gameName;
    public static String version;
    public static String vendorName;
    private GameScreen screen;

    /**
     * The first call builds the screen, shows it and starts its frame loop; later calls resume it.
     * The screens are built before it is shown, since showing it sends a size change.
     */
    protected void startApp() {
        if (screen != null) {
            screen.handleEvent(5);
            return;
        }
        checkingSubscription = true;
        gameName = getAppProperty("MIDlet-Name");
        version = getAppProperty("MIDlet-Version");
        vendorName = getAppProperty("MIDlet-Vendor");
        storeUrl = getAppProperty("Store-URL");
        buyEnabled = storeUrl != null && storeUrl.length() > 0;
        showBanner = buyEnabled;
        language = getAppProperty("Language");
        languages = new Vector();
        String list = getAppProperty("Languages");
        for (int i = 0, end; list != null && i < list.length(); i = end + 1) {
            end = list.indexOf(',', i);
            if (end == -1) {
                end = list.length();
            }
            languages.addElement(list.substring(i, end).trim());
        }
        screen = new GameScreen(this);
        screen.subscriptionUrl = getAppProperty("Subscription-URL");
        screen.handleEvent(0);
        Display.getDisplay(this).setCurrent(screen);
        screen.start();
    }

    protected void pauseApp() {
        screen.handleEvent(1);
    }

    protected void destroyApp(boolean unconditional) {
        screen.handleEvent(3);
    }

    // Called by GameScreen once the subscription server answered valid
    public void launch() {
        checkingSubscription = false;
    }
}
