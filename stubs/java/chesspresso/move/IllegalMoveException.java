// Stand-in for chesspresso (not served by any reachable registry), written for ChatterGames.
package chesspresso.move;

public class IllegalMoveException extends Exception {

    private static final long serialVersionUID = 1L;

    public IllegalMoveException(String message) {
        super(message);
    }
}
