/*
 * Runs the whole game on one thread: each pass reads the keys, advances the current mode (title
 * menu, play, pause or game over), then redraws and flushes the canvas before sleeping 30 ms.
 * During play the player turns and charges a pitchfork, releases it to slide across a bounded
 * square field, and collects hay bales. Each bale adds time to a countdown and makes the countdown
 * drain faster, and the round ends when it reaches zero. Hay, particles, camera and score live in
 * fields that the update step changes and the render step reads later in the same pass.
 */
package hf.piercecharge;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Moves itself forward from run() on the thread the constructor starts, drawing through the
 * off-screen buffer from getGraphics() and flushGraphics().
 */
public class MainCanvas extends GameCanvas implements Runnable {
    private Image pitchfork, background, floor, hayImage, flyHayImage, particleImage, fireParticleImage, titleImage, fenceImage, titleImageScaled;
    private boolean running = true;
    /**
     * Aim in degrees, kept in 0..355 in steps of 5; 270 points up because screen y grows downward
     * and sin(270°) is -1.
     */
    private int angle = 270;
    /**
     * Pitchfork position and velocity in world units, where the world spans 0..WORLD_W by
     * 0..WORLD_H.
     */
    private double px, py, vx, vy;
    /**
     * Ranges 0..100 and doubles as the percent shown on the power bar.
     */
    private int charge = 0;
    /**
     * Camera centre in world units; it eases toward the pitchfork each tick and is the world point
     * drawn at the screen centre.
     */
    private double camX, camY;
    private final int WORLD_W = 1345, WORLD_H = 1345, TILE_SIZE = 100;
    /**
     * Offset in pixels that shakes the pitchfork along its aim while charging, swinging between
     * about -10 and 10.
     */
    private double chargeAnimOffset = 0, chargeAnimDirection = -1;

    private Vector hayObjects;
    private Vector particles;
    private Random random;

    private int hayCounter = 0;
    private int hayHighScore = 0;

    /**
     * Holds one of the STATE_ values below and selects both the update branch and the overlay
     * drawn in run().
     */
    private int gameState;
    private int menuSelection = 0, pauseMenuSelection = 0, gameOverMenuSelection = 0;
    private static final int STATE_MENU = 0, STATE_PLAYING = 1, STATE_PAUSED = 2, STATE_GAMEOVER = 3;
    private static final String[] MENU_ITEMS = {"Play", "Exit"};
    private static final String[] PAUSE_MENU_ITEMS = {"Resume", "Restart", "Back to Menu"};
    private static final String[] GAMEOVER_MENU_ITEMS = {"Restart", "Back to Menu"};

    private long gameTime = 0;
    /**
     * Ticks are run() passes, and the HUD divides by 30 to show whole seconds.
     */
    private double timerInTicks = 900; // 30 seconds

    /**
     * Count of collected bales that speed up the timer, capped at MAX_HAY_SPEED_UPS.
     */
    private int haySpeedUps = 0;

    /**
     * Previous-pass key states used for edge detection, so a held key moves a menu cursor only
     * once.
     */
    private boolean upPressedLastFrame, downPressedLastFrame, firePressedLastFrame, pausePressedLastFrame, leftPressedLastFrame, rightPressedLastFrame;
    /**
     * Last raw key code from keyPressed, consumed and cleared by the next pass of run().
     */
    private int pressedKeyCode;

    /**
     * Guards against starting a second charge sound while one is already held in chargePlayer.
     */
    private boolean isChargingSoundPlaying = false;
    /**
     * Until the first bale is taken, spawnHay keeps new bales out of the circle around the start
     * point.
     */
    private boolean firstHayCollected = false;
    private Player chargePlayer;
    private boolean chargeSoundLoopingEnabled = true;

    /**
     * While true, turning and charging are ignored; it clears once the slide has slowed to under 1
     * unit per tick on both axes.
     */
    private boolean isPitchforkFlying = false;

    /**
     * A bale sits still until hit, then rises at vy per tick until the play loop removes it above
     * the world.
     */
    private class Hay {
        public double x, y;
        public double vy = 0;
        public int state;

        public static final int STATE_NORMAL = 0;
        public static final int STATE_FLYING = 1;

        public Hay(double x, double y) {
            this.x = x;
            this.y = y;
            this.state = STATE_NORMAL;
        }

        public void update() {
            if (state == STATE_FLYING) {
                y += vy;
            }
        }
    }

    /**
     * A short-lived sprite with gravity; hay bursts scatter in any direction, fire sparks follow
     * the aim and inherit the pitchfork's velocity.
     */
    private class Particle {
        public double x, y, vx, vy;
        public int lifetime;
        public int type;

        public Particle(double x, double y, int type) {
            this.x = x;
            this.y = y;
            this.type = type;
            if (type == PARTICLE_TYPE_HAY) {
                // Random direction over the full circle with speed below 5 spreads the burst
                // evenly around the bale.
                double angle = random.nextDouble() * 2 * Math.PI;
                double speed = random.nextDouble() * 5;
                vx = Math.cos(angle) * speed;
                vy = Math.sin(angle) * speed;
                lifetime = PARTICLE_LIFETIME;
            } else if (type == PARTICLE_TYPE_FIRE) {
                // Uses the outer aim angle and velocity, shadowing the local angle name, so sparks
                // trail from the moving pitchfork.
                double angle = Math.toRadians(MainCanvas.this.angle);
                double speed = random.nextDouble() * 8;
                vx = Math.cos(angle) * speed + MainCanvas.this.vx;
                vy = Math.sin(angle) * speed + MainCanvas.this.vy;
                lifetime = FIRE_PARTICLE_LIFETIME;
            }
        }

        public void update() {
            x += vx;
            y += vy;
            // Adds 0.5 of downward speed per tick so particles arc downward.
            vy += 0.5;
            lifetime--;
        }
    }

    private static final int HAY_WIDTH = 100, HAY_HEIGHT = 100;
    private static final int PARTICLE_LIFETIME = 25;
    private static final int FIRE_PARTICLE_LIFETIME = 10;
    private static final int NUM_HAY = 10;
    private static final int PARTICLE_TYPE_HAY = 0;
    private static final int PARTICLE_TYPE_FIRE = 1;
    /**
     * Measured in world units from the world centre to a bale's top-left corner.
     */
    private static final int NO_SPAWN_RADIUS = 200;
    /**
     * With 7 speed-ups the timer drains at 1.35 ticks per pass instead of 1.
     */
    private static final int MAX_HAY_SPEED_UPS = 7;
    private Image fenceImageRotated;
    private final MIDlet midlet;

    public MainCanvas(MIDlet midlet) {
        // Passing true suppresses key events for game-action keys, so those are read through
        // getKeyStates in run().
        super(true);
        this.midlet = midlet;
        // Any load failure skips the rest of this block, leaving those images null; some draw
        // calls check for null and others use the image directly.
        try {
            Image pitchforkTemp = Image.createImage("/pitchfork.png");
            // Halves the pitchfork art with scaleImage, e.g. 64x32 becomes 32x16.
            pitchfork = scaleImage(pitchforkTemp, pitchforkTemp.getWidth() / 2, pitchforkTemp.getHeight() / 2);
            background = Image.createImage("/background.png");
            floor = Image.createImage("/floor.png");
            hayImage = Image.createImage("/hay.png");
            flyHayImage = Image.createImage("/flyhay.png");
            particleImage = Image.createImage("/phay.png");
            fireParticleImage = Image.createImage("/pfire.png");
            titleImage = Image.createImage("/title.png");
            fenceImage = Image.createImage("/fence.png");
            titleImageScaled = scaleImage(titleImage, titleImage.getWidth() / 2, titleImage.getHeight() / 2);

            // The side fences reuse the top fence art turned a quarter turn.
            fenceImageRotated = rotateImage(fenceImage, 90);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Integer division puts the start at 672,672 for a 1345-unit world.
        px = WORLD_W / 2;
        py = WORLD_H / 2;
        camX = px;
        camY = py;
        this.hayObjects = new Vector();
        this.particles = new Vector();
        this.random = new Random();
        gameState = STATE_MENU;
        // The game loop starts here, so all fields above must be set before this line.
        new Thread(this).start();
    }

    private void spawnHay() {
        // Rejection sampling: positions too near the centre before the first collection are
        // discarded and drawn again until the vector holds NUM_HAY bales.
        while (hayObjects.size() < NUM_HAY) {
            // Keeps every bale fully inside the world, since x is below WORLD_W - HAY_WIDTH.
            int hx = random.nextInt(WORLD_W - HAY_WIDTH);
            int hy = random.nextInt(WORLD_H - HAY_HEIGHT);
            double dx = hx - WORLD_W / 2.0;
            double dy = hy - WORLD_H / 2.0;
            double distance = Math.sqrt(dx * dx + dy * dy);
            if (!firstHayCollected && distance < NO_SPAWN_RADIUS) {
                continue;
            }
            hayObjects.addElement(new Hay(hx, hy));
        }
    }

    /**
     * Plays a WAV resource and returns its Player, or null if creation or playback throws. Looping
     * players run until stopSound closes them; one-shot players close themselves on END_OF_MEDIA,
     * so callers may drop the return value.
     */
    private Player playSound(String resource, boolean loop) {
        try {
            Player p = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/x-wav");
            p.realize();
            // A loop count of -1 repeats indefinitely, so the caller must keep the player to stop
            // it.
            if (loop) p.setLoopCount(-1);
            else p.addPlayerListener(new PlayerListener() {
                public void playerUpdate(Player player, String event, Object eventData) {
                    if (PlayerListener.END_OF_MEDIA.equals(event)) player.close();
                }
            });
            p.prefetch();
            p.start();
            return p;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stops and releases only the looping charge sound; one-shot sounds are left to close
     * themselves.
     */
    private void stopSound() {
        if (chargePlayer != null) {
            try {
                chargePlayer.stop();
                chargePlayer.close();
            } catch (MediaException e) {
                e.printStackTrace();
            }
            // Cleared even after an exception so the next charge starts a new player.
            chargePlayer = null;
        }
    }

    /**
     * Restores every per-round value for a fresh round while leaving hayHighScore and the menu
     * cursors untouched.
     */
    private void resetGame() {
        hayCounter = 0;
        gameTime = 0;
        timerInTicks = 900;
        haySpeedUps = 0;
        hayObjects.removeAllElements();
        particles.removeAllElements();
        px = WORLD_W / 2;
        py = WORLD_H / 2;
        vx = 0;
        vy = 0;
        charge = 0;
        camX = px;
        camY = py;
        angle = 270;
        firstHayCollected = false;
        isPitchforkFlying = false;
        // Runs after the vector is cleared and firstHayCollected is reset, so all NUM_HAY bales
        // respect the start exclusion zone.
        spawnHay();
    }

    /**
     * Handles only 90 degrees; any other value returns the source image as is.
     */
    private Image rotateImage(Image source, int degrees) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] rgbArray = new int[width * height];
        source.getRGB(rgbArray, 0, width, 0, 0, width, height);
        int[] rotatedArray = new int[width * height];
        if (degrees == 90) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Source pixel (x, y) lands at column height-1-y and row x of an image height
                    // wide and width tall, a clockwise quarter turn; the top-left pixel of a 4x2
                    // image ends at column 1, row 0.
                    rotatedArray[x * height + (height - y - 1)] = rgbArray[y * width + x];
                }
            }
            return Image.createRGBImage(rotatedArray, height, width, true);
        }
        return source;
    }

    /**
     * Runs on the event thread; run() reads and clears the code once per pass.
     */
    protected void keyPressed(int keyCode) {
        pressedKeyCode = keyCode;
    }

    public void run() {
        Graphics g = getGraphics();
        // Loops until running is set false by Exit on the title menu, then notifies the MIDlet it
        // is destroyed.
        while (running) {
            // --- Input Handling ---
            int keys = getKeyStates();
            boolean upPressed = (keys & GameCanvas.UP_PRESSED) != 0;
            boolean downPressed = (keys & GameCanvas.DOWN_PRESSED) != 0;
            boolean firePressed = (keys & GameCanvas.FIRE_PRESSED) != 0;
            // Combines the raw key code with the bit test on getKeyStates; playing only pauses
            // when no direction or fire key is also down.
            boolean pausePressed = pressedKeyCode == GameCanvas.KEY_NUM5 || pressedKeyCode == GameCanvas.KEY_POUND || (keys & ~(GameCanvas.UP_PRESSED | GameCanvas.LEFT_PRESSED)) != 0;
            // Clearing here makes a raw key press count for one pass only.
            pressedKeyCode = 0;
            boolean leftPressed = (keys & GameCanvas.LEFT_PRESSED) != 0;
            boolean rightPressed = (keys & GameCanvas.RIGHT_PRESSED) != 0;

            // --- Update Logic based on state ---
            if (gameState == STATE_MENU) {
                // Adding the length before the modulo keeps the index non-negative, so Up from
                // item 0 wraps to the last item.
                if (upPressed && !upPressedLastFrame) menuSelection = (menuSelection - 1 + MENU_ITEMS.length) % MENU_ITEMS.length;
                if (downPressed && !downPressedLastFrame) menuSelection = (menuSelection + 1) % MENU_ITEMS.length;
                if (firePressed && !firePressedLastFrame) {
                    // resetGame runs on Play so a round always starts with fresh bales and a full
                    // timer.
                    if (menuSelection == 0) { gameState = STATE_PLAYING; resetGame(); }
                    else if (menuSelection == 1) running = false;
                }
            }
            else if (gameState == STATE_PLAYING) {
                // Edge-triggered: holding the pause key after a resume does not pause again.
                if (pausePressed && !pausePressedLastFrame && !(upPressed||downPressed||leftPressed||rightPressed||firePressed)) gameState = STATE_PAUSED;

                // --- Pitchfork Controls ---
                if (!isPitchforkFlying) {
                    // Adding 360 before the modulo keeps the angle in 0..355, so 0 minus 5 becomes
                    // 355.
                    if (leftPressed) angle = (angle - 5 + 360) % 360;
                    if (rightPressed) angle = (angle + 5) % 360;

                    // Holding fire charges by 2 per pass, reaching 100 after 50 passes.
                    if ((keys & FIRE_PRESSED) != 0) {
                        if (charge < 100) charge += 2;
                        if (!isChargingSoundPlaying) { chargePlayer = playSound("/charge.wav", chargeSoundLoopingEnabled); isChargingSoundPlaying = true; }
                        chargeAnimOffset += chargeAnimDirection;
                        // Flips direction at either limit so the offset swings back and forth.
                        if (chargeAnimOffset >= 10 || chargeAnimOffset <= -10) { chargeAnimDirection *= -1; }
                        if (charge > 75) { for (int i = 0; i < 2; i++) { particles.addElement(new Particle(px, py, PARTICLE_TYPE_FIRE)); } }
                    } else {
                        // Release happens on the first pass fire is up with some charge; speed is
                        // charge/3, so full charge launches at about 33.3 units per pass along the
                        // aim.
                        if (charge > 0) {
                            playSound("/release.wav", false);
                            double radAngle = Math.toRadians(angle);
                            double speed = charge / 3.0;
                            vx = Math.cos(radAngle) * speed;
                            vy = Math.sin(radAngle) * speed;
                            charge = 0;
                            isPitchforkFlying = true;
                        }
                        // Stops the loop on any pass without fire, whether or not a launch just
                        // happened.
                        if (isChargingSoundPlaying) { stopSound(); isChargingSoundPlaying = false; }
                        chargeAnimOffset = 0;
                        // Set to 1 so the next charge begins with an upward swing.
                        chargeAnimDirection = 1;
                    }
                }

                // --- Timer Logic ---
                double currentSpeedMultiplier = 1.0;
                // Always true because collection caps haySpeedUps at MAX_HAY_SPEED_UPS; each
                // speed-up adds 0.05, e.g. 3 bales give 1.15.
                if (haySpeedUps <= MAX_HAY_SPEED_UPS) {
                    currentSpeedMultiplier += 0.05 * haySpeedUps;
                }

                timerInTicks -= currentSpeedMultiplier;

                // The rest of this pass still runs; the next pass takes the game-over branch.
                if (timerInTicks <= 0) {
                    gameState = STATE_GAMEOVER;
                    stopSound();
                }

                gameTime++;

                // --- Update pitchfork position & physics ---
                px += vx; py += vy;
                // Friction of 5% per pass; a full-charge launch straight up, vy = -33.3, falls
                // below 1 after about 69 passes.
                vx *= 0.95; vy *= 0.95;
                if (Math.abs(vx) < 1 && Math.abs(vy) < 1) {
                    isPitchforkFlying = false;
                }

                // Clamps the pitchfork to the world; velocity is kept, so friction alone stops a
                // slide pressed against an edge.
                if (px < 0) px = 0; if (py < 0) py = 0;
                if (px > WORLD_W) px = WORLD_W; if (py > WORLD_H) py = WORLD_H;

                // Closes 10% of the gap each pass, so a 100-unit lag shrinks to 90 and then 81.
                camX += (px - camX) * 0.1;
                camY += (py - camY) * 0.1;

                // Bales to drop are gathered first so removing them does not shift indices during
                // the loop.
                Vector hayToRemove = new Vector();
                for (int i = 0; i < hayObjects.size(); i++) {
                    Hay hay = (Hay) hayObjects.elementAt(i);
                    if (hay.state == Hay.STATE_NORMAL) {
                        // Distance from the bale's centre, its corner plus 50 on each axis, to the
                        // pitchfork point; under 50 counts as a hit.
                        double dist = Math.sqrt((hay.x + HAY_WIDTH / 2 - px) * (hay.x + HAY_WIDTH / 2 - px) + (hay.y + HAY_HEIGHT / 2 - py) * (hay.y + HAY_HEIGHT / 2 - py));
                        if (dist < 50) {
                            hay.state = Hay.STATE_FLYING;
                            // Negative vy moves the bale up the screen until it passes -100 and is
                            // removed.
                            hay.vy = -10;
                            hayCounter++;
                            if (hayCounter > hayHighScore) hayHighScore = hayCounter;

                            if (!firstHayCollected) {
                                firstHayCollected = true;
                            }

                            if (haySpeedUps < MAX_HAY_SPEED_UPS) {
                                haySpeedUps++;
                            }

                            // Each bale adds 90 ticks, three seconds on the HUD clock.
                            timerInTicks += 90;

                            for (int k = 0; k < 10; k++) {
                                particles.addElement(new Particle(hay.x + HAY_WIDTH / 2, hay.y + HAY_HEIGHT / 2, PARTICLE_TYPE_HAY));
                            }
                            playSound("/hay.wav", false);
                        }
                    }
                    // Every bale is updated, but only flying ones move.
                    hay.update();
                    if (hay.state == Hay.STATE_FLYING && hay.y < -100) {
                        hayToRemove.addElement(hay);
                    }
                }
                for (int i=0; i<hayToRemove.size(); i++) hayObjects.removeElement(hayToRemove.elementAt(i));
                // Refills to NUM_HAY at once, so the field never lacks bales for more than one
                // pass.
                if (hayObjects.size() < NUM_HAY) spawnHay();

                // Same two-step removal as the bales: expired particles are collected first, then
                // dropped.
                Vector particlesToRemove = new Vector();
                for (int i = 0; i < particles.size(); i++) {
                    Particle particle = (Particle) particles.elementAt(i);
                    particle.update();
                    if (particle.lifetime <= 0) particlesToRemove.addElement(particle);
                }
                for (int i=0; i<particlesToRemove.size(); i++) particles.removeElement(particlesToRemove.elementAt(i));
            }
            else if (gameState == STATE_PAUSED) {
                if (upPressed && !upPressedLastFrame) pauseMenuSelection = (pauseMenuSelection - 1 + PAUSE_MENU_ITEMS.length) % PAUSE_MENU_ITEMS.length;
                if (downPressed && !downPressedLastFrame) pauseMenuSelection = (pauseMenuSelection + 1) % PAUSE_MENU_ITEMS.length;
                if (firePressed && !firePressedLastFrame) {
                    // Resume only switches state, so position, velocity and timer pick up where
                    // they paused.
                    if (pauseMenuSelection == 0) gameState = STATE_PLAYING;
                    else if (pauseMenuSelection == 1) { gameState = STATE_PLAYING; resetGame(); }
                    else if (pauseMenuSelection == 2) { gameState = STATE_MENU; resetGame(); }
                }
            }
            else if (gameState == STATE_GAMEOVER) {
                if (upPressed && !upPressedLastFrame) gameOverMenuSelection = (gameOverMenuSelection - 1 + GAMEOVER_MENU_ITEMS.length) % GAMEOVER_MENU_ITEMS.length;
                if (downPressed && !downPressedLastFrame) gameOverMenuSelection = (gameOverMenuSelection + 1) % GAMEOVER_MENU_ITEMS.length;
                if (firePressed && !firePressedLastFrame) {
                    if (gameOverMenuSelection == 0) { gameState = STATE_PLAYING; resetGame(); }
                    else if (gameOverMenuSelection == 1) { gameState = STATE_MENU; resetGame(); }
                }
            }

            // Stored after the update so the next pass can tell a fresh press from a held key.
            upPressedLastFrame = upPressed;
            downPressedLastFrame = downPressed;
            firePressedLastFrame = firePressed;
            pausePressedLastFrame = pausePressed;
            leftPressedLastFrame = leftPressed;
            rightPressedLastFrame = rightPressed;

            // Clears to black each pass because the off-screen buffer keeps the previous frame.
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());

            if (gameState == STATE_PLAYING || gameState == STATE_PAUSED || gameState == STATE_GAMEOVER) {
                if (background != null) g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (floor != null) {
                    // The tile grid is placed relative to a point a quarter of the screen size
                    // from the top-left.
                    int screenCenterX = getWidth() / 4;
                    int screenCenterY = getHeight() / 4;
                    int camLeft = (int) camX - screenCenterX;
                    int camTop = (int) camY - screenCenterY;
                    // Java's % keeps the sign of the dividend, so for camLeft = -30 this gives 0,
                    // and the adjustment below moves it to -100 to cover the left edge.
                    int startCol = camLeft - (camLeft % TILE_SIZE);
                    if (camLeft < 0 && camLeft % TILE_SIZE != 0) startCol -= TILE_SIZE;
                    int startRow = camTop - (camTop % TILE_SIZE);
                    if (camTop < 0 && camTop % TILE_SIZE != 0) startRow -= TILE_SIZE;
                    for (int row = startRow; row < camTop + getHeight() + TILE_SIZE; row += TILE_SIZE) {
                        for (int col = startCol; col < camLeft + getWidth() + TILE_SIZE; col += TILE_SIZE) {
                            // Only tiles whose corner lies inside the world are drawn, so the
                            // floor stops at the world bounds.
                            if (col >= 0 && col < WORLD_W && row >= 0 && row < WORLD_H) {
                                int drawX = col - (int) camX + screenCenterX;
                                int drawY = row - (int) camY + screenCenterY;
                                g.drawImage(floor, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }

                for (int i = 0; i < hayObjects.size(); i++) {
                    Hay hay = (Hay) hayObjects.elementAt(i);
                    if (hay != null) {
                        if (hay.state == Hay.STATE_NORMAL) {
                            // World-to-screen mapping used for all entities: subtract the camera
                            // and add half the screen, so the camera point lands at the centre.
                            g.drawImage(hayImage, (int) (hay.x - camX + getWidth() / 2), (int) (hay.y - camY + getHeight() / 2), Graphics.TOP | Graphics.LEFT);
                        } else if (hay.state == Hay.STATE_FLYING) {
                            g.drawImage(flyHayImage, (int) (hay.x - camX + getWidth() / 2), (int) (hay.y - camY + getHeight() / 2), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                for (int i = 0; i < particles.size(); i++) {
                    Particle particle = (Particle) particles.elementAt(i);
                    if (particle != null) {
                        Image imgToDraw = (particle.type == PARTICLE_TYPE_HAY) ? particleImage : fireParticleImage;
                        g.drawImage(imgToDraw, (int) (particle.x - camX + getWidth() / 2), (int) (particle.y - camY + getHeight() / 2), Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                if (pitchfork != null) {
                    double rad = Math.toRadians(angle);
                    // Use the chargeAnimOffset for the visual pitchfork movement
                    int offsetX = (int) (Math.cos(rad) * chargeAnimOffset);
                    int offsetY = (int) (Math.sin(rad) * chargeAnimOffset);
                    // The charge offset nudges the drawn pitchfork along its aim, not its stored
                    // position.
                    int drawX = (int) (px - camX + getWidth() / 2 + offsetX);
                    int drawY = (int) (py - camY + getHeight() / 2 + offsetY);
                    // drawRotated builds a new rotated bitmap on every call, so this costs a full
                    // pixel pass each frame.
                    drawRotated(g, pitchfork, drawX, drawY, angle);
                }

                int screenHalfW = getWidth() / 2, screenHalfH = getHeight() / 2;
                int camLeft = (int) camX - screenHalfW, camTop = (int) camY - screenHalfH;
                // Integer division truncates, giving the span of 100-unit columns and rows in view
                // along which fence pieces are repeated.
                int fenceStartCol = camLeft / TILE_SIZE, fenceEndCol = (camLeft + getWidth()) / TILE_SIZE;
                int fenceStartRow = camTop / TILE_SIZE, fenceEndRow = (camTop + getHeight()) / TILE_SIZE;
                // Uses the fence image width as the gap, so the top and left strips sit just
                // outside the world edge.
                int fenceOffset = fenceImage.getWidth();
                for (int col = fenceStartCol; col <= fenceEndCol; col++) {
                    int fenceX = col * TILE_SIZE - (int)camX + screenHalfW;
                    g.drawImage(fenceImage, fenceX, -fenceOffset - (int)camY + screenHalfH, Graphics.TOP | Graphics.LEFT);
                    // The bottom strip starts at WORLD_H and the right strip at WORLD_W, just past
                    // the clamped range of the pitchfork.
                    g.drawImage(fenceImage, fenceX, WORLD_H - (int)camY + screenHalfH, Graphics.TOP | Graphics.LEFT);
                }
                for (int row = fenceStartRow; row <= fenceEndRow; row++) {
                    int fenceY = row * TILE_SIZE - (int)camY + screenHalfH;
                    g.drawImage(fenceImageRotated, -fenceOffset - (int)camX + screenHalfW, fenceY, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(fenceImageRotated, WORLD_W - (int)camX + screenHalfW, fenceY, Graphics.TOP | Graphics.LEFT);
                }

                // --- UI Elements ---
                g.setColor(0xFFFFFF);
                // Power bar
                g.drawRect(5, 5, 50, 6);
                // Halving the charge fits 100 into the 50-pixel bar.
                g.fillRect(6, 6, charge / 2, 5);
                // Charge percentage text next to the bar
                g.drawString(charge + "%", 60, 2, Graphics.TOP | Graphics.LEFT);

                g.drawString("Hay: " + hayCounter, 5, 15, Graphics.TOP | Graphics.LEFT);

                // Truncates to whole seconds, e.g. 899.5 ticks show as 29.
                g.drawString("Time: " + (int) (timerInTicks / 30), getWidth() - 5, 5, Graphics.TOP | Graphics.RIGHT);
            }

            if (gameState == STATE_MENU) {
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                // Placed a quarter of the way down, above the score and menu lines drawn from half
                // height.
                if (titleImageScaled != null) g.drawImage(titleImageScaled, getWidth() / 2, getHeight() / 4, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0xFFFFFF);
                g.drawString("Hay Highscore: " + hayHighScore, getWidth() / 2, getHeight() / 2 - 40, Graphics.HCENTER | Graphics.TOP);
                for (int i = 0; i < MENU_ITEMS.length; i++) {
                    String item = MENU_ITEMS[i];
                    int y = getHeight() / 2 + i * 20;
                    // Yellow marks the highlighted item; white is restored for the rest.
                    if (i == menuSelection) g.setColor(0xFFFF00); else g.setColor(0xFFFFFF);
                    g.drawString(item, getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
                }
            }
            else if (gameState == STATE_PAUSED) {
                // MIDP's setColor uses only the low 24 bits, so this fills with opaque dark grey
                // over the scene just drawn.
                g.setColor(0x80404040);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xFFFFFF);
                g.drawString("Game Paused", getWidth() / 2, getHeight() / 2 - 60, Graphics.HCENTER | Graphics.TOP);
                for (int i = 0; i < PAUSE_MENU_ITEMS.length; i++) {
                    String item = PAUSE_MENU_ITEMS[i];
                    // Items sit 20 pixels apart starting at half the screen height.
                    int y = getHeight() / 2 + i * 20;
                    if (i == pauseMenuSelection) g.setColor(0xFFFF00); else g.setColor(0xFFFFFF);
                    g.drawString(item, getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
                }
            }
            else if (gameState == STATE_GAMEOVER) {
                g.setColor(0x80404040);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xFFFFFF);
                g.drawString("GAME OVER", getWidth() / 2, getHeight() / 2 - 60, Graphics.HCENTER | Graphics.TOP);
                // Shown before resetGame clears it when an option is chosen.
                g.drawString("Final Hay: " + hayCounter, getWidth() / 2, getHeight() / 2 - 40, Graphics.HCENTER | Graphics.TOP);
                g.drawString("Hay Highscore: " + hayHighScore, getWidth() / 2, getHeight() / 2 - 20, Graphics.HCENTER | Graphics.TOP);
                for (int i = 0; i < GAMEOVER_MENU_ITEMS.length; i++) {
                    String item = GAMEOVER_MENU_ITEMS[i];
                    int y = getHeight() / 2 + i * 20;
                    if (i == gameOverMenuSelection) g.setColor(0xFFFF00); else g.setColor(0xFFFFFF);
                    g.drawString(item, getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
                }
            }
            // Copies the off-screen buffer to the display once all layers are drawn.
            flushGraphics();
            // Paces the loop at roughly 30 ms per pass plus the time the pass itself takes.
            try { Thread.sleep(30); } catch (InterruptedException ie) {}
        }
        midlet.notifyDestroyed();
    }

    /**
     * Rotates by inverse mapping: for each pixel of a square target as wide as the larger side, it
     * rotates back around the centre to find the source pixel, truncating to the nearest lower
     * coordinate. Target pixels that map outside the source stay fully transparent, and the result
     * is drawn centred on x, y.
     */
    private void drawRotated(Graphics g, Image img, int x, int y, int angle) {
        double rad = Math.toRadians(angle);
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgbData = new int[w * h];
        img.getRGB(rgbData, 0, w, 0, 0, w, h);
        // A square of the longer side may clip the corners of a non-square image at diagonal
        // angles.
        int newSize = Math.max(w, h);
        int[] rotatedData = new int[newSize * newSize];
        int cx = w / 2, cy = h / 2;
        int newCx = newSize / 2, newCy = newSize / 2;
        double cosA = Math.cos(rad), sinA = Math.sin(rad);
        for (int ty = 0; ty < newSize; ty++) {
            for (int tx = 0; tx < newSize; tx++) {
                // At angle 0 this maps each target pixel to the same offset from the source
                // centre.
                int sx = (int) (cosA * (tx - newCx) + sinA * (ty - newCy)) + cx;
                int sy = (int) (-sinA * (tx - newCx) + cosA * (ty - newCy)) + cy;
                if (sx >= 0 && sx < w && sy >= 0 && sy < h) rotatedData[ty * newSize + tx] = rgbData[sy * w + sx];
                else rotatedData[ty * newSize + tx] = 0x00000000;
            }
        }
        Image rotatedImg = Image.createRGBImage(rotatedData, newSize, newSize, true);
        g.drawImage(rotatedImg, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Nearest-neighbour scaling: each target pixel copies the source pixel at the proportional
     * position, so halving a 64-pixel width maps target x = 5 to source x = 10.
     */
    private Image scaleImage(Image source, int newWidth, int newHeight) {
        int[] srcData = new int[source.getWidth() * source.getHeight()];
        source.getRGB(srcData, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        int[] dstData = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            int srcY = y * source.getHeight() / newHeight;
            for (int x = 0; x < newWidth; x++) {
                int srcX = x * source.getWidth() / newWidth;
                dstData[y * newWidth + x] = srcData[srcY * source.getWidth() + srcX];
            }
        }
        // Passing true keeps the source's alpha channel in the new image.
        return Image.createRGBImage(dstData, newWidth, newHeight, true);
    }
}
