package com.cyvonor.AnimationStates;

import com.jme3.material.Material;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;

/** Flips a captured Othello disc: lifts it, turns it over about a horizontal axis, swaps to
 *  the flipped material at the half-turn and lands it again, then removes itself. The swap
 *  is skipped if the disc's "colour" userData has changed since the flip started (a reverted
 *  trial move). The flip stops if the disc is moved to a different parent;
 *  finishImmediately() snaps the disc to its end state. */
public final class OthelloCaptureFlip extends AbstractControl {
    /* The flip lasts half a second and lifts the disc by one and a half units. */
    private static final float DURATION = 0.5f;
    private static final float LIFT = 1.5f;
    /* Othello discs rest on the board at y = 0. */
    private static final float REST_Y = 0f;
    private static final Vector3f AXIS = Vector3f.UNIT_X;

    private final Material flippedMaterial;
    private final Object colour;
    private final Node originalParent;
    /* The disc's resting rotation (it lies flat); the turn is made on top of it. */
    private final Quaternion restRotation;
    private final Quaternion rotation = new Quaternion();
    private float elapsed;
    private boolean swapped;

    public OthelloCaptureFlip(Spatial disc, Material flippedMaterial) {
        this.flippedMaterial = flippedMaterial;
        colour = disc.getUserData("colour");
        originalParent = disc.getParent();
        restRotation = disc.getLocalRotation().clone();
    }

    /** Snaps the disc to its end state and removes this control. */
    public void finishImmediately() {
        Spatial disc = spatial;
        if (disc != null && disc.getParent() == originalParent) {
            swapMaterial();
            Vector3f p = disc.getLocalTranslation();
            disc.setLocalTranslation(p.x, REST_Y, p.z);
            disc.setLocalRotation(restRotation);
        }
        setEnabled(false);
        if (disc != null) disc.removeControl(this);
    }

    /** Applies the flipped material once, unless the disc has changed colour since. */
    private void swapMaterial() {
        if (swapped) return;
        swapped = true;
        Object now = spatial.getUserData("colour");
        boolean sameColour = colour == null ? now == null : colour.equals(now);
        if (sameColour && flippedMaterial != null) {
            spatial.setMaterial(flippedMaterial);
        }
    }

    @Override protected void controlUpdate(float tpf) {
        if (spatial.getParent() == null || spatial.getParent() != originalParent) {
            /* The disc was taken off the board: leave it as it is. */
            setEnabled(false); spatial.removeControl(this); return;
        }
        elapsed += Math.max(0f, tpf);
        float progress = Math.min(1f, elapsed / DURATION);
        if (progress >= 1f) { finishImmediately(); return; }
        if (progress >= 0.5f) swapMaterial();
        Vector3f p = spatial.getLocalTranslation();
        spatial.setLocalTranslation(p.x, REST_Y + LIFT * FastMath.sin(FastMath.PI * progress), p.z);
        rotation.fromAngleAxis(FastMath.PI * progress, AXIS);
        spatial.setLocalRotation(rotation.multLocal(restRotation));
    }

    @Override protected void controlRender(RenderManager manager, ViewPort view) {}
}
