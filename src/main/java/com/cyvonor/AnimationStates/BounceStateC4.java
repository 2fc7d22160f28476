/*
 * Animates named pieces under pieceNode through a delayed, bounce-eased fall, one frame at a time.
 * AddPieceToBounceStateC4 queues a piece and raises bIsBouncing. update counts down each start
 * delay, lowers the piece along the curve, plays the C4Bounce sound at each bounce and on landing,
 * and removes the piece once it reaches its end height. Eight parallel lists carry the per-piece
 * state and must stay index-aligned through every add, remove and clear. When the queue empties,
 * bIsBouncing is cleared.
 */
package com.cyvonor.AnimationStates;

import com.cyvonor.ChatterGames.Main;
import com.jayfella.easing.Easings;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;

import java.util.LinkedList;
import java.util.List;

public class BounceStateC4 extends BaseAppState 
{
    private Boolean bPaused = true;
    private Main myMain;
    
    private final List<String> lObjectsInTransit = new LinkedList<>();
    private final List<Float> lObjectsStartY = new LinkedList<>();
    private final List<Float> lObjectsEndY = new LinkedList<>();
    private final List<Float> lObjectsDistanceY = new LinkedList<>();
    private final List<Float> lObjectsDuration = new LinkedList<>();
    private final List<Float> lObjectsTime = new LinkedList<>();  
    private final List<Float> lObjectsDelayedStart = new LinkedList<>();  
    private final List<Integer> lObjectsDirection = new LinkedList<>(); 
 
    public BounceStateC4(Main myMain)
    {
        this.myMain = myMain;
        bPaused = true;
    }
    
    @Override
    protected void initialize(Application app) //called once when game starts
    {
        bPaused = true; //starting up paused
    }

    /**
     * A name already queued is ignored. The base of the curve is the piece's current height, so
     * yStart is not used, and sName must name a child of pieceNode because its position is read at
     * once. Example: a piece at y 10 with yDistance 4 and yEnd 6 falls from 10 to 6.
     */
    public void AddPieceToBounceStateC4(String sName, float yStart, float yEnd, float duration, float yDistance, float fDelayedStart)
    {
        Spatial piece;
        Vector3f position;
        
        if (lObjectsInTransit.contains(sName)) return;
        
        piece = myMain.pieceNode.getChild(sName);
        position = piece.getLocalTranslation();
         
        lObjectsInTransit.add(sName);
        lObjectsStartY.add(position.y); //always use the current y pos of piece
        lObjectsEndY.add(yEnd);
        lObjectsDistanceY.add(yDistance);
        lObjectsDuration.add(duration);
        lObjectsTime.add(0.0f);
        lObjectsDelayedStart.add(fDelayedStart);
        lObjectsDirection.add(0);
        // Set when a piece is queued; update clears it when the queue empties or a piece goes
        // missing.
        myMain.bIsBouncing = true;
    }
    
    @Override
    protected void cleanup(Application app) {}

    @Override
    protected void onEnable() //called when game resumes from a paused state
    {

    }

    /**
     * True only while the state is enabled and at least one piece is still queued.
     */
    public boolean isAnimating() {
        return isEnabled()                     // state running
               && !lObjectsInTransit.isEmpty(); // list empty if bounce finished
    }
    
    public void clearLists()
    {
            lObjectsDistanceY.clear();
            lObjectsDuration.clear();
            lObjectsEndY.clear();
            lObjectsStartY.clear();
            lObjectsInTransit.clear();
            lObjectsTime.clear();
            lObjectsDelayedStart.clear();
            lObjectsDirection.clear();
    }

    @Override
    protected void onDisable() //called when game pauses
    {
    
        clearLists();
    }    
    
    /**
     * Snaps every queued piece to its end height, skipping names no longer found, then empties the
     * queue; no sound is played and bIsBouncing keeps its value.
     */
    public void finishImmediately()
    {
        Spatial piece;
        Vector3f p;
        
        if(myMain!=null && myMain.pieceNode!=null)
        {
            //current list immediate moves
            for (int i = 0; i < lObjectsInTransit.size(); i++)
            {
                piece = myMain.pieceNode.getChild(lObjectsInTransit.get(i));
                
                if (piece != null)
                {
                    p = piece.getLocalTranslation();
                    piece.setLocalTranslation(p.x, lObjectsEndY.get(i), p.z); 
                }
            }
        }
        
        //reset them to empty
        clearLists();
    } 
       
    @Override
    public void update(float tpf) //update is automatically called each frame when game is running   
    {
        int iDirection;
        Spatial piece; 
        int iLastDirection;
        Vector3f position;
        float start;
        float end;
        float easingy;
        float newy;
        float duration;
        float time;
        float distance;
        float fDelayedStart;
            
        if(myMain==null || myMain.pieceNode==null) return;
        if(lObjectsInTransit.isEmpty()) return;

        // The bound is re-read on each pass, so it shrinks as landed pieces are removed and ii is
        // stepped back.
        for (int ii = 0; ii <= lObjectsInTransit.size()-1; ii++)
        {
            // One missing piece abandons every queued animation and releases the bouncing flag.
            piece = myMain.pieceNode.getChild(lObjectsInTransit.get(ii));
            if (piece == null)
            {
                clearLists();
                myMain.bIsBouncing = false;
                return;
            }
            position = piece.getLocalTranslation();
            
            start = lObjectsStartY.get(ii);
            distance = lObjectsDistanceY.get(ii);
            end = lObjectsEndY.get(ii);
            duration = lObjectsDuration.get(ii);
            time = lObjectsTime.get(ii);   
            fDelayedStart = lObjectsDelayedStart.get(ii);
            iLastDirection = lObjectsDirection.get(ii);

            // The piece is not moved until the delay, reduced by each frame's time, is used up.
            if (fDelayedStart > 0) 
            {
                fDelayedStart = fDelayedStart - tpf;
                lObjectsDelayedStart.set(ii, fDelayedStart);
            }
            else if (position.y <= end)
            {
                // Landing is judged from last frame's height, which may be below the end, so the
                // piece is clamped to its exact end height.
                piece.setLocalTranslation(position.x, lObjectsEndY.get(ii), position.z);

                lObjectsInTransit.remove(ii);
                lObjectsStartY.remove(ii);
                lObjectsEndY.remove(ii);
                lObjectsDuration.remove(ii);
                lObjectsDistanceY.remove(ii);
                lObjectsTime.remove(ii);
                lObjectsDelayedStart.remove(ii);
                lObjectsDirection.remove(ii);
                ii--; // the next piece has moved into this index

                myMain.PlaySound("C4Bounce"); // landed

                if (lObjectsInTransit.isEmpty())
                {
                    System.out.println("All bounced out.  Pausing...");
                    // Called directly, onDisable only runs its body, which empties the lists; the
                    // state itself stays enabled.
                    onDisable();
                    myMain.bIsBouncing = false;
                }
            } 
            else
            {
                // Time stops once it reaches duration, overshooting by at most one frame, so the
                // curve then holds its final value.
                if (time < duration)
                {
                    time += tpf;
                    lObjectsTime.set(ii, time);
                }

                // The negated ease takes newy from start down toward start minus distance.
                // Example: with start 10 and distance 4, newy reaches 6 at full duration, and with
                // end 6 the next frame lands the piece.
                easingy = -Easings.ease(Easings.Function.Bounce, Easings.Action.EaseOut, time, 0, distance, duration);  
                newy = easingy + start;
                
                if (position.y > newy)
                    iDirection = 1; //going down
                else
                    iDirection = 0; //going up

                //play a sound when the piece turns from falling to rising
                if ((iDirection != iLastDirection) && iLastDirection == 1)
                {
                        // Fires at each turn from falling to rising, that is at each bounce
                        // contact, in addition to the landing sound.
                        myMain.PlaySound("C4Bounce");
                }
                
                lObjectsDirection.set(ii, iDirection);
                piece.setLocalTranslation(position.x, newy, position.z);
            }
        }
     }          
   
}
