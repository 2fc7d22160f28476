// Stand-in for tonegodgui (not served by any reachable registry), written for ChatterGames.
package tonegod.gui.controls.text;

import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.font.LineWrapMode;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import tonegod.gui.core.Element;
import tonegod.gui.core.ElementManager;
import tonegod.gui.core.utils.BitmapTextUtil;

/**
 * Editable text. The screen focuses it on a left click and then feeds it typed characters;
 * a caret child (UID + ":Caret") marks the end of the text while focused.
 */
public class TextField extends Element {
    private final Element caret;
    private char mask;

    public TextField(ElementManager screen, String UID, Vector2f position, Vector2f dimensions) {
        super(screen, UID, position, dimensions);
        setTextWrap(LineWrapMode.Clip);
        setTextVAlign(BitmapFont.VAlign.Center);
        float lineH = BitmapTextUtil.getTextLineHeight(this, "Xg");
        caret = new Element(screen, getUID() + ":Caret", Vector2f.ZERO, new Vector2f(2f, lineH));
        caret.setColor(ColorRGBA.White);
        caret.hide();
        addChild(caret);
        placeCaret();
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        placeCaret();
    }

    /** Shows each character as the mask character (e.g. '*'); getText() still returns the real text. */
    public void setMaskCharacter(char mask) {
        this.mask = mask;
        setText(getText());
    }

    @Override
    protected String getVisibleText() {
        String t = getText();
        return mask == 0 ? t : String.valueOf(mask).repeat(t.length());
    }

    /** Moves the caret to the end of the displayed text (greedy word wrap estimate for multi-line text). */
    private void placeCaret() {
        if (caret == null) {
            return;
        }
        BitmapText bt = (BitmapText) getNode().getChild(getUID() + ":Text");
        BitmapFont font = bt.getFont();
        float scale = bt.getSize() / font.getCharSet().getRenderedSize();
        float p = getTextPadding();
        float boxW = Math.max(1f, getDimensions().x - 2 * p);
        String shown = getVisibleText();
        String last = shown.substring(shown.lastIndexOf('\n') + 1);
        int lines = Math.max(1, bt.getLineCount());
        float x = font.getLineWidth(last) * scale;
        if (lines > 1) {
            x = 0;
            for (String word : last.split("(?<= )")) {
                float w = font.getLineWidth(word) * scale;
                x = (x > 0 && x + w > boxW) ? w : x + w;
            }
        }
        float lineH = BitmapTextUtil.getTextLineHeight(this, "Xg");
        float boxH = getDimensions().y - 2 * p;
        float y = (lines - 1) * lineH;
        if (bt.getVerticalAlignment() == BitmapFont.VAlign.Center) {
            y += (boxH - lines * lineH) / 2f;
        } else if (bt.getVerticalAlignment() == BitmapFont.VAlign.Bottom) {
            y += boxH - lines * lineH;
        }
        caret.setPosition(p + Math.min(x, boxW), p + Math.max(0f, y));
    }
}
