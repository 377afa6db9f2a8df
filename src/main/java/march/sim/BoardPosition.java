package march.sim;

import com.simsilica.es.EntityComponent;

/**
 * A piece's cell on the 8x8 board: x is the column, y the row.
 */
public class BoardPosition implements EntityComponent {

    private int x;
    private int y;

    public BoardPosition() {
    }

    /**
     * No setters and no range check: a move sets a new BoardPosition, whatever its values.
     */
    public BoardPosition( int x, int y ) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public String toString() {
        return "BoardPosition[" + x + ", " + y + "]";
    }
}
