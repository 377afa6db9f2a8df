/*
 * Advances every piece one row per turn on an 8x8 grid, and places pending pieces on rows 0 or 7
 * when their owner can pay. update() rebuilds the shared board array from the entity set, then
 * moves pieces in repeated passes. A step past row 7 northward or past row 0 southward gives the
 * owner Victory and stops all later calls. updatePending() reads the board as update() left it, so
 * in a turn it should run after update().
 */
package march.sim;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveSystem {

    static Logger log = LoggerFactory.getLogger(MoveSystem.class);

    private EntityData ed;
    private EntitySet entities;
    /**
     * Indexed [x][y] with one entity per square; when two share a square, the last one written
     * wins.
     */
    private Entity[][] board = new Entity[8][8];
    /**
     * Once true, update() and updatePending() return at once, and nothing here clears it.
     */
    private boolean gameOver = false;
    private EntitySet pendingPieces;

    public MoveSystem( EntityData ed ) {
        this.ed = ed;
        this.entities = ed.getEntities(ParentEntity.class, BoardPosition.class, MoveDirection.class);
        this.pendingPieces = ed.getEntities(ParentEntity.class, PendingPosition.class,
                                            MoveDirection.class, ResourceCount.class);
    }

    public boolean isGameOver() {
        return gameOver;
    }

    public void terminate() {
        entities.release();
        pendingPieces.release();
    }

    /**
     * Reads board[j][i] so that each printed line is one y row, with x running across.
     */
    public void debug() {
        entities.applyChanges();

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
                board[pos.getX()][pos.getY()] = e;
            }
        }

        // Print the board
        for( int i = 0; i < 8; i++ ) {
            for( int j = 0; j < 8; j++ ) {
                if( board[j][i] == null )
                    System.out.print("  null");
                else
                    System.out.print("  " + board[j][i].getId());
            }
            System.out.println();
        }
    }

    /**
     * Accepts only 0 to 7 on both axes, so (7,8) or (-1,0) fail.
     */
    protected boolean isOnBoard( BoardPosition pos ) {
        if( pos.getX() < 0 || pos.getY() < 0 )
            return false;
        if( pos.getX() > 7 || pos.getY() > 7 )
            return false;
        return true;
    }

    public void update() {
        if( gameOver )
            return;

        entities.applyChanges();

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
                board[pos.getX()][pos.getY()] = e;
            }
        }

        // Works on a copy so that pieces can be dropped as they move without touching the entity
        // set.
        List<Entity> pending = new ArrayList<Entity>();
        pending.addAll(entities);

        // Example: north pieces sit at (3,4) and (3,5). If (3,4) is tried first it bumps, (3,5)
        // moves to (3,6), and the next pass moves (3,4) into the freed (3,5).
        while( !pending.isEmpty() ) {
            boolean moved = false;
            for( Iterator<Entity> it = pending.iterator(); it.hasNext(); ) {
                Entity e = it.next();
                BoardPosition pos = e.get(BoardPosition.class);
                MoveDirection dir = e.get(MoveDirection.class);
                BoardPosition newPos = dir.move(pos);

                // Check victory
                if( dir.isNorth() && newPos.getY() >= 8 ) {
                    System.out.println("WINNER!  " + e.get(ParentEntity.class));
                    ed.setComponent(e.get(ParentEntity.class).getParent(), new Victory());
                    gameOver = true;
                }
                if( !dir.isNorth() && newPos.getY() < 0 ) {
                    System.out.println("WINNER!  " + e.get(ParentEntity.class));
                    ed.setComponent(e.get(ParentEntity.class).getParent(), new Victory());
                    gameOver = true;
                }

                if( isOnBoard(newPos) ) {
                    // The new square is claimed before the old one is freed, so a moving piece
                    // can't take an occupied square.
                    if( board[newPos.getX()][newPos.getY()] != null ) {
                        // Can't move
                        System.out.println("Bump:" + e + "  into:" + board[newPos.getX()][newPos.getY()]);
                        // A bumped piece stays in the list and is tried again on the next pass.
                        continue;
                    }
                    board[newPos.getX()][newPos.getY()] = e;
                }

                // Leave the old spot
                if( isOnBoard(pos) ) {
                    board[pos.getX()][pos.getY()] = null;
                }
                e.set(newPos);
                moved = true;
                it.remove();
            }

            // All may be bumped or moving in circles... don't continue
            // if nothing moved this loop.
            if( !moved )
                break;
        }
    }

    public void updatePending() {
        if( gameOver )
            return;

        System.out.println("Updating pending pieces...");

        pendingPieces.applyChanges();

        for( Entity e : pendingPieces ) {
            System.out.println("Checking piece:" + e);
            PendingPosition pp = e.get(PendingPosition.class);
            // A piece not yet on row 0 or 7 only moves its pending position one step this turn.
            if( pp.getY() != 0 && pp.getY() != 7 ) {
                MoveDirection dir = e.get(MoveDirection.class);
                e.set(dir.move(pp));
                continue;
            }

            // If someone is at the spot then we can't possibly do
            // anything?
            if( board[pp.getX()][pp.getY()] != null ) {
                System.out.println("Already someone on spot:" + pp);
                continue;
            }

            // We will place the entity if it is affordable
            EntityId parent = e.get(ParentEntity.class).getParent();
            // The stock belongs to the parent entity, and the cost is the piece's own
            // ResourceCount.
            ResourceCount counts = ed.getComponent(parent, ResourceCount.class);
            ResourceCount cost = e.get(ResourceCount.class);
            System.out.println(parent + " counts:" + counts + "  cost:" + cost);
            // Example: a stock of gold 5, wood 2 against a cost of gold 3, wood 2 passes and
            // leaves gold 2, wood 0. A cost of wood 3 fails, so the piece stays pending.
            if( counts.contains(cost) ) {
                // Swapping PendingPosition for BoardPosition moves the piece from pendingPieces
                // into the moving set at their next applyChanges.
                ed.removeComponent(e.getId(), PendingPosition.class);
                e.set(new BoardPosition(pp.getX(), pp.getY()));
                // Marks the square at once, so any later pending piece on that spot in this loop
                // is refused.
                board[pp.getX()][pp.getY()] = e;

                // And take the resources
                counts = counts.subtract(cost);
                System.out.println("Setting new counts:" + counts + "  for entity:" + parent);
                ed.setComponent(parent, counts);
            }
        }
    }

    @Override
    public String toString() {
        return "MoveSystem[]";
    }
}
