// Stand-in for tonegodgui (not served by any reachable registry), written for ChatterGames.
package tonegod.gui.controls.windows;

import com.jme3.font.BitmapFont;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import tonegod.gui.controls.buttons.ButtonAdapter;
import tonegod.gui.controls.text.Label;
import tonegod.gui.core.Element;
import tonegod.gui.core.ElementManager;

/** A window with a title bar, a wrapped message and an OK button. */
public abstract class AlertBox extends Element {
    private final Label title;
    private final Label msg;
    private final ButtonAdapter ok;

    /**
     * Unlike tonegodgui, where AlertBox is a Window with a draggable title bar, this stub is a
     * plain Element, so the user cannot drag it.
     */
    public AlertBox(ElementManager screen, Vector2f position, Vector2f dimensions) {
        super(screen, null, position, dimensions);
        setColor(new ColorRGBA(0.12f, 0.12f, 0.16f, 0.95f));
        title = new Label(screen, getUID() + ":Title", Vector2f.ZERO, new Vector2f(1, 1));
        title.setColor(new ColorRGBA(0.20f, 0.26f, 0.38f, 1f));
        title.setTextVAlign(BitmapFont.VAlign.Center);
        msg = new Label(screen, getUID() + ":Msg", Vector2f.ZERO, new Vector2f(1, 1));
        ok = new ButtonAdapter(screen, getUID() + ":OK", Vector2f.ZERO, new Vector2f(100, 30)) {
            @Override
            public void onButtonMouseLeftUp(MouseButtonEvent evt, boolean toggled) {
                onButtonOkPressed(evt, toggled);
            }
        };
        ok.setText("OK");
        addChild(title);
        addChild(msg);
        addChild(ok);
        setDimensions(getDimensions());
    }

    public abstract void onButtonOkPressed(MouseButtonEvent evt, boolean toggled);

    public void setWindowTitle(String text) {
        title.setText(text);
    }

    public void setMsg(String text) {
        msg.setText(text);
    }

    public void setButtonOkText(String text) {
        ok.setText(text);
    }

    @Override
    public void setDimensions(float w, float h) {
        super.setDimensions(w, h);
        if (ok != null) {
            title.setDimensions(w, 28);
            msg.setPosition(10, 36);
            msg.setDimensions(Math.max(1, w - 20), Math.max(1, h - 36 - 50));
            ok.setPosition(w - 110, h - 40);
        }
    }
}
