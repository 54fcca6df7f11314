/*
 * A full-screen canvas that owns the key state, sprite manager and game, and drives them from its
 * own thread. That thread calls repaint every 70 ms and then clears the key press counts. Each
 * paint runs one frame when running is set: the game advances by 70 ms, effects by 0, and started
 * becomes true. Only after that first frame do pausing, advancing and the soft-key menu take
 * effect. startGame sets running only after resources are loaded, and release drops the game so
 * that paint no longer draws.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
    
    private InvadersMIDlet midlet;
    public Game game;
    public SpriteManager spriteManager;
    public KeyState keyState;
    
    private long lastFrameTime = -1;
    private boolean initialized;
    public boolean running = false;
    public boolean started = false;
    
    public GameCanvas(InvadersMIDlet midlet) {
        this.midlet = midlet;
        this.keyState = new KeyState();
        
        // SpriteManager stores this size in static fields that every Sprite constructor copies
        // into maxX and maxY, so it is created before the game.
        this.spriteManager = new SpriteManager(getWidth(), getHeight());
        
        this.game = new Game(midlet, spriteManager, keyState);
        
        initialized = true;
    }
    
    public void startGame() {
        game.loadResources();
        game.initialize();
        running = true;
        
    }
    
    public void setPaused(boolean set) {
        if (!started)
            return;
        
        game.setPaused(set);
    }
    
    public void setGameStarted(boolean set) {
        game.setStarted(set);
    }
    
    public void release() {
        running = false;
        started = false;
        game = null;
        
        
        System.gc();
    }
    
    public void advanceGame(long advance) {
        if (!started)
            return;
        
        game.advanceGame(advance);
    }
    
    public void advanceEffects(long advance) {
        if (!started)
            return;
        
        game.advanceEffects(advance);
    }
    
    /**
     * The loop never exits; after release it keeps repainting, and paint then draws nothing
     * because game is null.
     */
    public void run() {
        while (true) {
            
            try {
                Thread.currentThread().sleep(70);
            } catch (InterruptedException e) {;}
            
            repaint();
            keyState.clearCounts();
        }
    }
    
    public void runFrame() {
        if (!running)
            return;
        
        // The game step is a fixed 70 ms, the same as the sleep in run, not measured time.
        advanceGame(70);
        advanceEffects(0);
        
        started = true;
    }
    
    public void paint(Graphics g) {
        if (game != null) {
            if (running) {
                runFrame();
            }
            spriteManager.draw(g);
        }
    }
    
    public void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        
        // -6 and -7 are the soft keys.
        if ((keyCode == -6 || keyCode == -7) && midlet != null && started == true)
            midlet.pauseApp();
        // Soft keys are still recorded here even when they have just opened the pause menu.
        keyState.press(action,keyCode);
    }
    
    public void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        
        keyState.release(action,keyCode);
    }
    
    public void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);
        
        keyState.hold(action,keyCode);
    }
    
}
