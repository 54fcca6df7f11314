/*
 * Plays the running MIDlet through Phone, which starts one MIDlet per JVM, so the tests share a
 * single game and each one begins with newGame. Set-ups touch sprites only while the menu is on
 * show; the play then runs its frames on the game's own thread, and the assertions wait on the
 * game's state rather than on fixed delays.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class GameTest {
    
    private Game game;
    
    @Before
    public void start () {
        Phone.start ();
        game = Phone.canvas.game;
    }
    
    /**
     * Picks "Nuevo juego" from the menu, pausing the play first if it is on show, and waits for
     * the first frame of the new game.
     */
    private void newGame () {
        if (Phone.current () instanceof GameCanvas)
            pause ();
        // The wait below passes only after the new game's first frame has reset the score; without
        // the -1, a score of 0 left over from an earlier game would end the wait at once.
        game.score = -1;
        Phone.select ("Nuevo juego");
        Phone.waitFor (() -> game.score == 0);
    }
    
    // Test set-ups change sprites only while the play is paused.
    private void pause () {
        // Key -6 brings up the menu; the wait makes sure it is on show before a test changes
        // sprites.
        Phone.press (-6);
        Phone.shown (List.class);
    }
    
    private void resume () {
        Phone.select ("Continuar");
        Phone.shown (GameCanvas.class);
    }
    
    @Test
    public void newGameFromTheMenuLaysOutAFreshGame () {
        pause ();
        game.lives = 1;
        game.level = 4;
        game.shields = 0;
        newGame ();
        
        assertSame (Phone.canvas,Phone.current ());
        assertEquals (3,game.lives);
        assertEquals (0,game.level);
        assertEquals (3,game.shields);
        assertEquals (40,game.living ());
        for (int i = 0;i < game.blocks.length;i++)
            assertTrue (game.blocks [i].isVisible ());
        // The ship starts centred: (width - 16) / 2.
        assertEquals ((SpriteManager.screenWidth - 16) / 2,game.ship.getTargetX ());
        
        // The formation moves.
        int x = game.invaders [0].getTargetX ();
        // At level 0 the first step comes after 490 ms, well within waitFor's 10 s.
        Phone.waitFor (() -> game.invaders [0].getTargetX () != x);
    }
    
    @Test
    public void sceneIsDrawn () {
        newGame ();
        pause ();
        Image screen = Image.createImage (SpriteManager.screenWidth,SpriteManager.screenHeight);
        // The full redraw makes draw paint every sprite, not only the ones changed since the last
        // frame.
        Phone.canvas.spriteManager.requestRedraw ();
        Phone.canvas.spriteManager.draw (screen.getGraphics ());
        
        assertEquals (0x00FF00,pixel (screen,game.ship) & 0xFFFFFF);
        assertEquals (0xFFFFFF,pixel (screen,game.invaders [0]) & 0xFFFFFF);
        // The shot is hidden in a new game, so its spot shows what lies beneath it.
        assertEquals (0,pixel (screen,game.shot) & 0xFFFFFF);
    }
    
    @Test
    public void animatedSpriteIsDrawn () {
        Image screen = Image.createImage (SpriteManager.screenWidth,SpriteManager.screenHeight);
        // A one-frame sprite drawn directly, without SpriteManager; snapToTarget brings its drawn
        // position to the target before draw.
        Sprite spr = new Sprite (new LazyImage ("/ship.png",true),16,8,true,new int [][] {{100,0,0}},0);
        spr.setVisible (true);
        spr.setTargetX (10);
        spr.setTargetY (10);
        spr.snapToTarget ();
        spr.draw (screen.getGraphics ());
        
        assertEquals (0x00FF00,pixel (screen,spr) & 0xFFFFFF);
    }
    
    private int pixel (Image screen,Sprite spr) {
        int [] rgb = new int [1];
        // One pixel 1 px inside the sprite's top left corner.
        screen.getRGB (rgb,0,1,spr.getTargetX () + 1,spr.getTargetY () + 1,1,1);
        return rgb [0];
    }
    
    @Test
    public void shipMovesWithinTheScreenAndItsShotScores () {
        newGame ();
        
        // Right, out from under the middle bunker, then fire until an invader falls.
        int x = game.ship.getTargetX ();
        Phone.hold (-4,() -> game.ship.getTargetX () >= x + 16);
        // Holds fire until the first hit; one hit is worth 10.
        Phone.hold (-5,() -> game.score > 0);
        assertEquals (10,game.score);
        assertEquals (39,game.living ());
        
        // Held past the left edge, it stops there.
        Phone.hold (-3,() -> game.ship.getTargetX () == 0 && sleep ());
        assertEquals (0,game.ship.getTargetX ());
    }
    
    private static boolean sleep () {
        try {Thread.sleep (300);} catch (InterruptedException e) {}
        return true;
    }
    
    @Test
    public void enemyShotCostsALifeAndBunkersStopShots () {
        newGame ();
        pause ();
        Sprite ship = game.ship;
        Sprite block = game.blocks [0];
        // 8 px above the ship's top, below the bunkers' rows: one 4 px fall brings its bottom 2 px
        // into the ship. The second shot falls onto block 0 the same way.
        game.place (game.enemyShots [0],ship.getTargetX () + 4,ship.getTargetY () - 8,true);
        game.place (game.enemyShots [1],block.getTargetX () + 2,block.getTargetY () - 8,true);
        resume ();
        
        Phone.waitFor (() -> game.lives == 2 && !block.isVisible ());
        
        // The ship starts under the middle bunker, so its shot strikes the bottom block there
        // that it overlaps first.
        Phone.hold (-5,() -> !game.blocks [13].isVisible ());
        assertEquals (0,game.score);
        assertEquals (2,game.lives);
    }
    
    @Test
    public void emptyFormationBringsTheNextLevel () {
        newGame ();
        pause ();
        // setVisible bypasses place, so nothing is repainted; only the state is checked.
        for (int i = 0;i < game.invaders.length;i++)
            game.invaders [i].setVisible (false);
        resume ();
        
        Phone.waitFor (() -> game.level == 1);
        assertEquals (40,game.living ());
    }
    
    @Test
    public void gameOverShowsTheMenuWithoutContinuar () {
        // The last life lost.
        newGame ();
        pause ();
        game.lives = 1;
        // One shot at the ship with a single life left.
        game.place (game.enemyShots [0],game.ship.getTargetX () + 4,game.ship.getTargetY () - 8,true);
        assertGameOver ();
        
        // The formation reaching the ship's row, lives left.
        newGame ();
        pause ();
        // The invader's bottom (y + 8) lies 4 px below the ship's top, so the first frame counts
        // the formation as landed.
        game.place (game.invaders [0],game.invaders [0].getTargetX (),game.ship.getTargetY () - 4,true);
        assertGameOver ();
    }
    
    // Continuar, then the game over that its first frames bring.
    private void assertGameOver () {
        Phone.select ("Continuar");
        Phone.waitFor (() -> game.lives == 0);
        Phone.waitFor (() -> Phone.current () instanceof List);
        // After a game over the menu opens with Nuevo juego, not Continuar.
        assertEquals ("Nuevo juego",((List) Phone.current ()).getString (0));
    }
    
    @Test
    public void softKeyPausesAndContinuarResumes () {
        newGame ();
        pause ();
        assertEquals ("Continuar",Phone.shown (List.class).getString (0));
        
        int x = game.invaders [0].getTargetX ();
        // 600 ms outlasts the 490 ms step interval, so a running formation would have moved.
        sleep ();
        sleep ();
        assertEquals (x,game.invaders [0].getTargetX ());
        
        resume ();
        Phone.waitFor (() -> game.invaders [0].getTargetX () != x);
        assertEquals (3,game.lives);
    }
    
    /**
     * The phone pauses and resumes the MIDlet as the emulator does when its window is minimized
     * and restored.
     */
    @Test
    public void platformResumeKeepsTheGame () throws Exception {
        newGame ();
        pause ();
        game.score = 50;
        Sprite ship = game.ship;
        MIDletBridge.getMIDletAccess (Phone.midlet).pauseApp ();
        MIDletBridge.getMIDletAccess (Phone.midlet).startApp ();
        
        resume ();
        assertEquals (50,game.score);
        // The same ship sprite shows the platform pause and restart did not rebuild the scene.
        assertSame (ship,game.ship);
    }
}
