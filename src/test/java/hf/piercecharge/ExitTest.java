package hf.piercecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

// In a JVM of its own (Surefire does not reuse forks): leaving the game ends this host's MIDlet.
public class ExitTest {

    @Test
    public void exitInTitleMenuDestroysMidlet() throws Exception {
        GameTest.startHost();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        assertEquals("hf.piercecharge.Main", game.getClass().getName());
        // Item 1 is the last of the two title items; the next wait passes once MIDletBridge no
        // longer reports this MIDlet.
        GameTest.choose("menuSelection", 1);
        GameTest.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
        assertFalse(GameTest.flag("running"));
    }
}
