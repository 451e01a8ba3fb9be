/*
 * Runs the game's MIDlet in MicroEmulator's headless host and checks it through its private fields
 * and its painted frames. startHost launches the host and caches the current GameCanvas and
 * display in two statics that every helper uses. Keys go in through the display, and waitFor polls
 * a condition until the game's own loop has acted, so nothing is stepped by hand. The helpers
 * build on each other: settle makes the next tap count as a new press, select and choose move menu
 * cursors, and pause, backToMenu and newGame bring the game to a known state before a test writes
 * its fields. Every test begins by returning to the title menu, through backToMenu or startGame,
 * because all of them share one running game.
 */
package hf.piercecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The real MIDlet in MicroEmulator without a window: keys go in through the display, the
// game's private state is read by reflection, and its own loop does the rest.
public class GameTest {
    /**
     * Compared with the gameState field; pause and backToMenu pick their key sequence from these.
     */
    private static final int MENU = 0, PLAYING = 1, PAUSED = 2, GAMEOVER = 3;
    /**
     * 1345 / 2 is integer division, so CENTRE is 672.0; the tests compare px and py to it exactly.
     */
    private static final double CENTRE = 1345 / 2;

    /**
     * Set once by startHost and then read by every helper and test.
     */
    static GameCanvas canvas;
    static DisplayAccess display;

    @BeforeClass
    public static void startHost() throws Exception {
        // The host starts the MIDlet on its own threads, so the canvas may not be current yet when
        // this returns.
        Headless.main(new String[] {"hf.piercecharge.Main"});
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitFor(() -> display.getCurrent() != null);
        // The cast holds only once the game has made its canvas current, which the wait above
        // ensures.
        canvas = (GameCanvas) display.getCurrent();
    }

    // A press and release that the loop reads in exactly one frame (getKeyStates locks the canvas).
    static void tap(int action) {
        // Maps a game action to this device's key code, so the tests do not depend on the key
        // layout.
        int code = canvas.getKeyCode(action);
        synchronized (canvas) {
            display.keyPressed(code);
            display.keyReleased(code);
        }
    }

    /**
     * Without a release the key stays down across frames, which is what charging and turning while
     * held need.
     */
    static void hold(int action) {
        display.keyPressed(canvas.getKeyCode(action));
    }

    static void release(int action) {
        display.keyReleased(canvas.getKeyCode(action));
    }

    /**
     * getDeclaredField sees only fields declared on the owner's own class, not inherited ones, and
     * throws NoSuchFieldException for any other name.
     */
    static Field field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static Object get(String name) throws Exception {
        return get(canvas, name);
    }

    /**
     * Widens int, long and double fields alike, so every comparison in the tests is done on
     * doubles.
     */
    static double num(String name) throws Exception {
        return ((Number) get(name)).doubleValue();
    }

    /**
     * Unboxing fails with a NullPointerException if the field holds null.
     */
    static boolean flag(String name) throws Exception {
        return (Boolean) get(name);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    static void set(String name, Object value) throws Exception {
        set(canvas, name, value);
    }

    static int state() throws Exception {
        return (int) num("gameState");
    }

    /**
     * Polls every 5 ms and fails after 15000 ms; an exception thrown by the condition ends the
     * wait at once.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for the game");
            Thread.sleep(5);
        }
    }

    /**
     * gameTime serves as the frame counter: from 40, waitFrames(2) returns once it reaches 42. The
     * pause test expects it to stand still while paused, so calling this then would time out.
     */
    static void waitFrames(int frames) throws Exception {
        double start = num("gameTime");
        waitFor(() -> num("gameTime") >= start + frames);
    }

    // Holds a key that the menus ignore until a frame that read it has run to its end, so
    // that the next tap is read as a new press.
    static void settle() throws Exception {
        // Waits for a frame that saw LEFT up first, so the hold below is read as a change rather
        // than as a key already down.
        waitFor(() -> !flag("leftPressedLastFrame"));
        hold(Canvas.LEFT);
        waitFor(() -> flag("leftPressedLastFrame"));
        release(Canvas.LEFT);
    }

    /**
     * Moves only downward, one tap per pass, and waits for the cursor to change before the next
     * tap, so no tap can be merged with another.
     */
    static void select(String selection, int item) throws Exception {
        while (num(selection) != item) {
            double before = num(selection);
            settle();
            tap(Canvas.DOWN);
            waitFor(() -> num(selection) != before);
        }
    }

    /**
     * Returns as soon as FIRE is tapped; the callers wait for the effect themselves.
     */
    static void choose(String selection, int item) throws Exception {
        select(selection, item);
        settle();
        tap(Canvas.FIRE);
    }

    // Pauses, then waits for a whole paused frame, so nothing the loop moves is still moving.
    static void pause() throws Exception {
        // Retries until the tap takes: a tap may fall between frames, and the game ignores pause
        // while a direction or FIRE is held, so each try waits up to 2 frames before tapping
        // again.
        while (state() == PLAYING) {
            tap(Canvas.GAME_A);
            double frames = num("gameTime");
            waitFor(() -> state() != PLAYING || num("gameTime") >= frames + 2);
        }
        settle();
    }

    static void resume() throws Exception {
        choose("pauseMenuSelection", 0);
        waitFor(() -> state() == PLAYING);
    }

    /**
     * Item 2 of the pause menu and item 1 of the game-over menu both lead back to the title menu.
     */
    static void backToMenu() throws Exception {
        if (state() == PLAYING) pause();
        if (state() == PAUSED) choose("pauseMenuSelection", 2);
        else if (state() == GAMEOVER) choose("gameOverMenuSelection", 1);
        // Waits for gameTime 0 as well, so the caller sees the title menu itself and not a last
        // frame of the game that was left.
        waitFor(() -> state() == MENU && num("gameTime") == 0);
    }

    // Picks a menu item that starts a game and waits for its first frame (a new game counts
    // gameTime from 0 again), then checks how its bales were laid out.
    static void newGame(String selection, int item) throws Exception {
        set("gameTime", 1000000L);
        choose(selection, item);
        // The sentinel written just before stays at 1000000 or more until the chosen game restarts
        // its count, so this wait cannot pass on the previous game's frames.
        waitFor(() -> state() == PLAYING && num("gameTime") >= 1 && num("gameTime") < 1000000);
        Vector hay = (Vector) get("hayObjects");
        assertEquals(10, hay.size());
        for (int i = 0; i < hay.size(); i++) {
            // The centre here is taken as 1345 / 2.0 = 672.5.
            double dx = (Double) get(hay.elementAt(i), "x") - 1345 / 2.0;
            double dy = (Double) get(hay.elementAt(i), "y") - 1345 / 2.0;
            // A bale at dx 120 and dy 160 lies exactly 200 away and passes.
            assertTrue("no bale within 200 of the centre", Math.sqrt(dx * dx + dy * dy) >= 200);
        }
    }

    static void startGame() throws Exception {
        backToMenu();
        newGame("menuSelection", 0);
    }

    static void assertFreshGame() throws Exception {
        assertEquals(0, num("hayCounter"), 0);
        // A few frames may already have run, so the timer is allowed to sit just below 900.
        assertTrue(num("timerInTicks") <= 900 && num("timerInTicks") > 850);
        assertEquals(270, num("angle"), 0);
        assertEquals(CENTRE, num("px"), 0);
        assertEquals(CENTRE, num("py"), 0);
        assertEquals(0, num("charge"), 0);
        assertFalse(flag("isPitchforkFlying"));
    }

    /**
     * Waits for the full 100 before letting go, so each throw has the same strength.
     */
    static void throwAtFullCharge() throws Exception {
        hold(Canvas.FIRE);
        waitFor(() -> num("charge") == 100);
        release(Canvas.FIRE);
        waitFor(() -> flag("isPitchforkFlying"));
    }

    /**
     * Takes the top-left pixel of a resource image, without alpha, as the colour to look for in
     * frames.
     */
    static int colourOf(String resource) throws Exception {
        int[] rgb = new int[1];
        Image.createImage(resource).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Paints the canvas into an off-screen image of its size instead of waiting for a repaint; the
     * pixels come back row by row.
     */
    static int[] frame() {
        int w = canvas.getWidth(), h = canvas.getHeight();
        Image image = Image.createImage(w, h);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    /**
     * Clips the rectangle to the canvas, with right and bottom exclusive, so an empty or
     * off-screen rectangle gives false.
     */
    static boolean shows(int[] frame, int colour, int left, int top, int right, int bottom) {
        int w = canvas.getWidth();
        for (int y = Math.max(0, top); y < Math.min(canvas.getHeight(), bottom); y++) {
            for (int x = Math.max(0, left); x < Math.min(w, right); x++) {
                if ((frame[y * w + x] & 0xFFFFFF) == colour) return true;
            }
        }
        return false;
    }

    static boolean shows(int[] frame, int colour, int x, int y) {
        return shows(frame, colour, x, y, x + 1, y + 1);
    }

    @Test
    public void startShowsTitleMenu() throws Exception {
        assertEquals("hf.piercecharge.MainCanvas", canvas.getClass().getName());
        backToMenu();
        select("menuSelection", 0);
        // With item 0 selected, the frame must show the title's colour at (w / 2, h / 4), yellow
        // in the band h / 2 to h / 2 + 15, and white in a band above and below it.
        int w = canvas.getWidth(), h = canvas.getHeight(), title = colourOf("/title.png");
        waitFor(() -> {
            int[] frame = frame();
            return shows(frame, title, w / 2, h / 4)
                    && shows(frame, 0xFFFFFF, 0, h / 2 - 40, w, h / 2 - 25)
                    && shows(frame, 0xFFFF00, 0, h / 2, w, h / 2 + 15)
                    && shows(frame, 0xFFFFFF, 0, h / 2 + 20, w, h / 2 + 35);
        });
    }

    @Test
    public void playStartsNewGame() throws Exception {
        startGame();
        assertFreshGame();
    }

    /**
     * Checks both ends from item 0: UP goes to the last item and DOWN comes back to 0.
     */
    static void assertWraps(String selection, int last) throws Exception {
        select(selection, 0);
        tap(Canvas.UP);
        waitFor(() -> num(selection) == last);
        tap(Canvas.DOWN);
        waitFor(() -> num(selection) == 0);
    }

    @Test
    public void menusWrapBothWays() throws Exception {
        backToMenu();
        // The title menu has two items (last index 1) and the pause menu three (last index 2).
        assertWraps("menuSelection", 1);
        newGame("menuSelection", 0);
        pause();
        assertWraps("pauseMenuSelection", 2);
    }

    @Test
    public void leftAndRightTurnForkFiveDegreesAndWrap() throws Exception {
        startGame();
        tap(Canvas.RIGHT);
        waitFor(() -> num("angle") != 270);
        // Two more frames with the angle still at 275 show that one tap turns once, not once per
        // frame.
        waitFrames(2);
        assertEquals(275, num("angle"), 0);
        tap(Canvas.LEFT);
        waitFor(() -> num("angle") == 270);

        set("angle", 355);
        // Angles step by 5 modulo 360: right from 355 gives 0 and left from 0 gives 355.
        tap(Canvas.RIGHT);
        waitFor(() -> num("angle") != 355);
        assertEquals(0, num("angle"), 0);
        tap(Canvas.LEFT);
        waitFor(() -> num("angle") != 0);
        assertEquals(355, num("angle"), 0);
    }

    @Test
    public void holdingFireChargesAndReleaseThrowsFork() throws Exception {
        startGame();
        hold(Canvas.FIRE);
        waitFor(() -> num("charge") == 100);
        // The charge sound player exists while FIRE is held and is cleared after the throw.
        assertNotNull("the charge sound loops", get("chargePlayer"));
        assertTrue("fire particles above 75", ((Vector) get("particles")).size() > 0);
        waitFor(() -> num("chargeAnimOffset") != 0);
        waitFrames(2);
        assertEquals(100, num("charge"), 0);

        release(Canvas.FIRE);
        waitFor(() -> flag("isPitchforkFlying"));
        assertEquals(0, num("charge"), 0);
        waitFor(() -> get("chargePlayer") == null);
        // At 270 degrees the throw has no x speed and a negative y speed, so the fork flies toward
        // smaller y.
        assertEquals(0, num("vx"), 1e-9);
        assertTrue(num("vy") < -1);
        waitFor(() -> !flag("isPitchforkFlying"));
        assertEquals(CENTRE, num("px"), 1e-9);
        // CENTRE - 300 is 372, so the fork landed more than 300 units from where it was thrown.
        assertTrue(num("py") < CENTRE - 300);
        assertTrue("the camera follows", num("camY") < CENTRE - 100);
    }

    @Test
    public void flyingForkCannotBeTurnedOrCharged() throws Exception {
        startGame();
        throwAtFullCharge();
        hold(Canvas.RIGHT);
        hold(Canvas.FIRE);
        // Three frames with RIGHT and FIRE held must leave the flying fork's angle and charge as
        // they were.
        waitFrames(3);
        assertTrue(flag("isPitchforkFlying"));
        assertEquals(270, num("angle"), 0);
        assertEquals(0, num("charge"), 0);
        release(Canvas.FIRE);
        release(Canvas.RIGHT);
    }

    @Test
    public void forkStaysInsideField() throws Exception {
        startGame();
        // Each row holds start px, start py, angle, then the expected end px and py: from (1300,
        // 40) at 315 degrees the fork stops at (1345, 0), and from (40, 1300) at 135 degrees at
        // (0, 1345).
        double[][] throwsToCorners = {{1300, 40, 315, 1345, 0}, {40, 1300, 135, 0, 1345}};
        for (double[] t : throwsToCorners) {
            pause();
            set("px", t[0]);
            set("py", t[1]);
            set("angle", (int) t[2]);
            resume();
            throwAtFullCharge();
            waitFor(() -> !flag("isPitchforkFlying"));
            assertEquals(t[3], num("px"), 0);
            assertEquals(t[4], num("py"), 0);
        }
    }

    // Resumes until the fork hits a bale, then pauses: the hit frame counts down at the old speed
    // and adds 90 ticks, every frame after it at the new speed.
    static void assertTimerAfterHit(int hay, double before, double after) throws Exception {
        double timer = num("timerInTicks"), frames = num("gameTime");
        resume();
        waitFor(() -> num("hayCounter") == hay);
        pause();
        // Worked case: timer 880 and gameTime 100 at the start, paused at 104, so 3 frames follow
        // the hit and the timer must read 880 - 1.0 + 90 - 1.05 * 3 = 965.85.
        double framesAfter = num("gameTime") - frames - 1;
        assertEquals(timer - before + 90 - after * framesAfter, num("timerInTicks"), 1e-6);
    }

    @Test
    public void forkNearBaleCollectsIt() throws Exception {
        // The high score is set to 1 before the game starts, so the first bale leaves it at 1 and
        // only the second raises it to 2.
        backToMenu();
        set("hayHighScore", 1);
        newGame("menuSelection", 0);
        Vector hay = (Vector) get("hayObjects");
        Object first = hay.elementAt(0), second = hay.elementAt(1);

        // The first bale is moved about 71 units from the fork at rest, close enough that the test
        // expects it collected without a throw.
        pause();
        set(first, "x", CENTRE - 50);
        set(first, "y", CENTRE - 50);
        assertTimerAfterHit(1, 1.0, 1.05);
        // State 1 is the collected bale's state, the same one frameDrawsField draws with the
        // flying-hay image.
        assertEquals(1, (int) get(first, "state"));
        assertEquals(1, num("hayHighScore"), 0);
        assertTrue(flag("firstHayCollected"));
        assertTrue("a burst of hay", ((Vector) get("particles")).size() >= 10);

        set(second, "x", CENTRE - 50);
        set(second, "y", CENTRE - 50);
        set("haySpeedUps", 6);
        // Both pairs of speeds fit a step of 0.05 per speed-up: 6 speed-ups give 1.3, and one hit
        // makes it 1.35.
        assertTimerAfterHit(2, 1.3, 1.35);
        assertEquals(2, num("hayHighScore"), 0);
        resume();
        // Collected bales leave the list, and it is refilled to 10.
        waitFor(() -> !hay.contains(first) && !hay.contains(second) && hay.size() == 10);
    }

    @Test
    public void timeRunningOutEndsGame() throws Exception {
        startGame();
        // The first pass restarts from the game-over menu and the second returns to the title
        // menu.
        for (int item = 0; item < 2; item++) {
            pause();
            set("timerInTicks", 30.0);
            resume();
            waitFor(() -> state() == GAMEOVER);
            int w = canvas.getWidth(), h = canvas.getHeight();
            // The game-over screen shows white in the band from h / 2 - 60 to h / 2 - 45.
            waitFor(() -> shows(frame(), 0xFFFFFF, 0, h / 2 - 60, w, h / 2 - 45));
            if (item == 0) {
                newGame("gameOverMenuSelection", 0);
                assertFreshGame();
            } else {
                choose("gameOverMenuSelection", 1);
                waitFor(() -> state() == MENU);
            }
        }
    }

    @Test
    public void gameKeyPausesAndPauseMenuWorks() throws Exception {
        startGame();
        pause();
        double frames = num("gameTime");
        set("hayCounter", 3);
        set("hayHighScore", 5);
        set("angle", 90);
        set("px", CENTRE + 30);
        set("timerInTicks", 300.0);
        settle();
        // None of the writes above or the settle moved gameTime, so the paused loop runs no game
        // frames.
        assertEquals("the game stands still", frames, num("gameTime"), 0);
        assertEquals(90, num("angle"), 0);

        resume();
        waitFrames(1);
        assertEquals(3, num("hayCounter"), 0);
        assertEquals(CENTRE + 30, num("px"), 0);

        pause();
        // Item 1 of the pause menu starts a new game, and the high score carries over into it.
        newGame("pauseMenuSelection", 1);
        assertFreshGame();
        assertEquals("the highscore stays", 5, num("hayHighScore"), 0);

        for (int key : new int[] {Canvas.KEY_NUM5, Canvas.KEY_POUND}) {
            waitFrames(2);
            // These raw key codes bypass getKeyCode; both must pause the game.
            display.keyPressed(key);
            waitFor(() -> state() == PAUSED);
            display.keyReleased(key);
            resume();
        }
        pause();
        choose("pauseMenuSelection", 2);
        waitFor(() -> state() == MENU);
    }

    @Test
    public void pauseIsIgnoredWhileDirectionOrFireHeld() throws Exception {
        startGame();
        for (int held : new int[] {Canvas.LEFT, Canvas.FIRE}) {
            hold(held);
            // Two frames let the loop see the held key before the pause tap arrives.
            waitFrames(2);
            tap(Canvas.GAME_A);
            waitFrames(3);
            assertEquals(PLAYING, state());
            release(held);
            // Two frames after release, so the next key starts from nothing held.
            waitFrames(2);
        }
    }

    @Test
    public void frameDrawsField() throws Exception {
        startGame();
        Vector hay = (Vector) get("hayObjects");
        Object normal = hay.elementAt(0), flying = hay.elementAt(1);
        pause();
        // Fork and camera both at (60, 60), which puts the fork at the middle of the view.
        for (String field : new String[] {"px", "py", "camX", "camY"}) set(field, 60.0);
        set(normal, "x", 0.0);
        set(normal, "y", 85.0);
        set(flying, "x", 85.0);
        set(flying, "y", 0.0);
        set(flying, "state", 1);
        resume();
        // the view centres on (60, 60): the world's (x, y) is at (x + w / 2 - 60, y + h / 2 - 60)
        int w = canvas.getWidth(), h = canvas.getHeight(), dx = w / 2 - 60, dy = h / 2 - 60;
        int floor = colourOf("/floor.png"), hayColour = colourOf("/hay.png"), flyHay = colourOf("/flyhay.png");
        int fence = colourOf("/fence.png"), fork = colourOf("/pitchfork.png");
        waitFor(() -> {
            int[] frame = frame();
            // Each point lies inside its object: the floor at world (20, 20), the bale at (0, 85)
            // seen 20 and 35 into its image, the fence 14 units outside the left and top edges,
            // and white text at the top corners.
            return shows(frame, floor, dx + 20, dy + 20)
                    && shows(frame, hayColour, dx + 20, dy + 120)
                    && shows(frame, flyHay, dx + 120, dy + 20)
                    && shows(frame, fence, dx - 14, dy + 60)
                    && shows(frame, fence, dx + 60, dy - 14)
                    && shows(frame, fork, w / 2, h / 2)
                    && shows(frame, 0xFFFFFF, 5, 5)
                    && shows(frame, 0xFFFFFF, 5, 15, 50, 30)
                    && shows(frame, 0xFFFFFF, w - 50, 5, w, 20);
        });
    }
}
