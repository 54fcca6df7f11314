/*
 * Checks that choosing Salir on the menu ends the MIDlet and stores the options in the record
 * store "st".
 */
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest {
    
    @Test
    public void salirOnTheMenuSavesTheSettingsAndEnds () throws Exception {
        Phone.start ();
        Phone.canvas.game.soundEnabled = false;
        Phone.canvas.game.vibrationEnabled = true;
        
        Phone.midlet.commandAction (new Command ("Salir",Command.BACK,1),Phone.shown (javax.microedition.lcdui.List.class));
        
        assertNotSame (Phone.midlet,MIDletBridge.getCurrentMIDlet ());
        RecordStore records = RecordStore.openRecordStore ("st",false);
        // With sound off and vibration on, the first byte of record 1 is expected to be 2.
        assertEquals (2,records.getRecord (1) [0]);
        records.closeRecordStore ();
    }
}
