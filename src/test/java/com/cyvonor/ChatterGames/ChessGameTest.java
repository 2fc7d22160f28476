package com.cyvonor.ChatterGames;

import static com.cyvonor.ChatterGames.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvonor.ClientStates.ChessState;
import com.jme3.scene.Geometry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChessGameTest {

    private Main app;

    @BeforeEach
    void start() throws Exception {
        app = startSignedIn("chess", "Kim" + System.nanoTime() % 1000);
    }

    @AfterEach
    void stop() {
        app.stop();
        stopServer();
    }

    private void newGame(String opponentType, String opponentName, String clock) throws Exception {
        requestGame(app, "Chess", opponentType, opponentName, clock);
        // A chess game is open once all 32 pieces are under the piece node and bIsBouncing is
        // false.
        assertTrue(waitFor(() -> app.logic != null && app.getPieceNode().getQuantity() == 32 && !app.bIsBouncing));
    }

    /** Clicks the piece on (fbX, fbY) and then the tile (tbX, tbY), as the mouse does. */
    private void humanMove(int fbX, int fbY, int tbX, int tbY) throws Exception {
        onRender(app, () -> {
            String name = app.boardArray[fbX * 10 + fbY];
            app.logic.ProcessPieceSelected(name, (Geometry) app.getPieceNode().getChild(name));
            // Both clicks happen in the same render task, so no frame can change the selection
            // between them.
            app.logic.ProcessDestinationSelected((Geometry) Main.destTilesNode.getChild("" + tbX + tbY));
            return null;
        });
    }

    @Test
    void aHumanMoveIsEchoedAndTheAiAnswers() throws Exception {
        newGame("AI", "Derek The AI", "0");
        humanMove(2, 5, 4, 5);
        assertTrue(waitFor(() -> app.boardArray[45].equals("XXWKP")), "e2-e4 is on the board after the echo");
        // Waits until the position's toPlay is 0 again and the AI flag is clear, and the FEN check
        // below expects " w " at that point.
        assertTrue(waitFor(() -> app.game.position.getToPlay() == 0 && !app.bAIMoveInProgress), "the AI has moved");
        long blackMoved = java.util.Arrays.stream(app.boardArray).filter(s -> s.startsWith("XXB")).count();
        // Counts the black piece names on the board: all 16 must remain, since e4 captures
        // nothing.
        assertEquals(16, blackMoved);
        assertTrue(app.game.position.getFEN().contains(" w "));
    }

    @Test
    void passAndPlayMovesBothColours() throws Exception {
        newGame("Offline", "Local", "0");
        humanMove(2, 5, 4, 5);
        assertTrue(waitFor(() -> app.boardArray[45].equals("XXWKP") && "B".equals(app.sMyColour)));
        humanMove(7, 5, 5, 5);
        assertTrue(waitFor(() -> app.boardArray[55].equals("XXBKP") && "W".equals(app.sMyColour)));
    }

    @Test
    void passAndPlayPicksTheSideToMoveInANewOrReopenedGame() throws Exception {
        newGame("Offline", "Local", "0");
        humanMove(2, 5, 4, 5);
        assertTrue(waitFor(() -> app.boardArray[45].equals("XXWKP") && "B".equals(app.sMyColour)));
        String gameID = app.sMyGameID;
        onRender(app, () -> { app.LeaveGame(); return null; });
        assertTrue(waitFor(() -> app.logic == null));

        newGame("Offline", "Local", "0");
        // sMyColour is read on the render thread, and the new game must start with White although
        // the game just left was waiting on Black.
        assertEquals("W", onRender(app, () -> app.sMyColour), "White moves first in a new game, though the last one was left by Black to move");
        humanMove(2, 4, 4, 4);
        assertTrue(waitFor(() -> "XXWQP".equals(app.boardArray[44])));
        onRender(app, () -> { app.LeaveGame(); return null; });
        assertTrue(waitFor(() -> app.logic == null));

        // The first game's saved ID is reopened, and its side to move must come from that game's
        // own position.
        onRender(app, () -> { app.SendContinueMessage(gameID, app.sMyName, app.sMyQBID, app.sMyToken, "Chess", false); return null; });
        assertTrue(waitFor(() -> app.logic != null && app.getPieceNode().getQuantity() == 32 && !app.bIsBouncing));
        assertEquals("B", onRender(app, () -> app.sMyColour), "Black moves in the reopened game after 1.e4");
        humanMove(7, 5, 5, 5);
        assertTrue(waitFor(() -> "XXBKP".equals(app.boardArray[55])));
    }

    @Test
    void attacksAreWorkedOutFromEachPieceNotTheSelectedOne() throws Exception {
        newGame("Offline", "Local", "0");
        assertTrue(onRender(app, () -> {
            app.logic.ProcessPieceSelected("XXWKP", (Geometry) app.getPieceNode().getChild("XXWKP"));
            // The attack check must cover c3 from every white piece, not only from the selected
            // e-pawn.
            return ((ChessState) app.logic).IsSquareUnderAttack("W", 3, 3);
        }), "the knight on b1 covers c3 while the e-pawn is selected");
    }

    @Test
    void checkmateEndsTheGameForBothSides() throws Exception {
        newGame("Offline", "Local", "0");
        // Each row is from bX, from bY, to bX, to bY: f3, e5, g4, Qh4, which is fool's mate.
        int[][] foolsMate = {{2, 6, 3, 6}, {7, 5, 5, 5}, {2, 7, 4, 7}, {8, 4, 4, 8}};
        for (int[] m : foolsMate) {
            String mover = app.boardArray[m[0] * 10 + m[1]];
            humanMove(m[0], m[1], m[2], m[3]);
            // Each step waits until the mover stands on its target square with no move in
            // progress, or until the game is over.
            assertTrue(waitFor(() -> app.GameOver || mover.equals(app.boardArray[m[2] * 10 + m[3]]) && !app.bMoveInProgress));
        }
        assertTrue(waitFor(() -> app.GameOver && visible(app, "SGCloseButton2")));
        assertEquals("Checkmate.  Black Wins", app.GameOverMessage);
        onRender(app, () -> { app.LeaveGame(); return null; });
        // After leaving, the lobby's first row must end with the opponent's name and "Game over".
        assertTrue(waitFor(() -> visible(app, "LobbyPage") && element(app, "GameRow0").getText().endsWith("Local  -  Game over")),
            "the lobby shows the game is over");
    }

    @Test
    void aTimedGameCountsDownTheSideToMove() throws Exception {
        newGame("Offline", "Local", "300");
        // With a 300 clock, the label shows "04:5" once White's first seconds have run down.
        assertTrue(waitFor(() -> element(app, "ClocksLabel").getText().contains("04:5")), "White's clock runs");
        humanMove(2, 5, 4, 5);
        // The pattern matches a "04:5" digit to the right of the bar, meaning Black's time is now
        // falling.
        assertTrue(waitFor(() -> element(app, "ClocksLabel").getText().matches(".*\\| +04:5\\d.*")), "then Black's");
    }
}
