/*
 * Plays a spill animation on a Connect 4 board. start splits the board mesh into a frame and a
 * separately movable tray, hides the real counters behind cloned copies, and attaches this control
 * to the board; it returns null when any step cannot be done. controlUpdate then drives everything
 * from the accumulated time: the tray slides out and the copies tumble onto a generated floor.
 * restore undoes every scene change, and it also runs on its own when the pieces node ends up
 * under a different parent than the copies.
 */
package com.cyvonor.AnimationStates;

import com.jme3.asset.AssetManager;
import com.jme3.bounding.BoundingBox;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.control.AbstractControl;
import com.jme3.scene.shape.Box;
import com.jme3.util.BufferUtils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class Connect4TraySpill extends AbstractControl {
    private final Geometry frame;
    private final Mesh originalMesh;
    private final Geometry tray;
    private final Vector3f trayOrigin;
    private final Node pieces;
    private final Node visuals = new Node("Connect 4 spilled counters");
    /**
     * These lists run in parallel: index i in originals, copies, culls, origins, destinations and
     * rotations all describe the same counter, so the constructor only ever appends to them
     * together.
     */
    private final List<Spatial> originals = new ArrayList<>();
    private final List<Spatial> copies = new ArrayList<>();
    private final List<Spatial.CullHint> culls = new ArrayList<>();
    private final List<Vector3f> origins = new ArrayList<>(), destinations = new ArrayList<>();
    private final List<Quaternion> rotations = new ArrayList<>();
    /**
     * Seconds since the control began updating; negative tpf is ignored, so it never decreases.
     */
    private float time;

    private Connect4TraySpill(Geometry frame, Geometry tray, Mesh originalMesh, Node pieces, AssetManager assets) {
        this.frame = frame; this.tray = tray; this.originalMesh = originalMesh; this.pieces = pieces;
        // The tray's starting position is cloned so the slide offset is always added to it, rather
        // than compounding frame by frame.
        trayOrigin = tray.getLocalTranslation().clone();

        // visuals copies the pieces node's transform and sits under the same parent, so each clone
        // keeps the local coordinates of the counter it replaces.
        visuals.setLocalTransform(pieces.getLocalTransform().clone());
        pieces.getParent().attachChild(visuals);
        BoundingBox frameBounds = (BoundingBox) frame.getMesh().getBound()
                .transform(frame.getWorldTransform(), null);
        // The floor sits 0.15 world units below the lowest point of the frame in world space.
        float floor = frameBounds.getMin(null).y - 0.15f;
        Geometry ground = new Geometry("Spill floor", new Box(12, 0.04f, 8));
        Material groundMaterial = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        groundMaterial.setColor("Color", new ColorRGBA(0.16f, 0.17f, 0.19f, 1));
        ground.setMaterial(groundMaterial);
        // The box has a half-height of 0.04, so centring it at floor - 0.04 puts its top face
        // exactly at floor height.
        ground.setLocalTranslation(visuals.worldToLocal(new Vector3f(0, floor - 0.04f, 2), null));
        visuals.attachChild(ground);

        // The fixed seed makes the scatter pattern the same on every spill.
        Random random = new Random(4);
        for (Spatial piece : pieces.getChildren()) {
            // Only children whose user data type is C4 are spilled; all other children stay
            // visible and untouched.
            if (!"C4".equals(piece.getUserData("type"))) continue;
            Spatial copy = piece.clone(); stripControls(copy);
            copy.setName("spilled-counter-visual");
            // The previous cull hint is saved before the real piece is hidden, so restore can put
            // it back.
            originals.add(piece); culls.add(piece.getLocalCullHint());
            piece.setCullHint(Spatial.CullHint.Always); copies.add(copy);
            Vector3f origin = copy.getLocalTranslation().clone();
            origins.add(origin); rotations.add(copy.getLocalRotation().clone());
            // lay the counter flat to measure how far it has to drop to reach the floor
            copy.rotate(FastMath.HALF_PI, 0, 0); copy.updateGeometricState();
            BoundingBox settledBounds = (BoundingBox) copy.getWorldBound()
                    .transform(visuals.getWorldTransform(), null);
            float bottom = settledBounds.getMin(null).y;
            // The drop distance is worked out in visuals-local units. The clone is not attached
            // yet, so transforming its bound by the visuals world transform yields world
            // coordinates.
            float dy = visuals.worldToLocal(new Vector3f(0, floor, 0), null).y
                    - visuals.worldToLocal(new Vector3f(0, bottom, 0), null).y;
            // For the target, x is jittered within ±1.25 and y is lowered onto the floor plus up
            // to 0.12 of noise. z is pushed 2 to 6 units toward +z.
            destinations.add(new Vector3f(origin.x + (random.nextFloat() - 0.5f) * 2.5f,
                    origin.y + dy + random.nextFloat() * 0.12f, origin.z + 2 + random.nextFloat() * 4));
            // This undoes the measuring rotation; controlUpdate tilts the counter gradually from
            // this stored orientation instead.
            copy.setLocalRotation(rotations.get(rotations.size() - 1));
            visuals.attachChild(copy);
        }
    }

    /**
     * Removes every control from a clone and all its descendants, so the copies do not run the
     * logic attached to the originals.
     */
    private static void stripControls(Spatial s) {
        while (s.getNumControls() > 0) s.removeControl(s.getControl(0));
        if (s instanceof Node) for (Spatial child : ((Node) s).getChildren()) stripControls(child);
    }

    /**
     * Returns null without touching the scene if pieces has no parent, board holds no Geometry, or
     * no flat part is found.
     */
    public static Connect4TraySpill start(Node board, Node pieces, AssetManager assets) {
        if (pieces.getParent() == null) return null;
        Geometry frame = findGeometry(board); if (frame == null) return null;
        Mesh mesh = frame.getMesh(); int[] groups = new int[mesh.getVertexCount()];
        FloatBuffer positions = mesh.getFloatBuffer(VertexBuffer.Type.Position);
        Map<String, Integer> welded = new HashMap<>();
        // group vertices sharing a position, then join the vertices of each triangle into connected parts
        for (int i = 0; i < groups.length; i++) groups[i] = i;
        for (int i = 0; i < groups.length; i++) {
            // Vertices are welded only when their float positions are exactly equal, keyed by the
            // string of the three coordinates. The first index seen for a position becomes the
            // anchor for that position.
            String key = positions.get(i * 3) + "," + positions.get(i * 3 + 1) + ","
                    + positions.get(i * 3 + 2);
            Integer prior = welded.putIfAbsent(key, i);
            if (prior != null) groups[root(groups, i)] = root(groups, prior);
        }
        int[] tri = new int[3];
        for (int t = 0; t < mesh.getTriangleCount(); t++) {
            mesh.getTriangle(t, tri);
            // Joining tri[1] and tri[2] to tri[0] puts all three corners in one component, so a
            // whole triangle can later be classified by tri[0] alone.
            groups[root(groups, tri[1])] = root(groups, tri[0]);
            groups[root(groups, tri[2])] = root(groups, tri[0]);
        }
        Map<Integer, BoundingBox> bounds = new HashMap<>();
        for (int i = 0; i < groups.length; i++) {
            Vector3f p = new Vector3f(positions.get(i * 3), positions.get(i * 3 + 1),
                    positions.get(i * 3 + 2));
            // Each component's box grows from zero-size boxes around its vertices, in mesh-local
            // space.
            BoundingBox point = new BoundingBox(p, 0, 0, 0); int group = root(groups, i);
            if (bounds.containsKey(group)) bounds.get(group).mergeLocal(point);
            else bounds.put(group, point);
        }
        // the tray is the lowest part that is much wider than it is tall
        Integer rail = null; float lowest = Float.MAX_VALUE;
        for (Map.Entry<Integer, BoundingBox> entry : bounds.entrySet()) {
            BoundingBox b = entry.getValue();
            // Only x extent is compared with height. For example, a part 4 wide and 0.3 tall
            // qualifies (4 > 3), and among the parts that qualify, the lowest centre wins.
            if (b.getXExtent() > b.getYExtent() * 10 && b.getCenter().y < lowest) {
                rail = entry.getKey(); lowest = b.getCenter().y;
            }
        }
        if (rail == null) return null;
        List<Integer> railIndices = new ArrayList<>(), frameIndices = new ArrayList<>();
        for (int t = 0; t < mesh.getTriangleCount(); t++) {
            mesh.getTriangle(t, tri);
            List<Integer> indices = root(groups, tri[0]) == rail ? railIndices : frameIndices;
            for (int index : tri) indices.add(index);
        }
        // The tray clones the frame's material and transform but keeps only the rail triangles,
        // while the frame keeps the rest. The unsplit mesh is held for restore.
        Geometry tray = frame.clone(); stripControls(tray);
        tray.setName("Connect 4 sliding tray");
        tray.setMesh(withIndices(mesh, railIndices));
        frame.setMesh(withIndices(mesh, frameIndices));
        frame.getParent().attachChild(tray);
        Connect4TraySpill animation = new Connect4TraySpill(frame, tray, mesh, pieces, assets);
        board.addControl(animation); return animation;
    }

    private static Mesh withIndices(Mesh original, List<Integer> indices) {
        // Replaces only the index buffer with the given triangle subset, then recomputes counts
        // and bounds so culling uses the smaller part.
        Mesh mesh = original.clone(); mesh.clearBuffer(VertexBuffer.Type.Index); int[] data = new int[indices.size()];
        for (int i = 0; i < data.length; i++) data[i] = indices.get(i); mesh.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(data));
        mesh.updateCounts(); mesh.updateBound(); return mesh;
    }

    // union-find lookup with path halving
    private static int root(int[] groups, int i) {
        while (groups[i] != i) { groups[i] = groups[groups[i]]; i = groups[i]; } return i;
    }

    /**
     * Depth-first search in child order; the first Geometry found is treated as the board frame.
     */
    private static Geometry findGeometry(Node node) {
        for (Spatial child : node.getChildren()) {
            if (child instanceof Geometry) return (Geometry) child;
            if (child instanceof Node) { Geometry result = findGeometry((Node) child); if (result != null) return result; }
        }
        return null;
    }

    /**
     * Reverses start and the constructor: the original mesh goes back on the frame, the tray and
     * copies are detached, and the cull hints are restored. Then the control removes itself.
     */
    public void restore() {
        frame.setMesh(originalMesh); tray.removeFromParent(); visuals.removeFromParent();
        for (int i = 0; i < originals.size(); i++) originals.get(i).setCullHint(culls.get(i));
        if (spatial != null) spatial.removeControl(this);
    }

    @Override protected void controlUpdate(float tpf) {
        // If the pieces node is detached or moved to another parent, the spill is undone at once.
        if (pieces.getParent() != visuals.getParent()) { restore(); return; }
        // This is a smoothstep over 0.9 s. At time 0.45, slide = 0.5·0.5·(3 - 1) = 0.5, and the
        // curve is flat at both ends.
        time += Math.max(0, tpf); float slide = FastMath.clamp(time / 0.9f, 0, 1); slide = slide * slide * (3 - 2 * slide);
        // The tray moves 0.75 units along local +z.
        tray.setLocalTranslation(trayOrigin.add(0, 0, 0.75f * slide));
        for (int i = 0; i < copies.size(); i++) {
            // Higher counters start later: one at y = 1.35 starts at 0.65 s and one at y = 3.35 at
            // 0.74 s. Each fall then lasts 1.6 s.
            float delay = 0.65f + (origins.get(i).y - 1.35f) * 0.045f;
            float p = FastMath.clamp((time - delay) / 1.6f, 0, 1); Vector3f from = origins.get(i), to = destinations.get(i);
            // fall = 2.8p² reaches the floor at p ≈ 0.6, and then bounce adds decaying hops. At p
            // = 0.7 the sine is 1 and the lift is 0.3 · 0.8 = 0.24, shrinking to 0 at p = 1.
            float fall = Math.min(1, p * p * 2.8f); float bounce = p > 0.6f ? Math.abs(FastMath.sin((p - 0.6f) * FastMath.PI * 5)) * (1 - p) * 0.8f : 0;
            copies.get(i).setLocalTranslation(from.x + (to.x - from.x) * p, from.y + (to.y - from.y) * fall + bounce,
                    from.z + (to.z - from.z) * p);
            // Pitches up to a quarter turn to lie flat while spinning one full turn, alternating
            // the spin direction by index.
            copies.get(i).setLocalRotation(rotations.get(i).mult(new Quaternion().fromAngles((FastMath.PI / 2) * p, 0,
                    ((i % 2 == 0) ? 1 : -1) * FastMath.TWO_PI * p)));
        }
        // Updates stop after 4 s; the scene stays spilled until restore is called.
        if (time >= 4.0f) setEnabled(false);
    }

    @Override protected void controlRender(RenderManager manager, ViewPort view) { }
}
