package march.sim;

import com.simsilica.es.EntityComponent;

/**
 * The cell a bought piece waits to be placed on; MoveSystem turns it into a BoardPosition.
 */
public class PendingPosition implements EntityComponent {

    private int x;
    private int y;

    public PendingPosition() {
    }

    /**
     * Has no setters and no range check; a new target cell means a new PendingPosition.
     */
    public PendingPosition( int x, int y ) {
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
        return "PendingPosition[" + x + ", " + y + "]";
    }
}
