/*
 * Runs the play frame by frame: loadResources must come before initialize, which makes every
 * sprite once, and then each call to advanceGame, given the elapsed milliseconds, moves the
 * player's shot, the enemy shots, the ship and the formation in that order. Visibility is the game
 * state itself: a visible invader is alive, a visible shot is in flight and a visible block still
 * stands. Every change goes through place, which sets the target position and visibility and
 * passes the sprite to SpriteManager. advanceGame only raises flags for hits, and advanceEffects
 * turns them into a tone or a vibration and clears them.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The play itself. Every sprite is made once by initialize; afterwards sprites are only moved,
 * hidden and shown, each change going through SpriteManager.activateSprite so that the next frame
 * repaints the sprite and what lay under its old place.
 */
public class Game {
    
    /**
     * Pixel sizes, used both for the rows of the placement table and for all the layout and aiming
     * arithmetic below.
     */
    private static final int SHIP_WIDTH = 16, SHIP_HEIGHT = 8;
    private static final int INVADER_WIDTH = 12, INVADER_HEIGHT = 8;
    private static final int SHOT_WIDTH = 2, SHOT_HEIGHT = 6;
    private static final int BLOCK_WIDTH = 6, BLOCK_HEIGHT = 4;
    
    // Rows of the placement table handed to SpriteManager.setPositions.
    private static final int PLACE_BACKGROUND = 0;
    private static final int PLACE_SHIP = 1;
    private static final int PLACE_INVADER = 2;
    private static final int PLACE_SHOT = 3;
    private static final int PLACE_BLOCK = 4;
    
    /**
     * 40 invaders; invader i sits in row i / COLUMNS and column i % COLUMNS, so index 0 is the top
     * left one.
     */
    private static final int ROWS = 5, COLUMNS = 8;
    private static final int FORMATION_TOP = 16;
    private static final int BUNKERS = 3;
    // A bunker is BUNKER_COLUMNS blocks wide and BUNKER_ROWS high.
    private static final int BUNKER_COLUMNS = 4, BUNKER_ROWS = 2;
    /**
     * 8 blocks a bunker, 24 in all; within a bunker, block k sits in column k % 4 and row k / 4.
     */
    private static final int BLOCKS = BUNKER_COLUMNS * BUNKER_ROWS;
    
    // Speeds in pixels a frame; the formation steps every STEP_INTERVAL ms, less STEP_LEVEL ms a
    // level, but never more often than every STEP_MIN ms.
    private static final int SHIP_SPEED = 4;
    private static final int SHOT_SPEED = 6;
    private static final int ENEMY_SHOT_SPEED = 4;
    private static final int STEP = 4, DROP = 8;
    /**
     * Example: level 0 steps every 490 ms, level 3 every 280 ms and level 6 every 70 ms; from
     * level 7 on 490 - level * 70 drops below 70, so the step interval stays at STEP_MIN.
     */
    private static final int STEP_INTERVAL = 490, STEP_LEVEL = 70, STEP_MIN = 70;
    // Each frame a free enemy shot is fired with a chance of one in ENEMY_FIRE_CHANCE.
    private static final int ENEMY_FIRE_CHANCE = 20;
    
    /**
     * Read by advanceEffects; the menu and the tests set these fields directly.
     */
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    public int lives = 3;
    public int level = 0;
    public int score = 0;
    // How many bunkers still stand.
    public int shields = BUNKERS;
    
    private InvadersMIDlet midlet;
    private SpriteManager spriteManager;
    private KeyState keyState;
    private Random random = new Random ();
    
    private LazyImage backgroundImage, shipImage, invaderImage, shotImage, enemyShotImage,
            blockImage;
    
    /**
     * Package-private so the tests can read and place them.
     */
    Sprite ship;
    Sprite shot;
    /**
     * At most two enemy shots are in flight, one per slot.
     */
    Sprite [] enemyShots = new Sprite [2];
    Sprite [] invaders = new Sprite [ROWS * COLUMNS];
    // Bunker i holds the blocks from i * BLOCKS on.
    Sprite [] blocks = new Sprite [BUNKERS * BLOCKS];
    
    /**
     * While paused, advanceGame returns at once; with started false, the next advanceGame that is
     * not paused resets the whole game.
     */
    private boolean paused = false;
    private boolean started = false;
    /**
     * Always +STEP or -STEP; stepFormation flips the sign at each edge.
     */
    private int direction = STEP;
    /**
     * Milliseconds gathered since the last formation step.
     */
    private long stepTime = 0;
    
    // What this frame asks advanceEffects for.
    private boolean invaderDestroyed = false;
    private boolean shipHit = false;
    
    public Game (InvadersMIDlet midlet,SpriteManager spriteManager,KeyState keyState) {
        this.midlet = midlet;
        this.spriteManager = spriteManager;
        this.keyState = keyState;
    }
    
    /**
     * Every placement row starts at 0,0, so only its width and height count; this must run before
     * initialize, which uses these images.
     */
    public void loadResources () {
        // Rows: left, top, width, height.
        spriteManager.setPositions (new int [][] {
            {0,0,SpriteManager.screenWidth,SpriteManager.screenHeight},
            {0,0,SHIP_WIDTH,SHIP_HEIGHT},
            {0,0,INVADER_WIDTH,INVADER_HEIGHT},
            {0,0,SHOT_WIDTH,SHOT_HEIGHT},
            {0,0,BLOCK_WIDTH,BLOCK_HEIGHT}
        });
        
        backgroundImage = spriteManager.loadImage ("/background.png",true);
        shipImage = spriteManager.loadImage ("/ship.png",true);
        invaderImage = spriteManager.loadImage ("/invader.png",true);
        shotImage = spriteManager.loadImage ("/shot.png",true);
        enemyShotImage = spriteManager.loadImage ("/enemyshot.png",true);
        blockImage = spriteManager.loadImage ("/block.png",true);
    }
    
    /**
     * Lays out the opening scene from the loaded level and shields. The game begins paused, so
     * the scene stands still until the menu resumes it.
     */
    public void initialize () {
        // The background is placed once at 0,0 and is never moved or hidden afterwards.
        place (spriteManager.addSprite (backgroundImage,0,PLACE_BACKGROUND),0,0,true);
        
        for (int i = 0;i < blocks.length;i++)
            blocks [i] = spriteManager.addSprite (blockImage,1,PLACE_BLOCK);
        for (int i = 0;i < invaders.length;i++)
            invaders [i] = spriteManager.addSprite (invaderImage,2,PLACE_INVADER);
        
        shot = spriteManager.addSprite (shotImage,4,PLACE_SHOT);
        for (int i = 0;i < enemyShots.length;i++)
            enemyShots [i] = spriteManager.addSprite (enemyShotImage,4,PLACE_SHOT);
        ship = spriteManager.addSprite (shipImage,5,PLACE_SHIP);
        
        // layOut reads the current shields, so with the default of BUNKERS all three bunkers
        // stand; started is set so the first unpaused frame does not lay the scene out a second
        // time.
        layOut ();
        started = true;
        paused = true;
    }
    
    /**
     * Unpausing asks for a full redraw, since the menu covered the canvas.
     */
    public void setPaused (boolean set) {
        paused = set;
        
        // Only resuming repaints everything; pausing leaves the canvas as it is.
        if (!set)
            spriteManager.requestRedraw ();
    }
    
    /**
     * A game that is not started is laid out anew by the next advanceGame that is not paused.
     */
    public void setStarted (boolean set) {
        started = set;
    }
    
    /**
     * Does nothing while paused, and the elapsed time is not stored, so the formation timer does
     * not count paused time.
     */
    public void advanceGame (long advance) {
        if (paused)
            return;
        
        // A stopped game restarts here with full lives, score, level and bunkers.
        if (!started) {
            lives = 3;
            score = 0;
            level = 0;
            shields = BUNKERS;
            layOut ();
            started = true;
        }
        
        // The shot is moved before the ship, so a shot fired in this frame keeps its starting
        // place until the next one; enemy shots are checked against the ship before the ship
        // moves.
        moveShot ();
        moveEnemyShots ();
        moveShip ();
        stepFormation (advance);
        
        // A cleared formation brings the next level: only the invaders are laid out again, and the
        // ship, shots and bunkers stay as they are.
        if (living () == 0) {
            level++;
            layOutFormation ();
        }
        
        // Landing ends the game even with lives left; lives is forced to 0 in both cases before
        // control passes to the MIDlet's pauseApp.
        if (lives <= 0 || formationLanded ()) {
            lives = 0;
            midlet.pauseApp ();
        }
    }
    
    /**
     * Plays what the last frame asked for, each only while its option is on.
     */
    public void advanceEffects (long advance) {
        // The flags are set by moveShot and moveEnemyShots and cleared below, so each frame's hits
        // play once; several hits in one frame give a single tone.
        if (invaderDestroyed && soundEnabled) {
            try {
                // MIDP playTone: note 84, lasting 80 ms, at volume 60; a MediaException is
                // swallowed so a failed tone does not stop the frame.
                Manager.playTone (84,80,60);
            } catch (MediaException e) {
            }
        }
        
        if (shipHit && vibrationEnabled)
            Display.getDisplay (midlet).vibrate (300);
        
        invaderDestroyed = false;
        shipHit = false;
    }
    
    private void layOut () {
        int width = SpriteManager.screenWidth;
        // The ship's top edge stands 4 px above the bottom of the screen; bunkers and the landing
        // test are measured from it.
        int shipY = SpriteManager.screenHeight - SHIP_HEIGHT - 4;
        
        place (ship,(width - SHIP_WIDTH) / 2,shipY,true);
        hide (shot);
        for (int i = 0;i < enemyShots.length;i++)
            hide (enemyShots [i]);
        
        // The bunkers stand evenly spaced, their blocks in rows above the ship.
        int bunkers = Math.min (shields,BUNKERS);
        for (int i = 0;i < blocks.length;i++) {
            int bunker = i / BLOCKS;
            int left = width * (bunker + 1) / (bunkers + 1) - BUNKER_COLUMNS * BLOCK_WIDTH / 2;
            
            // The two block rows start 20 px above the ship's top, at shipY - 20 and shipY - 16.
            place (blocks [i],left + i % BUNKER_COLUMNS * BLOCK_WIDTH,
                    shipY - 20 + (i % BLOCKS) / BUNKER_COLUMNS * BLOCK_HEIGHT,bunker < bunkers);
        }
        
        layOutFormation ();
    }
    
    private void layOutFormation () {
        // The formation is 8 * 16 - 4 = 124 px wide and is centred; with a screen 128 px wide,
        // left is (128 - 128 + 4) / 2 = 2.
        int left = (SpriteManager.screenWidth - COLUMNS * (INVADER_WIDTH + 4) + 4) / 2;
        
        for (int i = 0;i < invaders.length;i++)
            place (invaders [i],left + i % COLUMNS * (INVADER_WIDTH + 4),
                    FORMATION_TOP + i / COLUMNS * (INVADER_HEIGHT + 4),true);
        
        // Every new formation starts moving right and waits one full interval before its first
        // step.
        direction = STEP;
        stepTime = 0;
    }
    
    private void moveShip () {
        // Holding both keys cancels out; the result is clamped to 0 through width - 16.
        int x = ship.getTargetX ();
        
        if (keyState.isPressed (KeyState.LEFT_SLOT))
            x -= SHIP_SPEED;
        if (keyState.isPressed (KeyState.RIGHT_SLOT))
            x += SHIP_SPEED;
        x = Math.max (0,Math.min (x,SpriteManager.screenWidth - SHIP_WIDTH));
        
        // The ship is placed only when it moved, so standing still asks for no repaint.
        if (x != ship.getTargetX ())
            place (ship,x,ship.getTargetY (),true);
        
        // One shot in flight at a time.
        if (keyState.isPressed (KeyState.FIRE_SLOT) && !shot.isVisible ())
            place (shot,x + (SHIP_WIDTH - SHOT_WIDTH) / 2,ship.getTargetY () - SHOT_HEIGHT,true);
    }
    
    private void moveShot () {
        if (!shot.isVisible ())
            return;
        
        int y = shot.getTargetY () - SHOT_SPEED;
        // The shot hides once its bottom reaches the top edge (y + 6 <= 0).
        place (shot,shot.getTargetX (),y,y + SHOT_HEIGHT > 0);
        
        // Bunkers are tested first, so a shot overlapping both a block and an invader removes only
        // the block.
        if (!shot.isVisible () || strikesBunker (shot))
            return;
        
        // Only the first invader struck, by index, falls, and the shot goes with it, worth 10
        // points.
        int i = struck (shot,invaders);
        if (i >= 0) {
            hide (invaders [i]);
            hide (shot);
            score += 10;
            invaderDestroyed = true;
        }
    }
    
    /**
     * A falling shot is moved on; a free one is fired from a living invader picked at random.
     */
    private void moveEnemyShots () {
        for (int i = 0;i < enemyShots.length;i++) {
            Sprite enemyShot = enemyShots [i];
            
            if (enemyShot.isVisible ()) {
                int y = enemyShot.getTargetY () + ENEMY_SHOT_SPEED;
                // A falling shot hides once its top reaches the screen height.
                place (enemyShot,enemyShot.getTargetX (),y,y < SpriteManager.screenHeight);
                
                // A bunker block between the shot and the ship takes the hit instead of the ship.
                if (enemyShot.isVisible () && !strikesBunker (enemyShot) &&
                        overlaps (enemyShot,ship)) {
                    hide (enemyShot);
                    lives--;
                    shipHit = true;
                }
            } else if (living () > 0 && random.nextInt (ENEMY_FIRE_CHANCE) == 0) {
                // pick is a 0-based rank among the living invaders; the scan counts living ones
                // down until j is that invader, so a pick of 0 gives the first living index. The
                // loop ends because pick < living().
                int pick = random.nextInt (living ());
                int j = -1;
                while (pick >= 0)
                    if (invaders [++j].isVisible ())
                        pick--;
                
                // The shot starts under the invader's bottom edge, centred (x + 5).
                place (enemyShot,invaders [j].getTargetX () + (INVADER_WIDTH - SHOT_WIDTH) / 2,
                        invaders [j].getTargetY () + INVADER_HEIGHT,true);
            }
        }
    }
    
    /**
     * The formation steps sideways, and one row down instead when a step would cross an edge.
     */
    private void stepFormation (long advance) {
        stepTime += advance;
        // Example: at level 0 with 16 ms frames, the 31st frame brings stepTime to 496 >= 490, so
        // the formation steps and the timer starts over from 0, dropping the extra 6 ms.
        if (stepTime < Math.max (STEP_MIN,STEP_INTERVAL - level * STEP_LEVEL))
            return;
        stepTime = 0;
        
        // left and right bound the living invaders only, so the formation reaches the edges as its
        // outer columns are cleared.
        int left = SpriteManager.screenWidth, right = 0;
        for (int i = 0;i < invaders.length;i++) {
            if (invaders [i].isVisible ()) {
                left = Math.min (left,invaders [i].getTargetX ());
                right = Math.max (right,invaders [i].getTargetX () + INVADER_WIDTH);
            }
        }
        
        int dx = direction, dy = 0;
        // A step that would cross an edge becomes an 8 px drop instead, and the next sideways step
        // goes the other way.
        if (left + dx < 0 || right + dx > SpriteManager.screenWidth) {
            dx = 0;
            dy = DROP;
            direction = -direction;
        }
        
        // Dead invaders keep their old places until layOutFormation moves them back.
        for (int i = 0;i < invaders.length;i++)
            if (invaders [i].isVisible ())
                place (invaders [i],invaders [i].getTargetX () + dx,
                        invaders [i].getTargetY () + dy,true);
    }
    
    /**
     * The formation has landed once any living invader's bottom passes below the ship's top.
     */
    private boolean formationLanded () {
        for (int i = 0;i < invaders.length;i++)
            if (invaders [i].isVisible () &&
                    invaders [i].getTargetY () + INVADER_HEIGHT > ship.getTargetY ())
                return true;
        
        return false;
    }
    
    /**
     * Package-private so the tests can count the survivors.
     */
    int living () {
        int count = 0;
        for (int i = 0;i < invaders.length;i++)
            if (invaders [i].isVisible ())
                count++;
        
        return count;
    }
    
    /**
     * A shot that meets a bunker block removes the block and itself; a bunker whose last block
     * goes no longer counts in shields.
     */
    private boolean strikesBunker (Sprite spr) {
        int i = struck (spr,blocks);
        if (i < 0)
            return false;
        
        hide (blocks [i]);
        hide (spr);
        
        // The first block of the struck bunker; for i = 13 it is 13 - 13 % 8 = 8, so blocks 8 to
        // 15 are searched.
        int first = i - i % BLOCKS;
        for (int j = first;j < first + BLOCKS;j++)
            if (blocks [j].isVisible ())
                return true;
        
        // Reached only when the block just hidden was that bunker's last, so each bunker lowers
        // shields once.
        shields--;
        return true;
    }
    
    // The index of the first visible sprite in targets that spr overlaps, or -1.
    private int struck (Sprite spr,Sprite [] targets) {
        for (int i = 0;i < targets.length;i++)
            if (targets [i].isVisible () && overlaps (spr,targets [i]))
                return i;
        
        return -1;
    }
    
    // Overlap is judged on the target positions, which the sprites take on the next frame.
    private boolean overlaps (Sprite a,Sprite b) {
        return a.getTargetX () < b.getTargetX () + b.getWidth () &&
                b.getTargetX () < a.getTargetX () + a.getWidth () &&
                a.getTargetY () < b.getTargetY () + b.getHeight () &&
                b.getTargetY () < a.getTargetY () + a.getHeight ();
    }
    
    /**
     * Keeps the target position, so a hidden sprite still sits where it was.
     */
    private void hide (Sprite spr) {
        place (spr,spr.getTargetX (),spr.getTargetY (),false);
    }
    
    /**
     * Every change, including a change to visibility only, must pass through activateSprite for
     * the next frame to repaint it.
     */
    void place (Sprite spr,int x,int y,boolean visible) {
        spr.setTargetX (x);
        spr.setTargetY (y);
        spr.setVisible (visible);
        spriteManager.activateSprite (spr,true,true);
    }
}
