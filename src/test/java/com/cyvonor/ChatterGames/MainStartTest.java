package com.cyvonor.ChatterGames;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;

import org.junit.jupiter.api.Test;

import tonegod.gui.core.Element;

class MainStartTest {

    /** Starts the program headless and waits for the first menu page. */
    static Main startHeadless() {
        Main app = new Main();
        AppSettings settings = new AppSettings(true);
        settings.setResolution(1280, 720);
        settings.setFrameRate(60);
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.start(JmeContext.Type.Headless);
        return app;
    }

    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    void startShowsTheFirstMenuPage() throws Exception {
        Main app = startHeadless();
        try {
            assertTrue(waitFor(() -> {
                Element page = app.screen == null ? null : app.screen.getElementById("ConnectPage");
                return page != null && page.getIsVisible();
            }));
        } finally {
            app.stop();
        }
    }
}
