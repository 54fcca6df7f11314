/*
 * Drives InvadersMIDlet from test code: start launches MicroEmulator's Headless on its own thread
 * once per JVM and keeps the MIDlet and its GameCanvas in static fields for every test class. Keys
 * go straight to the canvas's keyPressed and keyReleased, menus are worked by calling
 * commandAction, and every wait polls a condition through waitFor, failing after 10 s.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts InvadersMIDlet as the phone does, under MicroEmulator's Headless in this JVM (one MIDlet
 * a JVM), and works its keys and menu.
 */
class Phone {
    
    static InvadersMIDlet midlet;
    static GameCanvas canvas;
    
    /**
     * Waits for the canvas, then presses the key that brings up the menu.
     */
    static synchronized void start () {
        // Later calls reuse the first MIDlet; the method is synchronized so two callers never
        // start two.
        if (midlet != null)
            return;
        
        // Headless runs on its own thread so this one can go on polling for the MIDlet.
        new Thread (() -> Headless.main (new String [] {"--appclassloader","system","InvadersMIDlet"})).start ();
        waitFor (() -> MIDletBridge.getCurrentMIDlet () instanceof InvadersMIDlet);
        midlet = (InvadersMIDlet) MIDletBridge.getCurrentMIDlet ();
        waitFor (() -> current () instanceof GameCanvas);
        canvas = (GameCanvas) current ();
        
        // A key pressed before startApp begins its wait is not seen, so it is pressed until the
        // menu shows.
        waitFor (() -> {
            press (-5);
            return current () instanceof List;
        });
    }
    
    /**
     * Asks the MIDlet's own Display: the emulator's Display.getDisplay, called from here before the
     * MIDlet's first call, may make a second one that the MIDlet never shows.
     */
    static Displayable current () {
        DisplayAccess access = MIDletBridge.getMIDletAccess (midlet).getDisplayAccess ();
        // null until the MIDlet has display access.
        return access == null ? null : access.getDisplay ().getCurrent ();
    }
    
    /**
     * Waits until a screen of the given kind is on show; Display.setCurrent takes effect later.
     */
    static <T> T shown (Class<T> kind) {
        waitFor (() -> kind.isInstance (current ()));
        return kind.cast (current ());
    }
    
    /**
     * Picks a menu entry by its label, as the phone's select key does.
     */
    static void select (String label) {
        List menu = shown (List.class);
        int i = 0;
        // An unknown label runs past the end of the list, and getString then throws.
        while (!menu.getString (i).equals (label))
            i++;
        menu.setSelectedIndex (i,true);
        // SELECT_COMMAND with the list is how an implicit List reports a selection.
        midlet.commandAction (List.SELECT_COMMAND,menu);
    }
    
    static void press (int keyCode) {
        canvas.keyPressed (keyCode);
        canvas.keyReleased (keyCode);
    }
    
    /**
     * Holds a key down until the condition holds.
     */
    static void hold (int keyCode,BooleanSupplier until) {
        canvas.keyPressed (keyCode);
        try {
            waitFor (until);
        } finally {
            // The key is released even when the wait times out, so the next test does not start
            // with it held.
            canvas.keyReleased (keyCode);
        }
    }
    
    static void waitFor (BooleanSupplier condition) {
        // Polls every 10 ms; after 10 s the assertion fails with "timed out".
        long end = System.currentTimeMillis () + 10000;
        while (!condition.getAsBoolean ()) {
            assertTrue ("timed out",System.currentTimeMillis () < end);
            try {Thread.sleep (10);} catch (InterruptedException e) {}
        }
    }
}
