package com.cyvonor.AnimationStates;

import com.cyvonor.ChatterGames.Main;
import com.jayfella.easing.Easings;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import java.util.LinkedList;
import java.util.List;

public class BounceState extends BaseAppState {
    private final Node sceneNode = new Node("Scene");
    private Boolean bPaused = true;
    private Main myMain;
// these are animations being processed
   private final List<String> lObjectsInTransit = new LinkedList<>();
   private final List<Float> lObjectsStartY = new LinkedList<>();
   private final List<Float> lObjectsEndY = new LinkedList<>();
   private final List<Float> lObjectsDistanceY = new LinkedList<>();
   private final List<Float> lObjectsDuration = new LinkedList<>();
   private final List<Float> lObjectsTime = new LinkedList<>();
   private final List<Float> lObjectsDelayedStart = new LinkedList<>();
   private final List<Integer> lObjectsDirection = new LinkedList<>();
   
   public BounceState(Main myMain) {
       this.myMain = myMain;
       bPaused = true;
   }


    @Override
    protected void initialize(Application app) {
       bPaused = true;
    }
    public void AddPieceToBounceState(String sName, float yStart,float yEnd,
        float duration,float yDistance,float fDelayedStart)   {
        if( !lObjectsInTransit.contains(sName))   {
            Spatial piece = Main.pieceNode.getChild(sName);
            piece.getLocalTranslation();
            lObjectsInTransit.add(sName);
            lObjectsStartY.add(yStart);
            lObjectsEndY.add(yEnd);
            lObjectsDistanceY.add(yDistance);
            lObjectsDuration.add(duration);
            lObjectsTime.add(0.0f);
            lObjectsDelayedStart.add(fDelayedStart);
            lObjectsDirection.add(0);
            
        }
 
    }
    
    
    
    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
    }
 
    public void clearLists()   {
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
    protected void onDisable() {
        clearLists();
    }


    @Override
    public void update(float tpf) {
        if( !lObjectsInTransit.isEmpty())   {
            for( int ii=0;ii<=lObjectsInTransit.size()-1;ii++)  {
                Spatial piece = Main.pieceNode.getChild(lObjectsInTransit.get(ii));
                Vector3f position = piece.getLocalTranslation();

                float start = lObjectsStartY.get(ii);
                float distance = lObjectsDistanceY.get(ii);
                float end = lObjectsEndY.get(ii);
                float duration = lObjectsDuration.get(ii);
                float time = lObjectsTime.get(ii);
                float fDelayedStart = lObjectsDelayedStart.get(ii);
                int iLastDirection = lObjectsDirection.get(ii);
  
                if( fDelayedStart > 0)  {
                    fDelayedStart = fDelayedStart - tpf;
                    lObjectsDelayedStart.set(ii,fDelayedStart);
                }
                else    {  
                    if( position.y <= end  )   {
                        piece.setLocalTranslation(new Vector3f(position.x,lObjectsEndY.get(ii),position.z));
                        if( fDelayedStart != 0.0f)  {
                            this.myMain.PlaySound("Intro");
                        }
                        else    {
                            this.myMain.PlaySound("move2");
                        }

                        lObjectsInTransit.remove(ii);
                        lObjectsStartY.remove(ii);
                        lObjectsEndY.remove(ii);
                        lObjectsDuration.remove(ii);
                        lObjectsDistanceY.remove(ii);
                        lObjectsTime.remove(ii);
                        lObjectsDelayedStart.remove(ii);
                        lObjectsDirection.remove(ii);
                        if( lObjectsInTransit.isEmpty())    {
                            this.onDisable();
                            this.myMain.bIsBouncing = false;
                            if( myMain.iUserResponse >= 0)  {
                                myMain.UserConfirmedResults(myMain.iUserResponse);
                            }
                        }
                    }
                    else    {
                        if( time < duration)   {
                            time = time + tpf;
                            lObjectsTime.set(ii,time);
                        }
                        float easingy = -Easings.ease(Easings.Function.Bounce, 
                                Easings.Action.EaseOut, time , 0.0f, distance, duration);  

                        float newy = easingy + start;

                        int iDirection = 0;

                        if( position.y > newy ) {
                            iDirection = 1;
                        }
                        else    {
                            iDirection = 0;
                        }

                        if( iDirection != iLastDirection && iLastDirection == 1)  {
                            if( fDelayedStart != 0.0f)  {
                                this.myMain.PlaySound("Intro");
                            }
                            else    {
                                this.myMain.PlaySound("move2");
                            }
                        }
                        
                        lObjectsDirection.set(ii,iDirection);
                        
                        piece.setLocalTranslation(new Vector3f(position.x,newy,position.z));      
                    }    
                }
            }
        }
    }
    
}
