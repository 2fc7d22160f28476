/*
 * Each start overload clones the captured piece, strips its controls, and puts the copy in a new
 * node that mirrors the board's transform under the board's parent, with this control attached.
 * controlUpdate waits for the landed check, moves the copy from its start to its target over
 * FLIGHT_SECONDS along a raised arc, then shows the captured piece again and detaches the holder
 * node.
 */
package com.cyvonor.AnimationStates;

import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;

import java.util.function.BooleanSupplier;

/** Flies a temporary copy of a captured checker along an arc while the real piece is hidden.
 *  The flight waits until the landed check passes; afterwards the captured piece's cull hint
 *  is restored and the temporary visual is removed. */
public final class CheckersCaptureVisual extends AbstractControl {
    /**
     * Progress p is elapsed time divided by this value, so p goes from 0 to 1 in 1.4 seconds.
     */
    private static final float FLIGHT_SECONDS = 1.40f;

    private final Node board;
    private final Spatial model, captured;
    private final Vector3f from, to;
    private final Spatial.CullHint capturedCull;
    private final BooleanSupplier landed;
    private float elapsed; private boolean flying;

    /**
     * from is read from the copy's position as start set it. The captured piece's cull hint is
     * saved before hiding it, so teardown restores exactly that hint.
     */
    private CheckersCaptureVisual(Node board, Spatial model, Spatial captured, Vector3f to, BooleanSupplier landed) {
        this.board = board; this.model = model; this.from = model.getLocalTranslation().clone();
        this.landed = landed;
        this.to = to.clone(); this.captured = captured; capturedCull = captured.getLocalCullHint();
        captured.setCullHint(Spatial.CullHint.Always);
    }

    /**
     * Removes every control from the copy and all its descendants, so controls cloned with the
     * piece do not run on the copy.
     */
    private static void stripControls(Spatial model) {
        while (model.getNumControls() > 0) model.removeControl(model.getControl(0));
        if (model instanceof Node) for (Spatial child : ((Node) model).getChildren()) stripControls(child);
    }

    /** Starts the visual at the captured piece's position without waiting for a landing. */
    public static void start(Node board, Spatial captured) {
        // With no board parent there is nowhere to attach the holder node, so nothing happens and
        // the captured piece stays visible.
        if (board.getParent() == null) return;
        Spatial model = captured.clone();
        stripControls(model);
        model.setName("captured-checker-visual");
        model.setLocalTranslation(captured.getLocalTranslation());
        Node visual = new Node("Checkers capture visual");
        // Giving a sibling node the board's local transform lets the copy reuse the local
        // coordinates the piece had under the board.
        visual.setLocalTransform(board.getLocalTransform().clone());
        visual.attachChild(model); board.getParent().attachChild(visual);
        // from and to are both the piece's position, and landed is always true, so the copy only
        // rises and falls in place.
        visual.addControl(new CheckersCaptureVisual(board, model, captured, captured.getLocalTranslation(), () -> true));
    }

    public static void start(Node board, Spatial captured, BooleanSupplier landed) { start(board, captured, captured.getLocalTranslation(), captured.getLocalTranslation(), landed); }
    public static void start(Node board, Spatial captured, Vector3f from, Vector3f to, BooleanSupplier landed) {
        if (board.getParent() == null) return;
        Spatial model = captured.clone();
        stripControls(model); model.setName("captured-checker-visual"); model.setLocalTranslation(from);
        Node visual = new Node("Checkers capture visual");
        visual.setLocalTransform(board.getLocalTransform().clone());
        visual.attachChild(model); board.getParent().attachChild(visual);
        visual.addControl(new CheckersCaptureVisual(board, model, captured, to, landed));
    }

    @Override protected void controlUpdate(float tpf) {
        // Teardown runs once the flight time is used up, or when the board has moved under a
        // different parent than the holder node.
        if (board.getParent() != spatial.getParent() || elapsed >= FLIGHT_SECONDS) {
            captured.setCullHint(capturedCull); setEnabled(false); spatial.removeFromParent(); spatial.removeControl(this); return;
        }
        if (!flying) {
            // The frame in which landed first passes only sets flying; motion starts on the next
            // frame.
            if (!landed.getAsBoolean()) return;
            flying = true; return;
        }
        elapsed += Math.max(0f, tpf);
        float p = Math.min(1f, elapsed / FLIGHT_SECONDS);
        // The arc term 12p(1-p) is 0 at both ends and peaks at 3 units when p is 0.5.
        model.setLocalTranslation(from.x + (to.x - from.x) * p,
                                  from.y + (to.y - from.y) * p + 12f * p * (1f - p),
                                  from.z + (to.z - from.z) * p);
    }
    @Override protected void controlRender(RenderManager manager, ViewPort view) {}
}
