package march.sim.ai;

/**
 *  A function that indicates what row of pieces to place on the
 *  board for the computer player at a given point in the game.
 *
 */
public interface RowFunction {

    /**
     * lastRow is the previously placed row, or null for the first row; the result should have
     * eight entries, null for no piece.
     */
    public String[] getRowTypes( String[] lastRow );
}
