/*
 * Raises named pieces of myMain.pieceNode with an exponential ease-out, keeping one entry per
 * piece in parallel lists that share an index. AddPieceToFlipState queues a piece, and update
 * counts down its delay and then lifts it each frame until it reaches its end height. At that
 * point the piece is snapped to the end height and handed to myMain.AddActorToBounce, and
 * bAnimationsPendingFlips is set. Once the last entry finishes, the lists are cleared and
 * myMain.bIsBouncing is set to false.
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

public class FlipState extends BaseAppState{

    private Boolean bPaused = true;
    private Main myMain;

    public FlipState(Main m){
        myMain = m;
    }

    /* These arrays hold the key info of the currently running animations */
    private final List<String> lObjectsInTransit = new LinkedList<>();
    private final List<Float> lObjectsStartY = new LinkedList<>();
    private final List<Float> lObjectsEndY = new LinkedList<>();
    private final List<Float> lObjectsDistanceY = new LinkedList<>();
    private final List<Float> lObjectsDuration = new LinkedList<>();
    private final List<Float> lObjectsTime = new LinkedList<>();
    private final List<Float> lObjectsDelayedStart = new LinkedList<>();

    @Override
    protected void initialize(Application app) {
    }

    /**
     * A name already in transit is ignored. The start height comes from the piece's current local
     * y, not from yStart.
     */
    public void AddPieceToFlipState(String sName, float yStart, float yEnd, float duration,float yDistance, float fDelayedStart){
        if (!lObjectsInTransit.contains(sName)){
            Spatial piece = myMain.pieceNode.getChild(sName);
            Vector3f position = piece.getLocalTranslation();

            lObjectsInTransit.add(sName);
            lObjectsStartY.add(position.y);
            lObjectsEndY.add(yEnd);
            lObjectsDistanceY.add(yDistance);
            lObjectsDuration.add(duration);
            lObjectsTime.add(0.0f);
            lObjectsDelayedStart.add(fDelayedStart);
        }
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {

    }

    public void clearLists(){
        lObjectsDistanceY.clear();
        lObjectsDuration.clear();
        lObjectsEndY.clear();
        lObjectsStartY.clear();
        lObjectsInTransit.clear();
        lObjectsTime.clear();
        lObjectsDelayedStart.clear();
    }

    @Override
    protected void onDisable() {
        clearLists();
    }

    @Override
    public void update(float tpf) {

        if (!lObjectsInTransit.isEmpty()){
            // Entries are removed inside this loop, so ii steps back after a removal to visit the
            // element that shifted into its slot.
            for (int ii = 0; ii <= lObjectsInTransit.size()-1; ii++) {
                Spatial piece = myMain.pieceNode.getChild(lObjectsInTransit.get(ii));
                Vector3f position = piece.getLocalTranslation();
                float start = lObjectsStartY.get(ii);
                float distance = lObjectsDistanceY.get(ii);
                float end = lObjectsEndY.get(ii);
                float duration = lObjectsDuration.get(ii);
                float time = lObjectsTime.get(ii);
                float fDelayedStart = lObjectsDelayedStart.get(ii);

                // While the delay is positive the piece does not move; the countdown can end up to
                // one frame's tpf below zero.
                if (fDelayedStart > 0){
                    // skip this one this time...
                    fDelayedStart -= tpf;
                    lObjectsDelayedStart.set(ii,fDelayedStart);
                } else {
                    // Arrival is judged on the current y, so the piece stops on the frame after
                    // its eased height passes end, and it is then snapped exactly to end.
                    if (position.y >= end) {

                        // if we reached our end number, remove from list:
                        piece.setLocalTranslation(position.x, lObjectsEndY.get(ii), position.z);

                        lObjectsInTransit.remove(ii);
                        lObjectsStartY.remove(ii);
                        lObjectsEndY.remove(ii);
                        lObjectsDuration.remove(ii);
                        lObjectsDistanceY.remove(ii);
                        lObjectsTime.remove(ii);
                        lObjectsDelayedStart.remove(ii);
                        ii--; // the next piece has moved into this index

                        // The delay passed on here is zero or negative, since it has already run
                        // out.
                        myMain.AddActorToBounce(piece.getName(), position.y, 0, duration, distance, fDelayedStart);

                        /* Flag that flip animations are pending */
                        myMain.bAnimationsPendingFlips = true;

                        if (lObjectsInTransit.isEmpty()) {
                            System.out.println("All bounced out.  Pausing...");
                            // Calling onDisable here only clears the lists; it does not change
                            // whether the state is enabled.
                            this.onDisable();
                            myMain.bIsBouncing = false;
                        }

                    } else {
                        if (time < duration) {
                            //cap time so easing doesn't bounce back down
                            time += tpf;
                            lObjectsTime.set(ii, time);
                        }
                        // The ease runs from 0 to distance over duration. Negating it and
                        // subtracting it from start gives start plus the eased offset, so a
                        // positive distance lifts the piece.
                        float easingy = -1 * Easings.ease(Easings.Function.Expo, Easings.Action.EaseOut,
                                time, 0.0f, distance, duration);
                        float newy = start - easingy;
                        piece.setLocalTranslation(position.x, newy, position.z);
                    }
                }
            }
        }
    }
}
