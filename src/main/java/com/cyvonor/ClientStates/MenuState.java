package com.cyvonor.ClientStates;

import com.cyvonor.ChatterGames.Main;
import com.jme3.app.Application;
import com.jme3.app.state.AbstractAppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.font.BitmapFont;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;

import tonegod.gui.controls.text.Label;
import tonegod.gui.core.Element;
import tonegod.gui.core.Screen;

/**
 * The menu pages: connecting / sign in, the lobby, new game, settings, and the in-game HUD.
 */
public class MenuState extends AbstractAppState {

    private final Main main;
    private final Screen screen;

    //----------------------------------------------------------------------
    // Pages
    //----------------------------------------------------------------------
    private Element[] pages;
    private Label lblTitle;
    private Label lblStatus;

    public MenuState(Main main, Screen screen) {
        this.main = main;
        this.screen = screen;
    }

    @Override
    public void initialize(AppStateManager stateManager, Application app) {
        super.initialize(stateManager, app);
        lblTitle = new Label(screen, "Title", new Vector2f(0, 20), new Vector2f(screen.getWidth(), 60));
        lblTitle.setText("ChatterGames");
        lblTitle.setFontSize(40);
        lblTitle.setFontColor(ColorRGBA.White);
        lblTitle.setTextAlign(BitmapFont.Align.Center);
        screen.addElement(lblTitle);
        lblStatus = new Label(screen, "Status", new Vector2f(20, screen.getHeight() - 40), new Vector2f(screen.getWidth() - 40, 30));
        lblStatus.setText("");
        screen.addElement(lblStatus);

        pages = new Element[] {buildConnectPage()};
        DisplayPage(main.iMenuPosition);
    }

    //----------------------------------------------------------------------
    // Page 0: connecting / sign in
    //----------------------------------------------------------------------
    private Element buildConnectPage() {
        Element page = newPage("ConnectPage");
        Label lbl = new Label(screen, "ConnectLabel", new Vector2f(40, 40), new Vector2f(520, 40));
        lbl.setText("Connecting to the game server...");
        page.addChild(lbl);
        return page;
    }

    private Element newPage(String uid) {
        Element page = new Element(screen, uid, new Vector2f(screen.getWidth() / 2 - 300, 110), new Vector2f(600, 520));
        screen.addElement(page);
        page.hide();
        return page;
    }

    public void DisplayPage(int iPage) {
        if (pages == null) {
            return;
        }
        for (int i = 0; i < pages.length; i++) {
            if (i == iPage) {
                pages[i].show();
            } else {
                pages[i].hide();
            }
        }
    }

    public void setStatus(String text) {
        lblStatus.setText(text);
    }
}
