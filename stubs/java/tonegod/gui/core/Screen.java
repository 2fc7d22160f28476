// Stand-in for tonegodgui (not served by any reachable registry), written for ChatterGames.
package tonegod.gui.core;

import com.jme3.app.SimpleApplication;
import com.jme3.font.BitmapFont;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.scene.Node;
import java.util.ArrayList;
import java.util.List;
import tonegod.gui.controls.buttons.ButtonAdapter;
import tonegod.gui.controls.text.TextField;
import tonegod.gui.controls.windows.AlertBox;

/**
 * Hosts top-level elements on the application's GUI node and routes mouse clicks to buttons
 * and typed keys to the focused text field. Everything runs on the render thread.
 */
public class Screen implements ElementManager {
    private final SimpleApplication app;
    private final BitmapFont defaultFont;
    private final Node root = new Node("tonegodgui Screen");
    private final List<Element> elements = new ArrayList<>();
    private int zCounter;
    private float lastHeight;
    private TextField focused;

    /**
     * This stub attaches itself to the GUI node and registers its input listener in the
     * constructor, whereas tonegodgui's Screen is a control that the application adds with
     * guiNode.addControl.
     */
    public Screen(SimpleApplication app) {
        this.app = app;
        this.defaultFont = app.getAssetManager().loadFont("Interface/Fonts/Default.fnt");
        this.lastHeight = getHeight();
        app.getGuiNode().attachChild(root);
        app.getInputManager().addRawInputListener(new Input());
    }

    public SimpleApplication getApplication() {
        return app;
    }

    public BitmapFont getDefaultFont() {
        return defaultFont;
    }

    public float getWidth() {
        return app.getCamera().getWidth();
    }

    public float getHeight() {
        return app.getCamera().getHeight();
    }

    /** Adds a top-level element above every element added before it. */
    public void addElement(Element element) {
        if (element.parent != null) {
            element.parent.removeChild(element);
        }
        elements.remove(element);
        elements.add(element);
        element.z = ++zCounter * 0.1f;
        root.attachChild(element.getNode());
        element.layout();
    }

    public void removeElement(Element element) {
        if (elements.remove(element)) {
            element.getNode().removeFromParent();
        }
    }

    public Element getElementById(String uid) {
        for (Element e : elements) {
            if (e.getUID().equals(uid)) {
                return e;
            }
            Element found = e.getChildElementById(uid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Topmost visible, enabled button / text field / window under the point; children before parents. */
    private Element pick(List<Element> list, float x, float y) {
        for (int i = list.size() - 1; i >= 0; i--) {
            Element e = list.get(i);
            if (!e.getIsVisible() || !e.getIsEnabled()) {
                continue;
            }
            Element hit = pick(e.children, x, y);
            if (hit != null) {
                return hit;
            }
            boolean interactive = e instanceof ButtonAdapter || e instanceof TextField || e instanceof AlertBox;
            if (interactive && e.contains(x, y)) {
                return e;
            }
        }
        return null;
    }

    private boolean isShowing(Element e) {
        while (e.parent != null) {
            if (!e.getIsVisible()) {
                return false;
            }
            e = e.parent;
        }
        return e.getIsVisible() && elements.contains(e);
    }

    private void setFocus(TextField field) {
        if (focused != null && focused != field) {
            showCaret(focused, false);
        }
        focused = field;
        if (field != null) {
            showCaret(field, true);
        }
    }

    private static void showCaret(TextField field, boolean show) {
        Element caret = field.getChildElementById(field.getUID() + ":Caret");
        if (caret != null) {
            caret.setIsVisible(show);
        }
    }

    private final class Input implements RawInputListener {
        @Override
        public void beginInput() {
            if (getHeight() != lastHeight) { // window resized: keep elements anchored to the top
                lastHeight = getHeight();
                for (Element e : elements) {
                    e.layout();
                }
            }
        }

        @Override
        public void onMouseButtonEvent(MouseButtonEvent evt) {
            if (evt.getButtonIndex() != MouseInput.BUTTON_LEFT) {
                return;
            }
            Element hit = pick(elements, evt.getX(), evt.getY());
            if (evt.isPressed()) {
                setFocus(hit instanceof TextField ? (TextField) hit : null);
            }
            if (hit == null) {
                return;
            }
            evt.setConsumed();
            if (evt.isReleased() && hit instanceof ButtonAdapter) {
                ((ButtonAdapter) hit).onButtonMouseLeftUp(evt, false);
            }
        }

        @Override
        public void onKeyEvent(KeyInputEvent evt) {
            if (focused == null) {
                return;
            }
            if (!isShowing(focused) || !focused.getIsEnabled()) {
                setFocus(null);
                return;
            }
            int code = evt.getKeyCode();
            if (code == KeyInput.KEY_RETURN || code == KeyInput.KEY_NUMPADENTER || code == KeyInput.KEY_ESCAPE) {
                return; // left to the application's own mappings
            }
            evt.setConsumed();
            if (!evt.isPressed()) {
                return;
            }
            String text = focused.getText();
            char c = evt.getKeyChar();
            if (code == KeyInput.KEY_BACK) {
                if (!text.isEmpty()) {
                    focused.setText(text.substring(0, text.length() - 1));
                }
            } else if (c >= 32 && c != 127) {
                focused.setText(text + c);
            }
        }

        /**
         * This is empty in the stub, so there is no hover or drag handling, which tonegodgui
         * performs on mouse motion.
         */
        @Override
        public void onMouseMotionEvent(MouseMotionEvent evt) {
        }

        @Override
        public void onJoyAxisEvent(JoyAxisEvent evt) {
        }

        @Override
        public void onJoyButtonEvent(JoyButtonEvent evt) {
        }

        @Override
        public void onTouchEvent(TouchEvent evt) {
        }

        @Override
        public void endInput() {
        }
    }
}
