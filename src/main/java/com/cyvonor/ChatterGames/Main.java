package com.cyvonor.ChatterGames;

import com.cyvonor.ClientStates.MenuState;
import com.jme3.app.SimpleApplication;
import com.jme3.system.AppSettings;

import java.util.concurrent.ConcurrentLinkedQueue;

import tonegod.gui.core.Screen;

/**
 * ChatterGames: chess, checkers, Connect 4 and Othello against people online, the local AI,
 * pass and play or Kindroid companions.
 */
public class Main extends SimpleApplication {

    private static Thread renderThread;

    public Screen screen;
    private MenuState menuState;

    public int iMenuPosition = 0;
    public volatile boolean bShuttingDown = false;

    private final ConcurrentLinkedQueue<String[]> controlMessageQueue = new ConcurrentLinkedQueue<>();

    //----------------------------------------------------------------------
    // Start
    //----------------------------------------------------------------------
    public static void main(String[] args) {
        Main app = new Main();
        AppSettings settings = new AppSettings(true);
        settings.setTitle("ChatterGames");
        settings.setResolution(1280, 720);
        settings.setFrameRate(60);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.setPauseOnLostFocus(false);
        app.start();
    }

    @Override
    public void simpleInitApp() {
        renderThread = Thread.currentThread();
        Util.setLogLevels(false);
        setDisplayStatView(false);
        setDisplayFps(false);
        if (flyCam != null) {
            flyCam.setEnabled(false);
        }
        inputManager.setCursorVisible(true);

        screen = new Screen(this);
        menuState = new MenuState(this, screen);
        stateManager.attach(menuState);
    }

    @Override
    public void simpleUpdate(float tpf) {
        String[] item;
        while ((item = controlMessageQueue.poll()) != null) {
            ProcessControlMessage(item[0], Float.parseFloat(item[1]));
        }
    }

    private void ProcessControlMessage(String msg, float seconds) {
        menuState.setStatus(msg);
    }

    //----------------------------------------------------------------------
    // Accessors
    //----------------------------------------------------------------------
    public MenuState getMenuState() {
        return menuState;
    }

    public static boolean isRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    //----------------------------------------------------------------------
    // Message queues and pages (callable from any thread)
    //----------------------------------------------------------------------
    public void AddToControlMessageQueue(String msg, float seconds) {
        controlMessageQueue.add(new String[] {msg, String.valueOf(seconds)});
    }

    public void DisplayPage() {
        if (!isRenderThread()) { enqueue(() -> { DisplayPage(); return null; }); return; }
        menuState.DisplayPage(iMenuPosition);
    }

    public void closeAll(String reason) {
        bShuttingDown = true;
        stop();
    }
}
