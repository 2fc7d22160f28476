// Stand-in for tonegodgui (not served by any reachable registry), written for ChatterGames.
package tonegod.gui.controls.windows;

import com.jme3.input.event.MouseButtonEvent;
import com.jme3.math.Vector2f;
import tonegod.gui.controls.buttons.ButtonAdapter;
import tonegod.gui.core.ElementManager;

/** An {@link AlertBox} with an additional Cancel button left of OK. */
public abstract class DialogBox extends AlertBox {
    private final ButtonAdapter cancel;

    public DialogBox(ElementManager screen, Vector2f position, Vector2f dimensions) {
        super(screen, position, dimensions);
        cancel = new ButtonAdapter(screen, getUID() + ":Cancel", Vector2f.ZERO, new Vector2f(100, 30)) {
            @Override
            public void onButtonMouseLeftUp(MouseButtonEvent evt, boolean toggled) {
                onButtonCancelPressed(evt, toggled);
            }
        };
        cancel.setText("Cancel");
        addChild(cancel);
        setDimensions(getDimensions());
    }

    public abstract void onButtonCancelPressed(MouseButtonEvent evt, boolean toggled);

    public void setButtonCancelText(String text) {
        cancel.setText(text);
    }

    @Override
    public void setDimensions(float w, float h) {
        super.setDimensions(w, h);
        if (cancel != null) {
            cancel.setPosition(w - 220, h - 40);
        }
    }
}
