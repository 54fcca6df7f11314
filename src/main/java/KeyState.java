/*
 * Records key input in numbered slots that the game polls. Canvas key events are mapped by game
 * action into slots, and scancode -5 also counts as fire. states holds 1 while a key is pressed, 3
 * while it repeats and 0 after release. pressCounts counts presses since the last clearCounts,
 * which the canvas calls after every repaint. Presses and repeats set the changed flag, which
 * pollChanged reads and can clear; releases leave it alone.
 */
import javax.microedition.lcdui.Canvas;

public class KeyState {
    
    /**
     * Indexed by the slot constants below; 16 entries, of which isPressed reads slots 0 to 14.
     */
    private int [] states;
    private int [] pressCounts;
    
    
    public static int UP_SLOT = 0;
    public static int DOWN_SLOT = 1;
    public static int LEFT_SLOT = 2;
    public static int RIGHT_SLOT = 3;
    public static int FIRE_SLOT = 4;
    public static int GAME_A_SLOT = 5;
    
    public static int SPARE_SLOT_1 = 6;
    public static int SPARE_SLOT_2 = 7;
    public static int SPARE_SLOT_3 = 8;
    public static int SPARE_SLOT_4 = 9;
    
    private boolean changed = false;
    
    public KeyState () {
        states = new int [ 16 ];
        pressCounts = new int [ 16 ];
        
        // Clear all slots
        reset ();
    }
    
    public void reset () {
        changed = false;
        int i = 0;
        while (i < states.length) {
            states [ i ] = 0;
            pressCounts [ i ] = 0;
            ++i;
        }
    }
    
    public void press (int action,int scancode) {
        changed = true;
        
        // Scancode -5 is checked apart from the action, so if a device also maps it to FIRE, one
        // press adds 2 to the fire count.
        if (scancode == -5){
            pressCounts [ FIRE_SLOT ]++;
            states [ FIRE_SLOT ] = 1;
        }
        
        switch (action) {
            case Canvas.UP :
                pressCounts [ UP_SLOT ]++;
                states [ UP_SLOT ] = 1;
                break;
            case Canvas.DOWN :
                pressCounts [ DOWN_SLOT ]++;
                states [ DOWN_SLOT ] = 1;
                break;
            case Canvas.FIRE :
                pressCounts [ FIRE_SLOT ]++;
                states [ FIRE_SLOT ] = 1;
                break;
            case Canvas.LEFT :
                pressCounts [ LEFT_SLOT]++;
                states [ LEFT_SLOT] = 1;
                break;
            case Canvas.RIGHT :
                pressCounts [ RIGHT_SLOT]++;
                states [ RIGHT_SLOT] = 1;
                break;
            case Canvas.GAME_A :
                pressCounts [ GAME_A_SLOT]++;
                states [ GAME_A_SLOT] = 1;
                break;
        }
    }
    
    public void release (int action,int scancode) {
        
        // Release does not set changed, so pollChanged reports only presses and repeats.
        if (scancode == -5)
            states [ FIRE_SLOT ] = 0;
        
        
        
        switch (action) {
            case Canvas.UP :
                states [ UP_SLOT ] = 0;
                break;
            case Canvas.DOWN :
                states [ DOWN_SLOT ] = 0;
                break;
            case Canvas.FIRE :
                states [ FIRE_SLOT ] = 0;
                break;
            case Canvas.LEFT :
                states [ LEFT_SLOT] = 0;
                break;
            case Canvas.RIGHT :
                states [ RIGHT_SLOT] = 0;
                break;
            case Canvas.GAME_A :
                states [ GAME_A_SLOT ] = 0;
                break;
        }
    }
    
    public void hold (int action,int scancode) {
        changed = true;
        
        if (scancode == -5)
            states [ FIRE_SLOT ] = 3;
        
        switch (action) {
            case Canvas.UP :
                states [ UP_SLOT] = 3;
                break;
            case Canvas.DOWN :
                states [ DOWN_SLOT] = 3;
                break;
            case Canvas.FIRE :
                states [ FIRE_SLOT] = 3;
                break;
            case Canvas.LEFT :
                states [ LEFT_SLOT] = 3;
                break;
            case Canvas.RIGHT :
                states [ RIGHT_SLOT] = 3;
                break;
            case Canvas.GAME_A :
                states [ GAME_A_SLOT] = 3;
                break;
        }
    }
    
    public boolean isPressed (int slot) {
        // Only slots 0 to 14 are checked; any other slot, including 15, reads as not pressed.
        if (slot >= 0 && slot < 15)
            return states [ slot ] != 0;
        else
            return false;
    }
    
    // Check if the state of the key has changed in any direction.
    // clear either clears or does not clear the state of the keys.
    public boolean pollChanged (boolean clear) {
        // With clear true the call always returns false, so callers clear first and read later
        // with false.
        if (clear)
            changed = false;
        
        return changed;
    }
    
    // Clear the press counts from the key
    public void clearCounts () {
        // Only the counts are cleared; states are kept, so a held key still reads as pressed.
        int i = 0;
        while (i < pressCounts.length) {
            pressCounts [ i ] = 0;
            ++i;
        }
    }
    
}
