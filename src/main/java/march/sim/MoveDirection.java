/*
 * Entity component holding a piece's direction of travel. It steps a board or pending position one
 * row along that direction: north adds one to y, south subtracts one, and x stays the same. Each
 * call builds a new position.
 */
package march.sim;

import com.simsilica.es.EntityComponent;

/**
 *  The direction of movement:  north or south.
 */
public class MoveDirection implements EntityComponent {

    private boolean north;

    /**
     * Leaves north false, so a component built this way moves pieces south.
     */
    public MoveDirection() {
    }

    public MoveDirection( boolean north ) {
        this.north = north;
    }

    public boolean isNorth() {
        return north;
    }

    public BoardPosition move( BoardPosition pos ) {
        if( north )
            return new BoardPosition(pos.getX(), pos.getY()+1);
        return new BoardPosition(pos.getX(), pos.getY()-1);
    }

    public PendingPosition move( PendingPosition pos ) {
        if( north )
            return new PendingPosition(pos.getX(), pos.getY()+1);
        return new PendingPosition(pos.getX(), pos.getY()-1);
    }

    @Override
    public String toString() {
        return "MoveDirection[" + (north ? "North" : "South") + "]";
    }
}
