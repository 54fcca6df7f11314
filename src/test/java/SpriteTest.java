/*
 * Checks how a Sprite picks its frame from elapsed time when its animation does not loop.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class SpriteTest {
    
    // Frames end at 100, 200 and 300 ms.
    private static final int [][] FRAMES = {{100,0,0},{200,0,0},{300,0,0}};
    
    @Test
    public void nonLoopingAnimationRestsOnItsLastFrameUntilANewOneIsSet () {
        Sprite spr = new Sprite (null,16,8,false,FRAMES,0);
        // 250 ms lies past the frame ending at 200, so frame 2; another 60 ms passes the end and
        // stays on frame 2.
        assertEquals (2,spr.advanceFrame (250,0));
        assertEquals (2,spr.advanceFrame (60,0));
        assertTrue (spr.isLastFrame ());
        
        spr.setAnimation (null,16,8,FRAMES,false);
        // After setAnimation the count starts over: 150 ms gives frame 1.
        assertEquals (1,spr.advanceFrame (150,0));
    }
}
