/*
 * Flips named pieces of myMain.pieceNode: each piece rises with an exponential ease-out while
 * rolling about x, drops back with a bounce ease-out, and is removed once it lands. Per-piece data
 * sits in parallel lists sharing one index, and a direction flag picks the phase. Reaching the
 * peak swaps start and end, so the same slots drive the descent. Sounds play through myMain at
 * turning points and on landing. When the last piece lands, bIsBouncing is cleared, and
 * UserConfirmedResults is called if iUserResponse is non-negative.
 */
package com.cyvonor.AnimationStates;

import com.cyvonor.ChatterGames.Main;
import com.jayfella.easing.Easings;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import java.util.LinkedList;
import java.util.List;

public class FlipState2 extends BaseAppState{

    private final Node sceneNode = new Node("Scene");
    private Boolean bPaused = true;
    private Main myMain;

    public FlipState2(Main m){
        myMain = m;
        bPaused = true;
    }

    /* These arrays hold the key info of the currently running animations */
    private final List<String> lObjectsInTransit = new LinkedList<>();
    private final List<Float> lObjectsStartY = new LinkedList<>();
    private final List<Float> lObjectsEndY = new LinkedList<>();
    private final List<Float> lObjectsDistanceY = new LinkedList<>();
    private final List<Float> lObjectsDuration = new LinkedList<>();
    private final List<Float> lObjectsTime = new LinkedList<>();
    private final List<Float> lObjectsDelayedStart = new LinkedList<>();
    /**
     * 1 while rising and 0 while falling; it also records the last observed movement direction,
     * which drives the sound cues.
     */
    private final List<Integer> lObjectsDirection = new LinkedList<>();
    /**
     * Roll counter per piece, increased by 18 on each rising frame.
     */
    private final List<Float> lObjectsRotation = new LinkedList<>();

    @Override
    protected void initialize(Application app) {
        bPaused = true;
    }

    /**
     * A name already in transit is skipped. yStart is stored as given, and yEnd is the peak
     * height.
     */
    public void AddPieceToFlipState2(String sName, float yStart, float yEnd, float duration,float yDistance, float fDelayedStart){
        if (!lObjectsInTransit.contains(sName)){
            Spatial piece = myMain.pieceNode.getChild(sName);
            Vector3f position = piece.getLocalTranslation();

            lObjectsInTransit.add(sName);
            lObjectsStartY.add(yStart);
            lObjectsEndY.add(yEnd);
            lObjectsDistanceY.add(yDistance);
            lObjectsDuration.add(duration);
            lObjectsTime.add(0.0f);
            lObjectsDelayedStart.add(fDelayedStart);
            lObjectsDirection.add(1); // 1 means going up
            lObjectsRotation.add(0.0f);
        }
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {

    }

    /**
     * True only while the state is enabled and at least one piece is still queued.
     */
    public boolean isAnimating(){
        return this.isEnabled() && !lObjectsInTransit.isEmpty();
    }

    public void clearLists(){
        lObjectsDistanceY.clear();
        lObjectsDuration.clear();
        lObjectsEndY.clear();
        lObjectsStartY.clear();
        lObjectsInTransit.clear();
        lObjectsTime.clear();
        lObjectsDelayedStart.clear();
        lObjectsDirection.clear();
        lObjectsRotation.clear();
    }

    @Override
    protected void onDisable() {
        clearLists();
    }

    /**
     * Snaps each queued piece to its current end height, which is the peak while rising and the
     * original start while falling, then clears every list. Rotation and bIsBouncing are left as
     * they are.
     */
    public void finishImmediately(){

        if (myMain != null && myMain.pieceNode != null){
            for (int i = 0; i < lObjectsInTransit.size(); i++) {
                Spatial piece = myMain.pieceNode.getChild(lObjectsInTransit.get(i));
                if (piece != null) {
                    Vector3f p = piece.getLocalTranslation();
                    piece.setLocalTranslation(p.x, lObjectsEndY.get(i), p.z);
                }
            }
        }
        clearLists();

    }


    @Override
    public void update(float tpf) {

        if (myMain == null || myMain.pieceNode == null) {
            return;
        }
        if (lObjectsInTransit.isEmpty()){
            return;
        }
        // Entries are removed mid-loop, so ii is decremented after each removal.
        for (int ii = 0; ii <= lObjectsInTransit.size()-1; ii++) {
            Spatial piece = myMain.pieceNode.getChild(lObjectsInTransit.get(ii));
            if (piece == null){
                //if the piece is null, one or more of our pieces has been
                //removed before the animation (this state) was disabled. so
                //do a soft clear of our list and return.
                clearLists();
                //mark bouncing as finished because we cleared our list early.
                myMain.bIsBouncing = false;
                return;
            }
            Vector3f position = piece.getLocalTranslation();
            float start = lObjectsStartY.get(ii);
            float distance = lObjectsDistanceY.get(ii);
            float end = lObjectsEndY.get(ii);
            float duration = lObjectsDuration.get(ii);
            float time = lObjectsTime.get(ii);
            float fDelayedStart = lObjectsDelayedStart.get(ii);
            int iLastDirection = lObjectsDirection.get(ii);
            float rot = lObjectsRotation.get(ii);

            // A positive delay holds the piece still. Counting down in tpf steps usually leaves a
            // small negative value, so delayed entries later play Intro, while entries queued with
            // a delay of exactly 0 play move2.
            if (fDelayedStart > 0){
                // skip this one this time...
                fDelayedStart -= tpf;
                lObjectsDelayedStart.set(ii,fDelayedStart);
            } else {
                if (iLastDirection == 1) {

                    // The peak check uses the current y, so the piece is caught on the frame after
                    // its eased height reaches end.
                    if (position.y >= end) {

                        // if we reached the height of this flip, clamp it there
                        // and get ready to come back down
                        piece.setLocalTranslation(position.x, lObjectsEndY.get(ii), position.z);
                        if(fDelayedStart != 0){
                            myMain.PlaySound("Intro");
                        } else {
                            myMain.PlaySound("move2");
                        }

                        // Swapping start and end lets the descent reuse the same slots: start
                        // becomes the peak and end the original floor, and time restarts at 0.
                        float start2 = lObjectsStartY.get(ii);
                        float end2 = lObjectsEndY.get(ii);
                        lObjectsStartY.set(ii, end2);
                        lObjectsEndY.set(ii, start2);
                        lObjectsTime.set(ii, 0.0f);
                        lObjectsDirection.set(ii, 0);

                    } else {
                        if (time < duration) {
                            //cap time so easing doesn't bounce back down
                            time += tpf;
                            lObjectsTime.set(ii, time);
                        }
                        // Expo ease-out from start up to start + distance; time stops advancing
                        // once it reaches duration.
                        float easingy = (float) Easings.ease(Easings.Function.Expo, Easings.Action.EaseOut,
                                time, 0.0f, distance, duration);
                        float newy = easingy + start;

                        int iDirection = 1;
                        // If this frame would not raise the piece, its direction becomes 0, which
                        // also routes it into the falling branch on the next frame.
                        if (position.y < newy){
                            iDirection = 1;
                        } else {
                            iDirection = 0;
                        }

                        //if we just changed from going up to going down, play the click sound.
                        if ((iDirection != iLastDirection)&&(iLastDirection ==1)){
                            if(fDelayedStart != 0){
                                myMain.PlaySound("Intro");
                            } else {
                                myMain.PlaySound("move2");
                            }
                        }
                        // update our last known direction record.
                        lObjectsDirection.set(ii, iDirection);

                        piece.setLocalTranslation(position.x, newy, position.z);
                        Quaternion roll = new Quaternion();
                        // rot grows by 18 each frame, so the roll advances rot/180 = 0.1 radian
                        // per frame. The 18π term is nine full turns and leaves the orientation
                        // unchanged.
                        roll.fromAngleAxis(18 * FastMath.PI + rot / 180.0f, new Vector3f(1, 0, 0));
                        piece.setLocalRotation(roll);
                        lObjectsRotation.set(ii, rot+18.0f);
                    }
                // Going Down:
                } else {
                    // Landing is judged against end, which after the swap is the original start
                    // height. The piece is then set to y 0 with an identity rotation.
                    if (position.y <= end) {

                        // if we reached the starting floor number, remove from list:
                        piece.setLocalTranslation(position.x, 0.0f, position.z);
                        if(fDelayedStart != 0){
                            myMain.PlaySound("Intro");
                        } else {
                            myMain.PlaySound("move2");
                        }

                        //reset rotation before adding to next state...
                        Quaternion rotation = new Quaternion();
                        piece.setLocalRotation(rotation);

                        // All nine lists must shrink together to keep their indices aligned.
                        lObjectsInTransit.remove(ii);
                        lObjectsStartY.remove(ii);
                        lObjectsEndY.remove(ii);
                        lObjectsDuration.remove(ii);
                        lObjectsDistanceY.remove(ii);
                        lObjectsTime.remove(ii);
                        lObjectsDelayedStart.remove(ii);
                        lObjectsDirection.remove(ii);
                        lObjectsRotation.remove(ii);
                        ii--; // the next piece has moved into this index

                        if (lObjectsInTransit.isEmpty()) {
                            System.out.println("All bounced out.  Pausing...");
                            this.onDisable();
                            myMain.bIsBouncing = false;
                            // A negative iUserResponse skips the confirmation call.
                            if(myMain.iUserResponse >= 0){
                                myMain.UserConfirmedResults(myMain.iUserResponse);
                            }
                        }

                    } else {
                        if (time < duration) {
                            //cap time so easing doesn't bounce back down
                            time += tpf;
                            lObjectsTime.set(ii, time);
                        }
                        // Bounce ease-out from the peak down by distance, so the piece settles
                        // with decreasing rebounds.
                        float easingy = (float) Easings.ease(Easings.Function.Bounce, Easings.Action.EaseOut,
                                time, 0.0f, distance, duration);
                        float newy = start - easingy;

                        //check direction
                        int iDirection = 1;
                        // A rebound of the bounce ease raises y and sets direction to 1, so the
                        // next downward frame plays a sound, giving one click per rebound.
                        if (position.y < newy){
                            iDirection = 1;
                        } else {
                            iDirection = 0;
                        }

                        //if we just changed from going up to going down, play the click sound.
                        if ((iDirection != iLastDirection)&&(iLastDirection ==1)){
                            if(fDelayedStart != 0){
                                myMain.PlaySound("Intro");
                            } else {
                                myMain.PlaySound("move2");
                            }
                        }

                        // update our last known direction record.
                        lObjectsDirection.set(ii, iDirection);


                        piece.setLocalTranslation(position.x, newy, position.z);
                    }
                }
            }
        }

    }
}
