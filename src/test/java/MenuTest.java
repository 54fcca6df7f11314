/*
 * Checks the menu and its option screen on the one MIDlet Phone starts, setting the game's public
 * option fields and InvadersMIDlet's static optionsGroup directly and invoking the MIDlet's
 * commands as the phone would.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest {
    
    @BeforeClass
    public static void start () {
        Phone.start ();
    }
    
    @Test
    public void keyOnTheCanvasShowsTheMenu () {
        List menu = Phone.shown (List.class);
        
        // Three entries, without Continuar.
        assertEquals (3,menu.size ());
        assertEquals ("Nuevo juego",menu.getString (0));
        assertEquals ("Instrucciones",menu.getString (1));
        assertEquals ("Opciones",menu.getString (2));
    }
    
    @Test
    public void instructionsShowAndSalirGoesBack () {
        Phone.select ("Instrucciones");
        Form form = Phone.shown (Form.class);
        
        assertEquals ("Instrucciones",form.getTitle ());
        assertTrue (((StringItem) form.get (0)).getText ().startsWith ("¡Marciano"));
        
        // instructionsExit is the form's command; it brings back the menu.
        Phone.midlet.commandAction (Phone.midlet.instructionsExit,form);
        Phone.shown (List.class);
    }
    
    @Test
    public void optionsSeededFromTheGameAndStoredBySalir () {
        Game game = Phone.canvas.game;
        game.soundEnabled = false;
        game.vibrationEnabled = true;
        
        Phone.select ("Opciones");
        // The checkboxes copy the game's fields: index 0 is sound and index 1 is vibration.
        assertFalse (InvadersMIDlet.optionsGroup.isSelected (0));
        assertTrue (InvadersMIDlet.optionsGroup.isSelected (1));
        
        InvadersMIDlet.optionsGroup.setSelectedIndex (0,true);
        InvadersMIDlet.optionsGroup.setSelectedIndex (1,false);
        // optionsExit copies the checkboxes back into the game.
        Phone.midlet.commandAction (Phone.midlet.optionsExit,Phone.midlet.optionsForm);
        
        assertTrue (game.soundEnabled);
        assertFalse (game.vibrationEnabled);
        Phone.shown (List.class);
    }
    
    @Test
    public void savedOptionsAreReadBackByLoadSettings () throws Exception {
        Game game = Phone.canvas.game;
        game.vibrationEnabled = true;
        
        Phone.select ("Opciones");
        InvadersMIDlet.optionsGroup.setSelectedIndex (0,false);
        Phone.midlet.commandAction (Phone.midlet.optionsExit,Phone.midlet.optionsForm);
        
        game.soundEnabled = true;
        game.vibrationEnabled = false;
        // loadSettings reads the stored options back over the fields changed since the save.
        Phone.midlet.loadSettings ();
        
        assertFalse (game.soundEnabled);
        assertTrue (game.vibrationEnabled);
        RecordStore records = RecordStore.openRecordStore ("st",false);
        // Every save rewrites the one record instead of adding another.
        assertEquals (1,records.getNumRecords ());
        records.closeRecordStore ();
    }
}
