package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * An object that drifts across the upper part of the background, from one side to the other,
 * drawn with one of the first three HUD sprites (MainScreen.hudSprites 0 to 2; sprite 3 is the
 * level grid's icon). It is active from spawn until it has left the screen.
 */
public class Unit {
    private static final Random random = new Random();
    private boolean active;
    private int sprite;
    private int x;
    private int y;
    private int speedX;
    private int speedY;
    private int ticks;

    public boolean isActive() {
        return this.active;
    }

    /**
     * Starts just outside the left or right edge, 10 to 99 px below the top, moving 1 to 3 px
     * per update towards the other edge. Nothing happens before the sprites are loaded.
     */
    public void spawn() {
        if (MainScreen.hudSprites == null) {
            return;
        }
        this.sprite = random.nextInt(3);
        Sprite s = MainScreen.hudSprites[this.sprite];
        this.speedX = 1 + random.nextInt(3);
        if (random.nextInt(2) == 0) {
            this.x = -s.getFrameWidth(0);
        } else {
            this.x = GameScreen.designWidth;
            this.speedX = -this.speedX;
        }
        this.y = 10 + random.nextInt(GameScreen.centerY >> 1);
        this.speedY = random.nextInt(3) - 1;
        this.ticks = 0;
        this.active = true;
    }

    /** Moves on; it rises or sinks 1 px every fourth update. */
    public void update() {
        this.x += this.speedX;
        this.ticks++;
        if ((this.ticks & 3) == 0) {
            this.y += this.speedY;
        }
        Sprite s = MainScreen.hudSprites[this.sprite];
        if (this.x > GameScreen.designWidth || this.x < -s.getFrameWidth(0)
                || this.y > GameScreen.designHeight || this.y < -s.getFrameHeight(0)) {
            this.active = false;
        }
    }

    public void paint(Graphics g) {
        if (this.active) {
            MainScreen.hudSprites[this.sprite].draw(g, this.x, this.y, 0);
        }
    }
}
