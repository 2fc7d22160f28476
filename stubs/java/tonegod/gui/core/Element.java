// Stand-in for tonegodgui (not served by any reachable registry), written for ChatterGames.
package tonegod.gui.core;

import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.font.LineWrapMode;
import com.jme3.font.Rectangle;
import com.jme3.material.Material;
import com.jme3.material.RenderState.BlendMode;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial.CullHint;
import com.jme3.scene.shape.Quad;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A rectangle with optional text, drawn on the GUI node. Position is relative to the parent
 * element (or the screen), measured from the top-left corner with y growing downward.
 */
public class Element {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    protected final ElementManager screen;
    private final String uid;
    private final Vector2f position = new Vector2f();
    private final Vector2f dimensions = new Vector2f();
    private final Vector2f textPosition = new Vector2f();
    /**
     * Unlike tonegodgui, whose Element is itself a jME Node, this stub keeps a separate Node that
     * callers reach through getNode().
     */
    private final Node node;
    private final Geometry quad;
    private final BitmapText bText;
    final List<Element> children = new ArrayList<>();
    Element parent;
    float z;
    private String text = "";
    private float textPadding = 4f;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean lockToParentBounds;
    private Element clippingLayer;

    public Element(ElementManager screen, String UID, Vector2f position, Vector2f dimensions) {
        this.screen = screen;
        this.uid = UID != null ? UID : "Element#" + NEXT_ID.incrementAndGet();
        node = new Node(uid);
        Material mat = new Material(screen.getApplication().getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        mat.getAdditionalRenderState().setBlendMode(BlendMode.Alpha);
        quad = new Geometry(uid + ":Quad", new Quad(1, 1));
        quad.setMaterial(mat);
        node.attachChild(quad);
        bText = new BitmapText(screen.getDefaultFont());
        bText.setName(uid + ":Text");
        bText.setColor(ColorRGBA.White);
        node.attachChild(bText);
        setColor(new ColorRGBA(0.15f, 0.15f, 0.15f, 0.8f));
        this.position.set(position);
        this.dimensions.set(dimensions);
        layout();
    }

    /** Recomputes this element's jME transform, quad and text box, and those of its children. */
    void layout() {
        float parentH = parent != null ? parent.dimensions.y : screen.getHeight();
        node.setLocalTranslation(position.x, parentH - position.y - dimensions.y, z);
        ((Quad) quad.getMesh()).updateGeometry(dimensions.x, dimensions.y);
        quad.updateModelBound();
        updateText();
        for (Element c : children) {
            c.layout();
        }
    }

    private void updateText() {
        float p = textPadding;
        float w = Math.max(1f, dimensions.x - 2 * p - textPosition.x);
        float h = Math.max(1f, dimensions.y - 2 * p - textPosition.y);
        bText.setBox(new Rectangle(0, 0, w, h));
        bText.setLocalTranslation(p + textPosition.x, dimensions.y - p - textPosition.y, 0.005f);
        bText.setText(getVisibleText());
    }

    /** The text as displayed. */
    protected String getVisibleText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        updateText();
    }

    public String getText() {
        return text;
    }

    public void setFontSize(float size) {
        bText.setSize(size);
        updateText();
    }

    public void setFontColor(ColorRGBA color) {
        bText.setColor(color);
    }

    public void setColor(ColorRGBA color) {
        quad.getMaterial().setColor("Color", color.clone());
    }

    public void setTextPadding(float padding) {
        textPadding = padding;
        updateText();
    }

    public float getTextPadding() {
        return textPadding;
    }

    public void setTextWrap(LineWrapMode mode) {
        bText.setLineWrapMode(mode);
    }

    public void setTextAlign(BitmapFont.Align align) {
        bText.setAlignment(align);
    }

    public void setTextVAlign(BitmapFont.VAlign valign) {
        bText.setVerticalAlignment(valign);
    }

    /** Offset of the text inside the element (from the padded top-left corner). */
    public void setTextPosition(float x, float y) {
        textPosition.set(x, y);
        updateText();
    }

    public void addChild(Element child) {
        if (child.parent != null) {
            child.parent.removeChild(child);
        } else {
            screen.removeElement(child);
        }
        child.parent = this;
        child.z = 0.01f + children.size() * 0.001f;
        children.add(child);
        node.attachChild(child.node);
        child.layout();
    }

    public void removeChild(Element child) {
        if (children.remove(child)) {
            child.node.removeFromParent();
            child.parent = null;
        }
    }

    /** Searches all descendants for the given UID. */
    public Element getChildElementById(String id) {
        for (Element c : children) {
            if (c.uid.equals(id)) {
                return c;
            }
            Element found = c.getChildElementById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public String getUID() {
        return uid;
    }

    public Element getElementParent() {
        return parent;
    }

    public Vector2f getDimensions() {
        return dimensions.clone();
    }

    public void setDimensions(float w, float h) {
        dimensions.set(w, h);
        layout();
    }

    public void setDimensions(Vector2f dims) {
        setDimensions(dims.x, dims.y);
    }

    /** Enlarges the element to at least the given size. */
    public void setMinDimensions(Vector2f min) {
        setDimensions(Math.max(dimensions.x, min.x), Math.max(dimensions.y, min.y));
    }

    public Vector2f getPosition() {
        return position.clone();
    }

    public void setPosition(float x, float y) {
        position.set(x, y);
        layout();
    }

    public void setPosition(Vector2f pos) {
        setPosition(pos.x, pos.y);
    }

    /** Centers the element in its parent, or in the screen when it has none. */
    public void centerToParent() {
        float pw = parent != null ? parent.dimensions.x : screen.getWidth();
        float ph = parent != null ? parent.dimensions.y : screen.getHeight();
        setPosition((pw - dimensions.x) / 2f, (ph - dimensions.y) / 2f);
    }

    public void show() {
        setIsVisible(true);
    }

    public void hide() {
        setIsVisible(false);
    }

    /** Hides the element, then removes it from its parent or screen. */
    public void hideWithEffect() {
        // No hide effect is played here, unlike tonegodgui, which runs the element's configured
        // hide effect when one is set.
        hide();
        if (parent != null) {
            parent.removeChild(this);
        } else {
            screen.removeElement(this);
        }
    }

    public void setIsVisible(boolean visible) {
        this.visible = visible;
        node.setCullHint(visible ? CullHint.Inherit : CullHint.Always);
    }

    public void setIsVisible() {
        setIsVisible(true);
    }

    public boolean getIsVisible() {
        return visible;
    }

    public void setIsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getIsEnabled() {
        return enabled;
    }

    /**
     * The flag is only stored and nothing in this stub reads it, whereas tonegodgui uses it to
     * keep the element inside its parent's bounds.
     */
    public void setlockToParentBounds(boolean lock) {
        lockToParentBounds = lock;
    }

    /**
     * The layer is only stored and nothing here clips drawing to it, whereas tonegodgui clips the
     * element's rendering to the clipping layer's bounds.
     */
    public void setClippingLayer(Element layer) {
        clippingLayer = layer;
    }

    public Node getNode() {
        return node;
    }

    /** Hit test in jME screen coordinates (origin bottom-left). */
    public boolean contains(float screenX, float screenY) {
        float left = 0, top = 0;
        for (Element e = this; e != null; e = e.parent) {
            left += e.position.x;
            top += e.position.y;
        }
        float bottom = screen.getHeight() - top - dimensions.y;
        return screenX >= left && screenX <= left + dimensions.x
                && screenY >= bottom && screenY <= bottom + dimensions.y;
    }
}
