// Stand-in for tonegodgui (not served by any reachable registry), written for ChatterGames.
package tonegod.gui.core.utils;

import com.jme3.font.BitmapCharacterSet;
import com.jme3.font.BitmapText;
import tonegod.gui.core.Element;

public final class BitmapTextUtil {
    private BitmapTextUtil() {
    }

    /** Height of one line of text in the element's font at the element's font size. */
    public static float getTextLineHeight(Element element, String text) {
        BitmapText bt = (BitmapText) element.getNode().getChild(element.getUID() + ":Text");
        BitmapCharacterSet cs = bt.getFont().getCharSet();
        return cs.getLineHeight() * bt.getSize() / cs.getRenderedSize();
    }
}
