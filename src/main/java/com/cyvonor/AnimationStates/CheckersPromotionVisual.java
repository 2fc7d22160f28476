/*
 * start moves the single piece into a new holder node that mirrors the owner's transform, then
 * hides the king and flags it pending. controlUpdate runs three phases in order. First the single
 * travels to the destination over one second. Next it rises 24 units over 0.6 seconds, is hidden,
 * and the king is shown while startDrop runs. Finally the control waits for the king's height to
 * reach the destination and finishes. cleanup clears the pending flag and detaches the holder node
 * along with the single inside it.
 */
package com.cyvonor.AnimationStates;

import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;

/** Promotion visual: moves the single piece to its destination, lifts it out of view,
 *  then reveals the hidden king and starts its drop. */
public final class CheckersPromotionVisual extends AbstractControl {
    private final Node owner;
    private final Spatial single, king;
    private final Vector3f from, destination;
    private final Spatial.CullHint kingCull;
    private final Runnable startDrop;
    private float elapsed;
    private boolean dropping, rising;

    private CheckersPromotionVisual(Node owner, Spatial single, Spatial king, Vector3f destination, Runnable startDrop) {
        this.owner = owner; this.single = single; this.king = king; from = single.getLocalTranslation().clone();
        this.destination = destination.clone(); kingCull = king.getLocalCullHint(); this.startDrop = startDrop;
    }

    /**
     * owner must have a parent, because the holder node is attached there. Attaching the single to
     * the holder takes it out of its previous parent.
     */
    public static void start(Node owner, Spatial single, Spatial king, Vector3f destination, Runnable startDrop) {
        /* Stop any running motion on the single before moving it into the visual node. */
        CheckersPieceMotion.cancel(single);
        Node visual = new Node("Checkers promotion visual");
        visual.setUserData("checkersPromotionVisual", true);
        visual.setLocalTransform(owner.getLocalTransform().clone());
        owner.getParent().attachChild(visual);
        single.setName("promotion-single-visual"); single.setUserData("checkersLandingComplete", false); visual.attachChild(single);
        CheckersPromotionVisual control = new CheckersPromotionVisual(owner, single, king, destination, startDrop);
        king.setUserData("checkersPromotionPending", true);
        king.setCullHint(Spatial.CullHint.Always);
        visual.addControl(control);
    }

    /**
     * The king is placed at the destination and its saved cull hint restored only while it is
     * still under owner; teardown runs either way.
     */
    public void finishImmediately() {
        if (king.getParent() == owner) {
            king.setLocalTranslation(destination);
            king.setCullHint(kingCull);
        }
        cleanup();
    }

    private void cleanup() {
        king.setUserData("checkersPromotionPending", false);
        CheckersPieceMotion.cancel(single);
        setEnabled(false); spatial.removeFromParent(); spatial.removeControl(this);
    }

    @Override protected void controlUpdate(float tpf) {
        // If the king has left owner, or the owner and holder no longer share a parent, the visual
        // ends at once without moving the king.
        if (king.getParent() != owner || owner.getParent() != spatial.getParent()) {
            cleanup(); return;
        }
        if (!dropping) {
            elapsed += Math.max(0f, tpf);
            if (rising) {
                // The rise eases in: at 0.3 seconds rise is 0.5 and the lift is 6 units, and at
                // 0.6 seconds it is the full 24.
                float rise = Math.min(1f, elapsed / 0.60f);
                single.setLocalTranslation(destination.x, destination.y + 24f * rise * rise, destination.z);
                if (rise < 1f) return;
                /* Hide the single and let the king drop in its place. */
                single.setCullHint(Spatial.CullHint.Always);
                dropping = true; king.setCullHint(kingCull); startDrop.run(); return;
            }
            float progress = Math.min(1f, elapsed);
            /* Same one-second move and capture arc as CheckersPieceMotion. */
            float dx = Math.abs(destination.x - from.x);
            float dz = Math.abs(destination.z - from.z);
            // Example: a move from (0,0) to (4,4) in x and z gives dx = dz = 4 and height 4, so at
            // progress 0.5 the arc adds 4·4·0.25 = 4 units.
            float height = Math.max(dx, dz) > 2.01f ? (dx + dz) / 2f : 0f;
            single.setLocalTranslation(from.x + (destination.x - from.x) * progress,
                                       from.y + (destination.y - from.y) * progress + 4f * height * progress * (1f - progress),
                                       from.z + (destination.z - from.z) * progress);
            if (progress < 1f) return;
            /* Landed; next the single rises for 0.6 seconds before the king appears. */
            single.setLocalTranslation(destination); single.setUserData("checkersLandingComplete", true);
            // elapsed is reset so that the rise phase times from zero.
            rising = true; elapsed = 0f; return;
        }
        // In the drop phase the king's movement comes from outside this control; this control only
        // watches the king's height.
        if (king.getLocalTranslation().y <= destination.y) finishImmediately();
    }

    @Override protected void controlRender(RenderManager manager, ViewPort view) {}
}
