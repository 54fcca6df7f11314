/*
 * Runs the app lifecycle and the menus around the game canvas. startApp shows the canvas, loads
 * settings, starts the repaint thread and the game, waits for a key, then clears the screen and
 * shows the menu. commandAction sends menu choices to continue, new game, instructions or options,
 * and brings each form back to the menu. pauseApp shows the menu, with a continue entry while
 * lives remain, and destroyApp saves settings before releasing the canvas. Settings persist in the
 * record store "st" as five bytes: a flag byte (bit value 1 sound, 2 vibration), then lives,
 * level, score and shields.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class InvadersMIDlet extends MIDlet implements CommandListener{
    
    private Display display;
    private GameCanvas gameCanvas;
    

    // Now you can define commands for a pause menu.
    private static List menu = null;
    private static Form instructionsForm = null;
    public Command instructionsExit = null;
    private static String[] menuItems = { "Nuevo juego", "Instrucciones", "Opciones" };
	private static String instructionsText = "¡Marciano, defiende tu planeta! Cientos de enemigos intentan conquistar Marte y sólo tú puedes ayudar a la nave de Javier Sardá.\n"
+"Defiéndete de los dos disparos enemigos ocultándote bajo los bünkers y elimina las naves enemigas antes de que te alcancen. Tienes tres vidas para conseguirlo.\n"
+"Las teclas para mover la nave son los cursores del móvil o las teclas:\n"	
+" 4 izquierda;\n"
+" 6 derecha;\n"
+" 5 disparo\n"
+".";
    private Command menuExit;

    
    public Form optionsForm = null;
    public Command optionsExit = null;
    public static ChoiceGroup optionsGroup;
    public static Command selectCommand = new Command("Select",Command.BACK,1);
    private static String[] optionItems = {"Sonido", "Vibración"};   
    
    public static String continueLabel = "Continuar";
    
    
    public InvadersMIDlet () {
        gameCanvas = new GameCanvas (this);
    }
    
    public void loadSettings () {
        try {
            RecordStore records = RecordStore.openRecordStore ("st",true);
            byte [] data = new byte [] {3,3,0,0,3};
            
            // Record 1 holds what saveSettings wrote; only an empty store gets the defaults.
            if (records.getNumRecords () > 0)
                data = records.getRecord (1);
            else
                records.addRecord (data,0,5);
            records.closeRecordStore ();
            
            // With the default flag byte 3, both masks match, so sound and vibration start
            // enabled.
            gameCanvas.game.soundEnabled =      ( data [0] & 1 )==1;
            gameCanvas.game.vibrationEnabled =     ( data [0] & 2 )==2;
            
            
            // The defaults give 3 lives, level 0, score 0 and 3 shields; bytes are signed, so a
            // stored value above 127 reads back negative. Any failure in the store is swallowed,
            // and game fields not yet assigned keep their values.
            gameCanvas.game.lives =       data [1];
            gameCanvas.game.level =      data [2];
            gameCanvas.game.score =      data [3];
            
            
            gameCanvas.game.shields =       data [4];
        } catch (Exception e) {
        }
        
    }
    
    public void saveSettings () {
        try {
            RecordStore records = RecordStore.openRecordStore ("st",true);
            byte [] data = new byte [] {0,0,0,0,0};
            
            if (gameCanvas.game.soundEnabled)
                data [0] |= 1;
            
            if (gameCanvas.game.vibrationEnabled)
                data [0] |= 2;
            
            
            // A byte cast keeps only the low 8 bits, so a score of 300 is stored as 44.
            data [1] = (byte)gameCanvas.game.lives;
            data [2] = (byte)gameCanvas.game.level;
            data [3] = (byte)gameCanvas.game.score;
            
            
            data [4] = (byte)gameCanvas.game.shields;
            
            // Record 1 is the one loadSettings adds to an empty store; if it is absent, setRecord
            // throws and the exception is only printed.
            records.setRecord (1,data, 0, data.length);
            records.closeRecordStore ();
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }
    
    public void startApp () throws MIDletStateChangeException {
        // A resume after pauseApp finds the game and its repaint thread running; the menu that
        // pauseApp showed stays on show.
        if (gameCanvas.running)
            return;
        
        // The canvas is shown first so that the repaint thread has a visible target while the loop
        // below waits for a key.
        Display.getDisplay (this).setCurrent (gameCanvas);
        try {
            loadSettings ();
            // The thread may repaint before startGame finishes; paint runs frames only once
            // running is true, which startGame sets last.
            new Thread (gameCanvas).start ();
            gameCanvas.startGame ();
            
            // Initialize the menu's
            menu = new List ("Menu",List.IMPLICIT,menuItems,null);
            menuExit = new Command ("Salir",Command.BACK,1);
            menu.addCommand (menuExit);
            
            // Wait until a key event arrives.
            do {
                // Each pass clears the changed flag, sleeps 100 ms and then reads it, so only a
                // press or repeat during that sleep ends the wait; releases do not set it.
                gameCanvas.keyState.pollChanged (true);
                try {Thread.currentThread ().sleep (100);} catch (InterruptedException e) {}
            } while (!gameCanvas.keyState.pollChanged (false));
            
            // The next paint fills the screen black and returns, and the 100 ms sleep gives the 70
            // ms repaint loop time to do that before the menu covers it.
            gameCanvas.spriteManager.requestClear ();
            try {Thread.currentThread ().sleep (100);} catch (InterruptedException e) {}
            
            menu.setCommandListener (this);
            display  = Display.getDisplay (this);
            display.setCurrent (menu);
            
            
        } catch(Error e) {
            // Only Error subclasses are caught; destroyApp saves settings and releases the canvas
            // before the app ends.
            destroyApp(false);
            notifyDestroyed();
        }
    }
    
    public void pauseApp() {
        
        // The menu is null until startApp builds it. The continue entry sits at index 0 while
        // lives are nonzero: it is inserted when missing, removed when lives reach zero, and
        // otherwise left as it is.
        if (menu!=null && gameCanvas!=null) {
            if (! menu.getString (0).equals (continueLabel) &&
                    gameCanvas.game.lives!=0)
                menu.insert (0,continueLabel,null);
            else if (gameCanvas.game.lives == 0 &&
                    menu.getString (0).equals (continueLabel))
                menu.delete (0);
            
            menu.setSelectedIndex (0,true);
            
            Display.getDisplay (this).setCurrent (menu);
            // GameCanvas ignores this until a first frame has run.
            gameCanvas.setPaused (true);
            
        }
    }
    
    public void resumeGame () {
        Display.getDisplay (this).setCurrent (gameCanvas);
        gameCanvas.setPaused (false);
    }
    
    public void destroyApp (boolean unconditional) {
        // Settings are saved before release, because release sets the game to null and
        // saveSettings reads it.
        saveSettings ();
        
        Display.getDisplay (this).setCurrent (null);
        gameCanvas.release ();
        
        
        gameCanvas = null;
    }
    
    public void commandAction (Command command,Displayable displayable) {
        // After destroyApp the canvas is null, so late commands are ignored.
        if (gameCanvas == null)
            return;
        
        if (displayable == optionsForm && command.getCommandType () ==
                Command.BACK) {
            // BACK on the options form copies the checkboxes into the game, saves them and drops
            // the form so that it can be garbage collected.
            gameCanvas.game.soundEnabled = optionsGroup.isSelected (0);
            gameCanvas.game.vibrationEnabled =  optionsGroup.isSelected (1);
            
            saveSettings ();
            Display.getDisplay (this).setCurrent (menu);
            optionsForm = null;
            System.gc ();
        } else if (displayable == instructionsForm &&
                command.getCommandType () == Command.BACK
                ) {
            Display.getDisplay (this).setCurrent (menu);
            
            instructionsForm = null;
            instructionsExit = null;
            
            System.gc ();
            
        } else if (displayable == menu ) {
            // The only command added to the menu is Salir, of type BACK, so it exits the app.
            if (command.getCommandType () == Command.BACK) {
                destroyApp (true);
                notifyDestroyed ();
                return;
            }
            
            // Items are matched by label rather than by index, because inserting the continue
            // entry shifts the other indices by one.
            String itemName = menu.getString (menu.getSelectedIndex ());
            
            if (itemName.equals (continueLabel)) {
                resumeGame ();
            } else if (itemName.equals (menuItems[0])) {
                // A new game clears the screen and resets the game's started flag before the
                // canvas is shown again.
                gameCanvas.spriteManager.requestClear ();
                gameCanvas.setGameStarted (false);
                resumeGame ();
            } else if (itemName.equals (menuItems[1])) {
                showInstructions ();
            } else if (itemName.equals (menuItems[2])) {
                showOptions ();
            }
        }
    }
    
    private void showOptions () {
        optionsForm = new Form ("Opciones");
        optionsGroup = new ChoiceGroup ("",ChoiceGroup.MULTIPLE,optionItems,null);
        // The checkboxes start from the current game settings, in the order of optionItems.
        optionsGroup.setSelectedIndex (0,gameCanvas.game.soundEnabled);
        optionsGroup.setSelectedIndex (1,gameCanvas.game.vibrationEnabled);
        
        optionsForm.append (optionsGroup);
        
        optionsExit = new Command ("Salir",Command.BACK,1);
        optionsForm.addCommand (optionsExit);
        optionsForm.setCommandListener (this);
        
        Display.getDisplay (this).setCurrent (optionsForm);
    }
    
    private void showInstructions () {
        instructionsForm = new Form ("Instrucciones");
		instructionsForm.append (instructionsText);
        
        instructionsExit = new Command ("Salir",Command.BACK,1);
        instructionsForm.addCommand (instructionsExit);
        instructionsForm.setCommandListener (this);
        
        Display.getDisplay (this).setCurrent (instructionsForm);
        
    }
}
