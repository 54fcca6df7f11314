/*
 * A positioned image drawn through a clip rectangle, with optional time-based animation. Movement
 * goes through target coordinates, which snapToTarget copies into x and y; SpriteManager does this
 * before drawing active sprites. With a frame table, advanceFrame picks a row from accumulated
 * time, and drawing shifts the image by that row's offsets so that a different part shows inside
 * the sprite's box; without one, the anchor offsets are used. draw clips to the screen,
 * drawClipped also clips to a given rectangle, and collidesWith tests overlap with such
 * rectangles.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    
    public final int STATE_IDLE = 0;
    public final int STATE_RUN = 1;
    public final int STATE_JUMP = 2;
    public final int STATE_FALL = 3;
    public final int STATE_HURT = 4;
    
    private boolean visible = false;
    private boolean active;
    private boolean collidable = true;
    
    private LazyImage image;
    
    private int x, y;   
    private int width, height;
    
    private int anchorX, anchorY;
    
    private int targetX = 0, targetY = 0;
    
    private int layer;
    
    private boolean wrapped; // did a non-looping animation reach its end
    private boolean looping; // do we loop the animation
    
    // Frame table:
    // [i] -> end time (ms), x offset (pix), y offset (pix)
    private int [][] frameTable;
    
    // Elapsed time
    private int elapsed;
    // Current frame
    private int frameIndex;
    
    private boolean clipToBounds;
    
    public int maxX, maxY;
    
    
    /**
     * Without a frame table, advanceFrame always returns 0 and drawing shifts the image by anchorX
     * and anchorY.
     */
    public Sprite (LazyImage image,int anchorX,int anchorY,int width,int height,
            int layer) {
        
        this.width = width;
        this.height = height;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.x = 0;
        this.y = 0;
        this.image = image;
        this.frameIndex = 0;
        this.elapsed = 0;
        this.wrapped = false;
        this.looping = false;
        this.frameTable = null;
        this.clipToBounds = true;
        this.active = true;
        this.layer = layer;
        
        // The screen size is copied at construction, so SpriteManager must exist before any sprite
        // is made.
        this.maxX = SpriteManager.screenWidth;
        this.maxY = SpriteManager.screenHeight;
    }
    
    public Sprite (LazyImage image,int width,int height,boolean looping,
            int [][]frameTable,int layer) {
        
        this.width = width;
        this.height = height;
        // The starting anchor comes from row 0's offsets, so the table needs at least one row.
        this.anchorX = frameTable [0] [1];
        this.anchorY = frameTable [0] [2];
        this.x = 0;
        this.y = 0;
        this.image = image;
        this.frameIndex = 0;
        this.elapsed = 0;
        this.wrapped = false;
        this.looping = looping;
        this.frameTable = frameTable;
        this.clipToBounds = true;
        this.active = true;
        this.layer = layer;
        
        this.maxX = SpriteManager.screenWidth;
        this.maxY = SpriteManager.screenHeight;
    }
    
    public int getLayer () {
        return layer;
    }
    
    
    public int getTargetX () {
        return targetX;
    }
    
    public int getTargetY () {
        return targetY;
    }
    
    public void setVisible (boolean visib) {
        visible = visib;
    }
    
    public boolean isVisible () {
        return visible;
    }
    
    public void setTargetX (int x) {
        this.targetX = x;
    }
    
    public void setTargetY (int y) {
        this.targetY = y;
    }
    
    /**
     * Changes only the image offset and size; the x and y position are untouched.
     */
    public void setGeometry (int left,int top,int width,int height) {
        this.width = width;
        this.height = height;
        this.anchorX = left;
        this.anchorY = top;
    }
    
    public int getX () {
        return x;
    }
    
    public int getY () {
        return y;
    }
    
    public int getWidth () {
        return width;
    }
    
    public void setClipToBounds (boolean set) {
        clipToBounds = set;
    }
    
    public int getHeight () {
        return height;
    }
    
    public void snapToTarget () {
        x = targetX;
        y = targetY;
    }
    
    public void setAnimation (LazyImage img,int width,int height,
            int [][]table,boolean looping) {
        // The animation restarts at frame 0 with wrapped cleared; the anchor is not changed.
        this.looping = looping;
        frameTable = table;
        
        image = img;
        
        elapsed = 0;
        frameIndex = 0;
        wrapped = false;
        
        this.width = width;
        this.height = height;
    }
    
    public boolean usesFrameTable (int [][]frameTable) {
        // Compares references, not contents, so it only detects the same table object.
        return this.frameTable == frameTable;
    }
    
    // Change the active state, but return the old one
    public boolean updateActive (boolean set,boolean state) {
        // Called with set false, this only reads the flag; SpriteManager uses it that way as a
        // getter.
        boolean oldState = active;
        
        if (set == true)
            active = state;
        
        return oldState;
    }
    
    // Work out the current frame from the time that has elapsed
    // since the last call.
    // If the animation is not running, argument delta should be negative
    public int advanceFrame (long delta,long timeOffset) {
        
        // If there is no table, no animation
        if (frameTable == null)
            return 0;
        
        // Animation not running
        if (delta < 0) {
            // Clearing wrapped here lets a finished non-looping animation play again.
            elapsed = 0;
            frameIndex = 0;
            wrapped = false;
        } else if (!wrapped) {
            // The index is recounted from 0 on every call rather than stepped from the previous
            // frame.
            frameIndex = 0;
            elapsed += delta;
            
            // The last row's end time is the cycle length. Example: end times {100,200,300},
            // timeOffset 0, elapsed 250 gives msLeft 250 and two rows ending at or before it, so
            // frame 2.
            // Since msLeft stays below the last end time, the last row is never counted and the
            // index stays in range. At an exact multiple, msLeft is 0 and a looping animation
            // is on frame 0.
            int msLeft = (int)(elapsed + timeOffset) %
                    frameTable [ frameTable.length -1 ] [ 0 ];
            
            // A non-looping animation is flagged as wrapped once elapsed reaches one full
            // cycle; it then rests on its last frame and no longer advances.
            wrapped = ((elapsed /
                    frameTable [ frameTable.length - 1 ] [ 0 ]) > 0) 
                    && (looping == false);
            
            // Example: last end time 300, non-looping, elapsed 320: 320 / 300 is 1, so the sprite
            // rests on the last row; timeOffset plays no part in this test.
            if (wrapped)
                frameIndex = frameTable.length - 1;
            else if (msLeft > 0) {
                // A msLeft of 0 or less keeps frame 0.
                for (int i=0;i < frameTable.length;i++) {
                    if (msLeft >= frameTable [ i ] [ 0 ])
                        frameIndex++;
                }
            }
        }
        
        return frameIndex;
    }
    
    
    public void draw (Graphics g) {
        if (!visible) // Not visible!
            return;
        
        if (image != null) {
            // The norm values are the clip rectangle, which starts as the sprite's own box.
            int normX = x;
            int normY = y;
            int normW = width;
            int normH = height;
            
            // Shift the coordinates to be in between 0,0 and playing areawidth, height
            if (clipToBounds) {
                // Example: x of -5 and width 20 give a clip from 0 with width 15; x of 170, width
                // 20 and maxX 176 give width 6.
                if (x < 0) {
                    normX = 0;
                    normW = width+x;
                }
                
                if ((x + width) > maxX) {
                    normW = maxX - x;
                }
                
                if (y < 0) {
                    normY = 0;
                    normH = height + y;
                }
                if ((y+height) > maxY) {
                    normH = maxY - y;
                }
            }
            
            // A sprite with no positive width or height is skipped.
            if (width <= 0 || normW > width ||
                    height <= 0 || normH > height) {
                // Nothing to draw!
            } else {
                // The clip keeps drawing inside the sprite box. Example: a row x offset of 32
                // draws the image 32 px left, so with width 32 the image's pixels 32 to 63 show.
                g.setClip (normX,normY,normW,normH);
                
                if (frameTable != null)
                    image.draw (g,x - frameTable [ frameIndex ] [ 1 ],
                            y - frameTable [ frameIndex ] [ 2 ]);
                else
                    image.draw (g,x - anchorX,y - anchorY);
            }
        }
    }
    
    public boolean collidesWith (int x,int y,int width,int height) {
        boolean collides = false;
        
        if (visible == true && collidable == true) {
            // Edges that only touch do not collide: this x 0 and width 10 against x 10 gives 10 -
            // 10 = 0, which is not above 0. Hidden sprites never collide.
            if (((this.x+this.width)-x) > 0 &&
                    ((x+width)-this.x) > 0 &&
                    ((this.y+this.height)-y) > 0 &&
                    ((y+height)-this.y) > 0)
                collides = true;
        }
        
        return collides;
    }
    
    public boolean isLastFrame () {
        // Sprites without a table always count as on their last frame.
        if (frameTable == null || frameIndex == frameTable.length - 1)
            return true;
        
        return false;
    }
    
    /**
     * Unlike draw, this always trims the box to the screen, whatever clipToBounds says, and then
     * intersects it with the given rectangle. SpriteManager uses it to repaint only queued areas
     * of inactive sprites.
     */
    public void drawClipped (Graphics g,int x,int y,int width,int height) {
        
        if (!visible) // Not visible!
            return;
        
        if (image != null) {
            int normX = this.x;
            int normY = this.y;
            int normW = this.width;
            int normH = this.height;
            
            // Normalize the bounding rectangle
            if (this.x < 0) {
                normX = 0;
                normW = this.width+this.x;
            }
            
            if ((this.x + this.width) > maxX) {
                normW = maxX - this.x;
            }
            
            if (this.y < 0) {
                normY = 0;
                normH = this.height + this.y;
            }
            if ((this.y+this.height) > maxY) {
                normH = maxY - this.y;
            }
            
            // Now we have a normalized bounding rectangle
            int intersectedX = 0;
            int intersectedY = 0;
            int intersectedW = 0;
            int intersectedH = 0;
            
            
            // Example: box x 10 and width 30, rectangle x 0 and width 20: the clip starts at 10
            // with width min(0 + 20 - 10, 30) = 10.
            if (x < normX) {
                intersectedX = normX;
                intersectedW = Math.min (x + width - normX,normW);
            } else if (x >=  normX) {
                // Example: box x 10 and width 30, rectangle x 20 and width 50: the clip starts at
                // 20 with width min(10 + 30 - 20, 50) = 20, then min(20, 30) = 20.
                intersectedX = x;
                intersectedW = Math.min (normX + normW - x,width);
                intersectedW = Math.min (intersectedW,normW);
            }
            
            if (y < normY) {
                intersectedY = normY;
                intersectedH = Math.min (y + height - normY,normH);
            } else if (y >=  normY) {
                intersectedY = y;
                intersectedH = Math.min (normY + normH - y,height);
                intersectedH = Math.min (intersectedH,normH);
            }
            
            if (this.width <= 0 || intersectedW > this.width ||
                    this.height <= 0 || intersectedH > this.height){
                
            } else {
                
                // Only the overlap of the sprite box and the rectangle is repainted; the image is
                // placed just as in draw.
                g.setClip (intersectedX,intersectedY,intersectedW,intersectedH);
                
                if (frameTable != null)
                    image.draw (g,this.x - frameTable [ frameIndex ] [ 1 ],
                            this.y - frameTable [ frameIndex ] [ 2 ]);
                else
                    image.draw (g,this.x - anchorX,this.y - anchorY);
            }
        }
    }
    
    
}
