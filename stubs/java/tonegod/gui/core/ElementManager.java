// Stand-in for tonegodgui (not served by any reachable registry), written for ChatterGames.
package tonegod.gui.core;

import com.jme3.app.SimpleApplication;
import com.jme3.font.BitmapFont;

/** What an {@link Element} needs from the screen that hosts it. */
public interface ElementManager {
    /**
     * tonegodgui's ElementManager declares many more methods than these.
     */
    void addElement(Element element);
    void removeElement(Element element);
    float getWidth();
    float getHeight();
    BitmapFont getDefaultFont();
    SimpleApplication getApplication();
}
