package com.cyvonor.ChatterGames;

import static com.cyvonor.ChatterGames.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvonor.AnimationStates.CheckersPieceMotion;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CheckersGameTest {

    private Main app;

    @BeforeEach
    void start() throws Exception {
        // The name gets a suffix taken from the clock, so separate runs use different display
        // names.
        app = startSignedIn("checkers", "Kit" + System.nanoTime() % 1000);
    }

    @AfterEach
    void stop() {
        app.stop();
        stopServer();
    }

    private void newGame(String opponentType, String opponentName) throws Exception {
        requestGame(app, "Checkers", opponentType, opponentName, "0");
        // The game counts as open once a logic state exists, all 24 men are under the piece node
        // and bIsBouncing is false.
        assertTrue(waitFor(() -> app.logic != null && app.getPieceNode().getQuantity() == 24 && !app.bIsBouncing));
    }

    /** Replaces the men with the given ones ("W55" a white man on bX 5, bY 5; "WK11" a white king), White to move. */
    private void position(String... pieces) throws Exception {
        onRender(app, () -> {
            // The scene's men and the board array are both cleared, so no opening man is left
            // under a name or on a square.
            app.getPieceNode().detachAllChildren();
            app.resetBoardArray();
            for (String p : pieces) {
                // The last two characters are the coordinates, so "W87" gives bX 8 and bY 7, and
                // its world x and z are 9-16=-7 and 9-14=-5.
                int bX = p.charAt(p.length() - 2) - '0', bY = p.charAt(p.length() - 1) - '0';
                String colour = p.substring(0, 1);
                // The name follows the opening's naming, so that select can find the man through
                // boardArray.
                app.CreatePiece("XX" + colour + bX + bY, 9 - 2 * bX, 0f, 9 - 2 * bY, 0f, 0f, bX, bY, colour,
                    p.length() == 4 ? "DOUBLE" : "DISC", false, 0, 0, 0, 0, 0f, false);
            }
            // White is always set to move next, whichever side was to move before.
            app.setPlayerToGoNext("W");
            return null;
        });
    }

    /** Clicks the piece on (bX, bY), as the mouse does; returns the squares then offered (halos). */
    private Set<String> select(int bX, int bY) throws Exception {
        return onRender(app, () -> {
            String name = app.boardArray[bX * 10 + bY];
            // The halos are read in the same render task, so no frame runs between the click and
            // the read.
            app.logic.ProcessPieceSelected(name, (Geometry) app.getPieceNode().getChild(name));
            return halos();
        });
    }

    private Set<String> halos() {
        Set<String> squares = new TreeSet<>();
        for (Spatial tile : Main.destTilesNode.getChildren()) {
            Object id = tile.getUserData("ID");
            // Tiles whose ID is empty or "HALO" are skipped, and every other tile's name, a bX bY
            // pair such as "33", counts as an offered square.
            if (!"".equals(id) && !"HALO".equals(id)) {
                squares.add(tile.getName());
            }
        }
        return squares;
    }

    private void clickTile(int bX, int bY) throws Exception {
        onRender(app, () -> { app.logic.ProcessDestinationSelected((Geometry) Main.destTilesNode.getChild("" + bX + bY)); return null; });
    }

    private boolean rootHolds(String nodeName) {
        // The capture and promotion visuals are separate nodes on the root, so their presence
        // marks an animation that is still running.
        return app.getRootNode().getChildren().stream().anyMatch(s -> nodeName.equals(s.getName()));
    }

    @Test
    void aGameAgainstTheAiOpensPlaysAndResumes() throws Exception {
        newGame("AI", "Derek The AI");
        for (Spatial p : app.getPieceNode().getChildren()) {
            int bX = p.getUserData("bX"), bY = p.getUserData("bY");
            // In the opening, each man's name records its own square, and boardArray lists it at
            // bX*10+bY.
            assertEquals("XX" + p.getUserData("colour") + bX + bY, p.getName());
            assertEquals(p.getName(), app.boardArray[bX * 10 + bY]);
        }
        assertEquals(Set.of("25", "45"), select(3, 6));
        clickTile(4, 5);
        assertTrue(waitFor(() -> "XXW36".equals(app.boardArray[45])));
        assertTrue(waitFor(() -> "W".equals(app.getPlayerToGoNext()) && !app.bAIMoveInProgress), "the AI has answered");
        String[] before = app.boardArray.clone();
        // A black name at an index that does not match its own digits means that man has moved;
        // for example, "XXB81" found at 72 fails endsWith("72").
        assertTrue(java.util.stream.IntStream.range(11, 89).anyMatch(i -> before[i].startsWith("XXB") && !before[i].endsWith("" + i)));

        String gameID = app.sMyGameID;
        // Leaving the game and then sending a continue message with the saved ID reopens it from
        // the server's copy.
        onRender(app, () -> { app.LeaveGame(); return null; });
        assertTrue(waitFor(() -> app.logic == null));
        onRender(app, () -> { app.SendContinueMessage(gameID, app.sMyName, app.sMyQBID, app.sMyToken, "Checkers", false); return null; });
        assertTrue(waitFor(() -> app.logic != null && app.getPieceNode().getQuantity() == 24 && !app.bIsBouncing));
        assertArrayEquals(before, app.boardArray, "the same men on the same squares");
        assertEquals("W", app.getPlayerToGoNext());
    }

    @Test
    void aForcedDoubleJumpCrownsAndTheAiMovesOn() throws Exception {
        newGame("AI", "Derek The AI");
        // Animations are on here, so the capture runs as a CheckersPieceMotion control and as a
        // visual node that the test can watch.
        onRender(app, () -> { app.bIsAnimationsOn = true; return null; });
        // W55 can jump B44 to 33 and then B22 to 11, while W87 has no capture.
        position("W55", "W87", "B44", "B22", "B81");

        assertEquals(Set.of(), select(8, 7), "a capture elsewhere is forced");
        assertEquals("You have at least 1 piece that can be taken.", element(app, "Message").getText());
        assertEquals(Set.of("33"), select(5, 5));
        clickTile(3, 3);
        assertTrue(waitFor(() -> app.getPieceNode().getChild("XXW55").getControl(CheckersPieceMotion.class) != null), "a capture flight");
        onRender(app, () -> {
            // These checks run inside one render task, so they all see the same frame.
            assertNull(app.getPieceNode().getChild("XXB44"), "the jumped man is taken off at once");
            assertEquals(" ", app.boardArray[44]);
            assertTrue(rootHolds("Checkers capture visual"), "and a copy of it hops off");
            return null;
        });
        assertTrue(waitFor(() -> !app.bMoveInProgress && !rootHolds("Checkers capture visual")));
        assertEquals("W", app.getPlayerToGoNext(), "the same side jumps again");
        assertEquals(Set.of("11"), halos());

        clickTile(1, 1);
        assertTrue(waitFor(() -> rootHolds("Checkers promotion visual")), "crowning");
        // Landing on 11 crowns the man: its type changes from DISC to DOUBLE and it keeps its
        // name.
        assertEquals("DOUBLE", app.getPieceNode().getChild("XXW55").getUserData("type"));
        assertEquals(" ", app.boardArray[22]);
        // B81 is Black's only man left, and it is expected to step to 72.
        assertTrue(waitFor(() -> "XXB81".equals(app.boardArray[72])), "the AI moves once the king has dropped");
        assertTrue(waitFor(() -> "W".equals(app.getPlayerToGoNext()) && !rootHolds("Checkers promotion visual")));
    }

    @Test
    void aMultiJumpIsFinishedByTheManThatStartedIt() throws Exception {
        newGame("Offline", "Local");
        // With B76 in place of B81, W87 could jump to 65, so this checks that only the man already
        // jumping may go on.
        position("W55", "W87", "B44", "B22", "B76");
        assertEquals(Set.of("33"), select(5, 5));
        clickTile(3, 3);
        assertTrue(waitFor(() -> "XXW55".equals(app.boardArray[33]) && !app.bMoveInProgress));
        assertEquals("W", app.getPlayerToGoNext());
        // Selecting W87 in the middle of the jump leaves 11 as the only offered square.
        assertEquals(Set.of("11"), select(8, 7), "another man that can capture is not taken up");
        clickTile(1, 1);
        assertTrue(waitFor(() -> "XXW55".equals(app.boardArray[11]) && "B".equals(app.getPlayerToGoNext())));
    }

    @Test
    void aQuietMoveAfterAChessGameIsNoCapture() throws Exception {
        // A chess game is played and left first, so that any state it leaves behind meets the
        // checkers game that follows.
        requestGame(app, "Chess", "Offline", "Local", "0");
        assertTrue(waitFor(() -> app.logic != null && app.getPieceNode().getQuantity() == 32 && !app.bIsBouncing));
        select(2, 5);
        clickTile(4, 5);
        assertTrue(waitFor(() -> "XXWKP".equals(app.boardArray[45])), "e2-e4");
        onRender(app, () -> { app.LeaveGame(); return null; });
        assertTrue(waitFor(() -> app.logic == null));

        newGame("Offline", "Local");
        // From 56 to 45 nothing lies between, so the move is quiet and the turn must pass to
        // Black.
        position("W56", "B34");
        assertEquals(Set.of("45", "65"), select(5, 6));
        clickTile(4, 5);
        assertTrue(waitFor(() -> "XXW56".equals(app.boardArray[45])));
        assertTrue(waitFor(() -> "B".equals(app.getPlayerToGoNext())), "the quiet move ends White's turn (no jump goes on)");
    }

    @Test
    void aSideLeftWithNoMoveLoses() throws Exception {
        newGame("AI", "Derek The AI");
        position("W74", "B81", "B61");
        // The man on 74 is offered the squares 63 and 83.
        assertEquals(Set.of("63", "83"), select(7, 4));
        clickTile(8, 3);
        assertTrue(waitFor(() -> app.GameOver), "the AI blocks White's last man");
        // The AI's answer puts B81 on bY 2, which the test expects to leave White with no move.
        assertEquals(2, (int) app.getPieceNode().getChild("XXB81").getUserData("bY"));
        assertEquals("Player 1: " + app.sMyName + " had no move left and lost to Player 2: Derek The AI", app.GameOverMessage);
        assertTrue(waitFor(() -> visible(app, "SGCloseButton2")), "the server ended the game");
    }

    @Test
    void passAndPlayMovesBothColoursUntilOneHasNoPieces() throws Exception {
        newGame("Offline", "Local");
        position("W56", "B23");
        select(5, 6);
        clickTile(4, 5);
        // In pass-and-play, sMyColour follows the side to move, so the same client plays Black
        // next.
        assertTrue(waitFor(() -> "B".equals(app.getPlayerToGoNext()) && "B".equals(app.sMyColour)));
        assertEquals(Set.of("14", "34"), select(2, 3));
        clickTile(3, 4);
        assertTrue(waitFor(() -> "W".equals(app.getPlayerToGoNext()) && "W".equals(app.sMyColour)));
        // W45 jumps B34 and lands on 23, which takes Black's last man and ends the game.
        assertEquals(Set.of("23"), select(4, 5));
        clickTile(2, 3);
        assertTrue(waitFor(() -> app.GameOver));
        assertEquals("Player 2: Local lost to Player 1: " + app.sMyName, app.GameOverMessage);
    }
}
