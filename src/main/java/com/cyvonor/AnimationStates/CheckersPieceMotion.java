package com.cyvonor.AnimationStates;

import com.jme3.cinematic.events.MotionEvent;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;

/** Moves a checkers piece from one position to another over one second, arcing upward
 *  for captures. The motion stops if the piece is moved to a different parent;
 *  finishImmediately() snaps the piece to its destination. */
public final class CheckersPieceMotion extends AbstractControl {
    private final Vector3f from, to;
    /**
     * If the piece is reparented, the motion is abandoned rather than finished.
     */
    private final Node originalParent;
    private final Runnable completed;
    private final float height;
    private float elapsed;

    private CheckersPieceMotion(Spatial piece, Vector3f from, Vector3f to, Runnable completed, boolean capture) {
        this.from = from.clone();
        this.to = to.clone();
        originalParent = piece.getParent();
        this.completed = completed;
        float dx = Math.abs(to.x - from.x);
        float dz = Math.abs(to.z - from.z);
        /* Only captures arc; the arc height grows with the distance travelled. */
        height = capture ? Math.max(1f, (dx + dz) / 2f) : 0f;
    }

    /** Starts the motion, treating moves longer than about two units as captures. */
    public static void start(Spatial piece, Vector3f from, Vector3f to, Runnable completed) {
        // The threshold is on the larger axis: a move of 2 on each axis is a plain move, while 4
        // is a capture.
        start(piece, from, to, completed, Math.max(Math.abs(to.x - from.x), Math.abs(to.z - from.z)) > 2.01f);
    }

    public static void start(Spatial piece, Vector3f from, Vector3f to, Runnable completed, boolean capture) {
        // Removing earlier motions first keeps a single control writing the piece's translation.
        cancel(piece);
        // The flag becomes true only when finishImmediately snaps the piece while it is still
        // under its original parent.
        piece.setUserData("checkersLandingComplete", false);
        piece.setLocalTranslation(from);
        piece.addControl(new CheckersPieceMotion(piece, from, to, completed, capture));
    }

    public static void cancel(Spatial piece) {
        CheckersPieceMotion motion;
        while ((motion = piece.getControl(CheckersPieceMotion.class)) != null) {
            motion.setEnabled(false);
            piece.removeControl(motion);
        }
        MotionEvent legacy;
        while ((legacy = piece.getControl(MotionEvent.class)) != null) {
            legacy.stop();
            piece.removeControl(legacy);
        }
    }

    /** Snaps the piece to its destination, removes this control and runs the completion callback. */
    public void finishImmediately() {
        // A piece that has been reparented is not moved, but the callback still runs.
        if (spatial != null && spatial.getParent() == originalParent) {
            spatial.setLocalTranslation(to);
            spatial.setUserData("checkersLandingComplete", true);
        }
        // The piece is kept in a local before removeControl detaches this control from it.
        Spatial piece = spatial;
        setEnabled(false);
        if (piece != null) piece.removeControl(this);
        if (completed != null) completed.run();
    }

    @Override protected void controlUpdate(float tpf) {
        // A reparented piece is left where it is, and completed is not run.
        if (spatial.getParent() != originalParent) {
            setEnabled(false); spatial.removeControl(this); return;
        }
        /* The motion lasts one second. */
        elapsed += Math.max(0f, tpf);
        // Progress is elapsed seconds capped at 1, so the move always lasts one second.
        float progress = Math.min(1f, elapsed);
        if (progress >= 1f) { finishImmediately(); return; }
        // The offset 4 * height * p * (1 - p) equals height at p = 0.5. For example, height 4
        // lifts the piece 4 units at mid-move.
        spatial.setLocalTranslation(from.x + (to.x - from.x) * progress,
                                    from.y + (to.y - from.y) * progress + 4f * height * progress * (1f - progress),
                                    from.z + (to.z - from.z) * progress);
    }

    @Override protected void controlRender(RenderManager manager, ViewPort view) {}
}
