package com.cyvonor.ChatterGames;

import static com.cyvonor.ChatterGames.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvonor.ClientStates.Connect4State;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class Connect4GameTest {

    private Main app;

    @BeforeEach
    void start() throws Exception {
        app = startSignedIn("c4", "Lee" + System.nanoTime() % 1000);
    }

    @AfterEach
    void stop() {
        app.stop();
        stopServer();
    }

    private void newGame(String opponentType, String opponentName) throws Exception {
        requestGame(app, "4InARow", opponentType, opponentName, "0");
        // The frame is ready once Connect4State is the logic and there is one destination tile per
        // column, seven in all.
        assertTrue(waitFor(() -> app.logic instanceof Connect4State && Main.destTilesNode.getQuantity() == 7 && !app.bIsBouncing));
    }

    /** Clicks column col's tile, as onSelect does. */
    private void click(int col) throws Exception {
        onRender(app, () -> {
            // Sets the dropping and modal flags that a real click sets before the handler runs;
            // the refusal case expects bGlobalModal to be cleared again.
            app.bPieceDropping = true;
            app.bGlobalModal = true;
            // Column tiles are named by the column followed by "0", so column 3 is "30".
            app.logic.ProcessDestinationSelected((Geometry) Main.destTilesNode.getChild(col + "0"));
            return null;
        });
    }

    /** Clicks column col and waits until the disc is on the board and the AI has answered. */
    private void drop(int col) throws Exception {
        int discs = app.getPieceNode().getQuantity();
        click(col);
        // Against the AI, one click brings two new discs: the player's and the AI's answer.
        int expected = discs + (app.bAIOn ? 2 : 1);
        // A game that ends may stop before the AI answers, so any rise in the disc count is enough
        // once GameOver is set.
        assertTrue(waitFor(() -> app.GameOver && app.getPieceNode().getQuantity() > discs
            || app.getPieceNode().getQuantity() == expected && !app.bAIMoveInProgress && !app.bGlobalModal));
    }

    private String message() {
        return element(app, "Message") == null ? "" : element(app, "Message").getText();
    }

    @Test
    void aGameAgainstTheAiIsPlayedToTheEnd() throws Exception {
        newGame("AI", "Derek The AI");
        Connect4State c4 = (Connect4State) app.logic;
        while (!app.GameOver) {
            int col = 1;
            // getTopRow returns -1 for a full column, so the player always drops into the
            // lowest-numbered column with room, and the AI is expected to win.
            while (c4.getTopRow(col) == -1) {
                col++;
            }
            drop(col);
        }
        assertTrue(waitFor(() -> (app.sMyName + " lost to Derek The AI").equals(app.GameOverMessage)), app.GameOverMessage);
        for (Spatial disc : app.getPieceNode().getChildren()) {
            int bX = disc.getUserData("bX");
            assertTrue(bX >= 1 && bX <= 7, "every disc is in one of the frame's 7 columns: " + disc.getName());
        }
    }

    @Test
    void passAndPlayNamesTheWinningColour() throws Exception {
        newGame("Offline", "Local");
        // The first mover takes 1, 1, 1, 3 and the second 2, 2, 2, and the drop of 2 afterwards
        // gives the second colour four down column 2.
        for (int col : new int[] {1, 2, 1, 2, 1, 2, 3}) {
            String mover = app.sMyColour;
            drop(col);
            assertTrue(waitFor(() -> !app.sMyColour.equals(mover)), "the other colour moves next");
        }
        drop(2);
        assertTrue(waitFor(() -> "Yellow lost to Red".equals(app.GameOverMessage)), "Black (red) won: " + app.GameOverMessage);
    }

    @Test
    void aFullColumnIsRefusedAndAFullBoardIsADraw() throws Exception {
        newGame("Offline", "Local");
        // One digit per drop; the seventh drop (index 6) tries column 1 after it holds six discs
        // and must be refused.
        String moves = "111111222222333333544444455555666666777777";
        for (int i = 0; i < moves.length(); i++) {
            if (i == 6) {
                int discs = app.getPieceNode().getQuantity();
                click(1);
                assertTrue(waitFor(() -> "That column is full".equals(message())));
                assertEquals(discs, app.getPieceNode().getQuantity());
                // After the refusal, the modal flag must be cleared so that the next drop is
                // accepted.
                assertFalse(app.bGlobalModal, "the board takes clicks again");
            }
            drop(moves.charAt(i) - '0');
        }
        assertTrue(waitFor(() -> "The board is full. It's a draw.".equals(app.GameOverMessage)), app.GameOverMessage);
        assertEquals(42, app.getPieceNode().getQuantity());
    }

    @Test
    void aResumedGameRestoresTheDiscsAndTheAiSeesThem() throws Exception {
        // Animations are on so that the restored discs drop in, and their final places are checked
        // below.
        onRender(app, () -> { app.bIsAnimationsOn = true; return null; }); // the restored discs drop in
        newGame("AI", "Derek The AI");
        drop(1);
        drop(1);
        String gameID = app.sMyGameID;
        Set<String> discs = new TreeSet<>();
        app.getPieceNode().getChildren().forEach(s -> discs.add(s.getName()));
        onRender(app, () -> { app.LeaveGame(); return null; });
        assertTrue(waitFor(() -> app.logic == null && app.getPieceNode().getQuantity() == 0));
        onRender(app, () -> { app.SendContinueMessage(gameID, app.sMyName, app.sMyQBID, app.sMyToken, "4InARow", false); return null; });
        // Four discs are expected back: the player's two and the AI's two.
        assertTrue(waitFor(() -> app.logic instanceof Connect4State && app.getPieceNode().getQuantity() == 4 && !app.bIsBouncing));
        Set<String> restored = new TreeSet<>();
        for (Spatial s : app.getPieceNode().getChildren()) {
            restored.add(s.getName());
            int bX = s.getUserData("bX");
            int bY = s.getUserData("bY");
            // Each restored disc must sit exactly where getC4LocationFromCoords places its bX and
            // bY.
            assertEquals(app.getC4LocationFromCoords(bX, bY), s.getLocalTranslation(), s.getName() + " is in its place");
        }
        assertEquals(discs, restored);
        drop(1);
        // Index 13 is column 1 at bY 3, and it must now hold a black disc.
        assertTrue(app.boardArray[13].startsWith("XXB"), "the AI blocks the third disc in column 1, so it saw the restored two");
    }
}
