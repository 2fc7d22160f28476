/*
 * Starts a headless Main whose getComms returns a Sent object that counts end-of-game messages
 * instead of sending them, creates an Othello game state, and then sets up discs and applies moves
 * on the render thread. Tests cover move halos and flips in all eight directions, checked against
 * OthelloEval, the game ending exactly once by wipe-out, by neither side being able to move, or by
 * a full board, and where and in what colour animated flips and a reverted trial move come to
 * rest. The app, the Sent object and the Othello state are shared by every test; position()
 * rebuilds the board and clears the counters each time.
 */
package com.cyvonor.ClientStates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvonor.ChatterGames.CommsClient;
import com.cyvonor.ChatterGames.Main;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Othello's rules as OthelloState plays them, on a headless Main whose messages are only counted. */
class OthelloRulesTest {

    /** Counts the end-of-game messages instead of sending them. */
    static class Sent extends CommsClient {
        /**
         * Number of end-of-game messages; winner holds WhoWon from the latest one.
         */
        int ends;
        String winner = "";

        Sent(Main main) {
            super(main);
        }

        @Override
        public void SendEndGameMessage(String GameID, String WhoLost, String WhoWon, String EndGameType, String sMessage) {
            ends++;
            winner = WhoWon;
        }
    }

    private static Main app;
    private static Sent sent;
    private static OthelloState othello;

    @BeforeAll
    static void start() throws Exception {
        // getComms returns the Sent object, which is created on the next step, before the app is
        // started.
        app = new Main() {
            @Override
            public CommsClient getComms() {
                return sent;
            }
        };
        sent = new Sent(app);
        // Default settings with a fixed frame rate and no audio renderer, as the app runs
        // headless.
        AppSettings settings = new AppSettings(true);
        settings.setFrameRate(60);
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.start(JmeContext.Type.Headless);
        // Polls every 50 ms, for up to 20 seconds, until the menu state is initialised, before
        // creating the game state.
        long end = System.currentTimeMillis() + 20000;
        while ((app.getMenuState() == null || !app.getMenuState().isInitialized()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Creates the Othello state on the render thread and returns the app's logic as an
        // OthelloState.
        othello = onRender(() -> {
            app.sMyGameType = "Othello";
            app.createState("Othello", "", "", "0", "0", "0");
            return (OthelloState) app.logic;
        });
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    /** Runs on the render thread; a failed assertion there is handed back instead of stopping the app. */
    private static <T> T onRender(Callable<T> task) throws Exception {
        // An AssertionError raised on the render thread is wrapped in an ExecutionException so it
        // does not escape there; get() wraps it once more, so the cause is unwrapped one or two
        // levels and the assertion is rethrown on the test thread.
        try {
            return app.enqueue(() -> {
                try {
                    return task.call();
                } catch (AssertionError e) {
                    throw new ExecutionException(e);
                }
            }).get();
        } catch (ExecutionException e) {
            Throwable t = e.getCause() instanceof ExecutionException ? e.getCause().getCause() : e.getCause();
            if (t instanceof AssertionError) {
                throw (AssertionError) t;
            }
            throw e;
        }
    }

    /** A fresh board holding only these discs ("W44" = a white disc on bX 4, bY 4). */
    private static void position(boolean animations, String... discs) {
        // Clears every disc, the board array and the game-over flag before the new discs are
        // placed.
        Main.pieceNode.detachAllChildren();
        app.resetBoardArray();
        app.GameOver = false;
        // Animations are off while the discs are placed and set to the requested value afterwards.
        app.bIsAnimationsOn = false;
        for (String d : discs) {
            // For "W44", bX and bY are both 4; the world position is 9 - 2 * b, so board 4 maps to
            // 1 and board 1 to 7.
            int bX = d.charAt(1) - '0';
            int bY = d.charAt(2) - '0';
            // Each disc is named XX followed by its code, for example XXW44.
            app.CreatePiece("XX" + d, 9 - 2 * bX, 0f, 9 - 2 * bY, 0f, 0f, bX, bY, d.substring(0, 1), "DISC", false, 15, 15, 2, 2, 0f);
        }
        app.bIsAnimationsOn = animations;
        sent.ends = 0;
        sent.winner = "";
    }

    /** The move as every client applies it when the server echoes it. */
    private static void echo(String colour, int bX, int bY) {
        // The disc name is XX plus the colour and square, and the from and to squares are the same
        // target square.
        othello.PerformMove("XX" + colour + bX + bY, "", bX, bY, 9 - 2 * bX, 0f, 9 - 2 * bY, bX, bY, 9 - 2 * bX, 0f, 9 - 2 * bY, "MOVE", "");
    }

    private static String colourAt(int bX, int bY) {
        // The board array is indexed bX * 10 + bY; a blank entry is empty, otherwise it holds a
        // name like XXB47 whose third character is the colour.
        String s = app.boardArray[bX * 10 + bY];
        return s.equals(" ") ? " " : s.substring(2, 3);
    }

    private static Object diffuse(Spatial disc) {
        // The material's Diffuse parameter is compared to tell what colour a disc is shown in.
        return ((Geometry) disc).getMaterial().getParam("Diffuse").getValue();
    }

    @Test
    void halosAndFlipsInAllEightDirections() throws Exception {
        int halos = onRender(() -> {
            // The white disc at 44 is ringed by eight black discs, so the halo squares lie two
            // steps away in each direction.
            position(false, "W44", "B33", "B34", "B35", "B43", "B45", "B53", "B54", "B55");
            app.setPlayerToGoNext("W");
            othello.ProcessPieceSelected("XXW44", (Geometry) Main.pieceNode.getChild("XXW44"));
            int n = 0;
            for (Spatial tile : Main.destTilesNode.getChildren()) {
                // Destination tiles whose ID is empty are the halos offered for the selected disc.
                if ("empty".equals(tile.getUserData("ID"))) {
                    n++;
                    assertTrue("22 24 26 42 46 62 64 66".contains(tile.getName()), tile.getName());
                }
            }
            return n;
        });
        assertEquals(8, halos);

        onRender(() -> {
            // White discs on the outer ring close all eight lines, so White playing at 44 flips
            // all eight black discs; B47 lies beyond W46.
            position(false, "B33", "B34", "B35", "B43", "B45", "B53", "B54", "B55",
                "W22", "W24", "W26", "W42", "W46", "W62", "W64", "W66", "B47");
            assertEquals(8, OthelloEval.flips(OthelloEval.snapshot(app.boardArray), 4, 4, 'W').size(), "the AI's evaluator agrees");
            echo("W", 4, 4);
            for (String sq : new String[] {"33", "34", "35", "43", "45", "53", "54", "55"}) {
                Spatial disc = Main.pieceNode.getChild("XXW" + sq);
                assertEquals("W", disc.getUserData("colour"), sq);
                // Each flipped disc is drawn in the same colour as the white disc at 22.
                assertEquals(diffuse(Main.pieceNode.getChild("XXW22")), diffuse(disc), sq);
                // A flipped disc is renamed with W and stored under its new name in the board
                // array.
                assertEquals("XXW" + sq, app.boardArray[Integer.parseInt(sq)]);
            }
            return null;
        });
        assertEquals("B", colourAt(4, 7), "no flip beyond the white disc that closes the line");
        // No end-of-game message is sent while both sides still have discs.
        assertEquals(0, sent.ends);
    }

    @Test
    void theGameEndsOnceByWipeOutNoMovesOrAFullBoard() throws Exception {
        onRender(() -> {
            app.Player1 = "Ann";
            app.Player2 = "Derek The AI";
            app.sMyName = "Ann";
            app.sOpponentName = "Derek The AI";
            app.sMyColour = "W";
            app.bPassAndPlay = true;
            app.bAIOn = true;
            // White at 13 flips the only black disc at 12, wiping Black out.
            position(false, "W11", "B12");
            echo("W", 1, 3);
            return null;
        });
        assertTrue(app.GameOver);
        assertEquals(1, sent.ends, "black wiped out");
        assertEquals("Ann", sent.winner);

        onRender(() -> {
            app.Player2 = "Bo";
            app.sOpponentName = "Bo";
            app.bPassAndPlay = false;
            app.bAIOn = false;
            // B88 survives White's move, yet neither side then has a legal move.
            position(false, "W11", "B12", "B88");
            echo("W", 1, 3);
            assertFalse(app.GameOver, "both sides still have discs");
            app.setPlayerToGoNext("B");
            othello.CheckIfStalemate();
            // CheckIfStalemate is called twice, and the count below stays at 1, so the game ends
            // only once.
            othello.CheckIfStalemate();
            return null;
        });
        assertEquals(1, sent.ends, "neither side can move");
        assertEquals("Ann", sent.winner);
        assertEquals("Bo Lost to Ann", app.GameOverMessage);

        onRender(() -> {
            java.util.List<String> discs = new java.util.ArrayList<>();
            for (int bX = 1; bX <= 8; bX++) {
                for (int bY = 1; bY <= 8; bY++) {
                    // Every square is white except (1,1), (1,2) and (1,3), which gives 61 white
                    // discs.
                    if (bX != 1 || bY > 3) {
                        discs.add("W" + bX + bY);
                    }
                }
            }
            discs.add("W12");
            discs.add("B13");
            app.bPassAndPlay = true;
            app.sMyColour = "B";   // in pass and play Main's sMyColour follows the side to move
            position(false, discs.toArray(new String[0]));
            // Black at 11 flips W12 through B13, filling the board with 61 white and 3 black
            // discs.
            echo("B", 1, 1);
            return null;
        });
        assertEquals(1, sent.ends, "a full board ends the game once");
        assertEquals("Ann", sent.winner, "white (player 1) has 61 discs");
    }

    @Test
    void captureFlipsLandFlatAndARevertedTrialKeepsItsColour() throws Exception {
        // A quarter turn about the X axis, the rotation of a disc lying flat.
        Quaternion flat = new Quaternion().fromAngleAxis(FastMath.HALF_PI, Vector3f.UNIT_X);
        onRender(() -> {
            // With animations on, White playing at 46 flips B45, which lies between it and W44.
            position(true, "W44", "B45", "W55", "B54", "B65", "W64");
            echo("W", 4, 6);
            // A trial move of the disc XXW55 onto square 66, then its revert; afterwards the disc
            // at 65 must still be black.
            othello.TrialPhysicalMove2("XXW55", "", 5, 5, 6, 6, -3f, 0f, -3f);
            othello.RevertPhysicalPiece("XXW66", -3f, 0f, -3f, "");
            return null;
        });
        // Gives the flip animations time to finish before their results are checked.
        Thread.sleep(1500);
        onRender(() -> {
            Spatial flipped = Main.pieceNode.getChild("XXW45");
            Spatial reverted = Main.pieceNode.getChild("XXB65");
            assertEquals(diffuse(Main.pieceNode.getChild("XXW44")), diffuse(flipped));
            assertEquals(diffuse(Main.pieceNode.getChild("XXB54")), diffuse(reverted), "the reverted disc is black again");
            assertEquals("B", reverted.getUserData("colour"));
            for (Spatial disc : new Spatial[] {flipped, reverted}) {
                assertEquals(0f, disc.getLocalTranslation().y, 1e-4f);
                // The absolute value of the dot product is used because q and -q are the same
                // rotation.
                assertTrue(Math.abs(disc.getLocalRotation().dot(flat)) > 0.9999f, disc.getName() + " lies flat");
            }
            return null;
        });
    }
}
