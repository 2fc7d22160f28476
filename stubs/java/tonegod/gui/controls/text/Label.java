// Stand-in for tonegodgui (not served by any reachable registry), written for ChatterGames.
package tonegod.gui.controls.text;

import com.jme3.font.LineWrapMode;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import tonegod.gui.core.Element;
import tonegod.gui.core.ElementManager;

/** Text on a transparent background. */
public class Label extends Element {

    public Label(ElementManager screen, String UID, Vector2f position, Vector2f dimensions) {
        super(screen, UID, position, dimensions);
        setColor(ColorRGBA.BlackNoAlpha);
        setTextWrap(LineWrapMode.Word);
    }
}
