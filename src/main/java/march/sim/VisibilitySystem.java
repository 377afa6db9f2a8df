/*
 * Decides which pieces are shown, column by column, on an 8x8 board rebuilt from the piece set. In
 * each column, the first south-moving piece met going up from y 0 is made visible, and so is the
 * first north-moving piece met going down from y 7. Every later piece of the same direction is
 * hidden. The two scans use separate flags, so a column can show one piece of each direction.
 */
package march.sim;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntitySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hides pieces that are behind another piece moving in the same
 * direction in the same column.  The front piece of each column
 * and direction is made visible.
 */
public class VisibilitySystem {

    static Logger log = LoggerFactory.getLogger(VisibilitySystem.class);

    private EntityData ed;
    private EntitySet entities;
    /**
     * Scratch grid indexed [x][y], cleared and refilled on each update.
     */
    private Entity[][] board = new Entity[8][8];

    public VisibilitySystem( EntityData ed ) {
        this.ed = ed;
        this.entities = ed.getEntities(ParentEntity.class, BoardPosition.class, 
                                       MoveDirection.class, ArmyType.class, PieceType.class);
    }

    public void terminate() {
        entities.release();
    }

    /**
     * Reads Visibility from EntityData because the set's entities don't carry that type. Showing
     * sets a component when it is missing or hidden. Hiding only adds one where none exists, so an
     * existing component is left as it is. Values that are already set are not written again.
     */
    protected void setVisibility( Entity e, boolean visible ) {

        // Get the current visibility
        Visibility vis = ed.getComponent(e.getId(), Visibility.class);

        if( visible ) {
            if( vis == null || !vis.isVisible() ) {
                System.out.println("Setting visibility:" + visible + " on:" + e.getId());
                e.set(new Visibility(visible));
            }
        } else {
            if( vis == null ) {
                System.out.println("Setting visibility:" + visible + " on:" + e.getId());
                e.set(new Visibility(visible));
            }
        }
    }

    protected boolean isOnBoard( BoardPosition pos ) {
        if( pos.getX() < 0 || pos.getY() < 0 )
            return false;
        if( pos.getX() > 7 || pos.getY() > 7 )
            return false;
        return true;
    }

    public void update() {
        System.out.println("Updating piece visiblity...");

        entities.applyChanges();

        System.out.println("Piece count:" + entities.size());

        // Clear the board
        for( int i = 0; i < 8; i++ ) {
            for( int j = 0; j < 8; j++ ) {
                board[i][j] = null;
            }
        }

        // Put all moveable entities into the board.
        for( Entity e : entities ) {
            BoardPosition pos = e.get(BoardPosition.class);
            if( isOnBoard(pos) ) {
                // If two pieces share a square, the one iterated later replaces the other here.
                board[pos.getX()][pos.getY()] = e;
            }
        }

        // Check each column for south moving and then north moving
        // pieces
        for( int x = 0; x < 8; x++ ) {
            boolean blocked = false;
            // Example: in column 2, with south-moving pieces at y 1 and y 4, y 1 is shown and y 4
            // is hidden.
            for( int y = 0; y < 8; y++ ) {
                if( board[x][y] == null )
                    continue;

                // Only checking for south moving
                if( board[x][y].get(MoveDirection.class).isNorth() )
                    continue;

                if( blocked ) {
                    setVisibility(board[x][y], false);
                } else {
                    blocked = true;
                    setVisibility(board[x][y], true);
                }
            }
        }
        for( int x = 0; x < 8; x++ ) {
            boolean blocked = false;
            // Scans from the top because north-moving pieces lead from the highest y.
            for( int y = 7; y >= 0; y-- ) {
                if( board[x][y] == null )
                    continue;

                // We're only checking north
                if( !board[x][y].get(MoveDirection.class).isNorth() )
                    continue;

                if( blocked ) {
                    setVisibility(board[x][y], false);
                } else {
                    blocked = true;
                    setVisibility(board[x][y], true);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "VisibilitySystem[]";
    }
}
