// Stand-in for tonegodgui (not served by any reachable registry), written for ChatterGames.
package tonegod.gui.controls.buttons;

import com.jme3.font.BitmapFont;
import com.jme3.font.LineWrapMode;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import tonegod.gui.core.Element;
import tonegod.gui.core.ElementManager;

/** A clickable button; override {@link #onButtonMouseLeftUp} to react to clicks. */
public class ButtonAdapter extends Element {

    public ButtonAdapter(ElementManager screen, Vector2f position, Vector2f dimensions) {
        this(screen, null, position, dimensions);
    }

    public ButtonAdapter(ElementManager screen, String UID, Vector2f position, Vector2f dimensions) {
        super(screen, UID, position, dimensions);
        setColor(new ColorRGBA(0.30f, 0.40f, 0.55f, 1f));
        setTextWrap(LineWrapMode.Word);
        setTextAlign(BitmapFont.Align.Center);
        setTextVAlign(BitmapFont.VAlign.Center);
    }

    /** Called by the screen when the left mouse button is released over this button. */
    public void onButtonMouseLeftUp(MouseButtonEvent evt, boolean toggled) {
    }
}
