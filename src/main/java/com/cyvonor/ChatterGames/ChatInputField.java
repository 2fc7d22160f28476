package com.cyvonor.ChatterGames;

import com.jme3.font.BitmapFont;
import com.jme3.font.LineWrapMode;
import com.jme3.math.Vector2f;

import tonegod.gui.controls.text.TextField;
import tonegod.gui.core.Element;
import tonegod.gui.core.ElementManager;
import tonegod.gui.core.utils.BitmapTextUtil;

/**
 * Multi-line text input for chat compose.
 */
public class ChatInputField extends TextField {

    public ChatInputField(ElementManager screen, String uid, Vector2f position, Vector2f dimensions) {
        super(screen, uid, position, dimensions);
        // Wrap long lines at word boundaries.
        setTextWrap(LineWrapMode.Word);
        setTextVAlign(BitmapFont.VAlign.Top);
        setTextAlign(BitmapFont.Align.Left);
        shrinkCaretToOneLine();
    }

    /**
     * Resizes the caret (element id UID:Caret) to the measured single-line height ("Xg").
     */
    public void refreshCaretSize() {
        shrinkCaretToOneLine();
    }

    private void shrinkCaretToOneLine() {
        Element caret = getChildElementById(getUID() + ":Caret");
        // With no caret child there is nothing to resize.
        if (caret == null) {
            return;
        }
        float p = getTextPadding();
        // "Xg" has a capital and a descender, so its height covers one full line.
        float lineH = BitmapTextUtil.getTextLineHeight(this, "Xg");
        // A height of 1 or less is treated as unmeasured, so the caret keeps its current size
        // instead of collapsing.
        if (lineH <= 1f) {
            return;
        }
        caret.setDimensions(caret.getDimensions().x, lineH);
        // Place the caret at the top-left padding corner to match the top-aligned text.
        caret.setPosition(p, p);
    }

    @Override
    public void setTextPosition(float x, float y) {
        // Keep the horizontal offset; pin the text to the top.
        super.setTextPosition(x, 0f);
    }

    @Override
    protected String getVisibleText() {
        // Return the full text as a single String; super is still called for its side effects.
        super.getVisibleText();
        return getText();
    }
}
