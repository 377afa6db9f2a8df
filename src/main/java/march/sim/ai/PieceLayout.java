/*
 * Keeps the computer player's picture of the 8x8 board and an index of its own living pieces. A
 * PieceContainer mirrors every entity that has a position, model, direction, hit points,
 * visibility and parent as a Piece written into board[x][y]. A separate EntitySet, filtered to
 * pieces parented by the computer player, feeds a type-to-entities index. initialize must run
 * before update, and terminate releases both feeds. getEnemyColumn reads the board, and
 * getOurPieces reads the index.
 */
package march.sim.ai;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import march.sim.BoardPosition;
import march.sim.EntityUtil;
import march.sim.HitPoints;
import march.sim.ModelInfo;
import march.sim.MoveDirection;
import march.sim.ParentEntity;
import march.sim.PieceType;
import march.sim.Visibility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Maintains the positions of all of the pieces for the AI, including the enemy
 *  pieces that it can see and the pieces that the AI controls.
 *
 */
public class PieceLayout {

    static Logger log = LoggerFactory.getLogger(PieceLayout.class);

    private EntityData ed;
    private PieceContainer pieces;
    private EntityId computerPlayerId;
    /**
     * Indexed as [x][y], with x the column and y the row, both 0..7. Each square holds at most one
     * Piece, and the last one written wins.
     */
    private Piece[][] board = new Piece[8][8];
    /**
     * Holds only entities whose ParentEntity is the computer player, so only the AI's own pieces
     * are indexed by type.
     */
    private EntitySet computerPieces;

    // Pieces controlled by the AI organized by type
    private ListMultimap<String, Entity> typeIndex = ArrayListMultimap.create();

    public PieceLayout( EntityData ed, EntityId computerPlayerId ) {
        this.ed = ed;
        this.computerPlayerId = computerPlayerId;
        this.pieces = new PieceContainer(ed);
    }

    /**
     * Prints the board with row 7 at the top. Each square gets four text lines: owner and id, the
     * known type or "?", two-letter prefixes of the candidate types, and the parent id. The
     * %-12.12s format pads or cuts every cell to 12 characters.
     */
    public void debugView() {

        System.out.println("AI [" + computerPlayerId + "] view of pieces...");

        String header = "+" + Strings.repeat("------------+", 8);

        String spacer = "|" + Strings.repeat("            |", 8);
        String format = "|" + Strings.repeat("%-12.12s|", 8) + "\n";
        String[] row1 = new String[8];
        String[] row2 = new String[8];
        String[] row3 = new String[8];
        String[] row4 = new String[8];
        for( int y = 7; y >= 0; y-- ) {
            for( int x = 0; x < 8; x++ ) {
                row1[x] = "";
                row2[x] = "";
                row3[x] = "";
                row4[x] = "";
                if( board[x][y] != null ) {
                    row1[x] = board[x][y].getDebugName();
                    if( board[x][y].isVisible() ) {
                        row2[x] = board[x][y].knownType.getType();
                    } else {
                        StringBuilder sb = new StringBuilder();
                        for( String s : board[x][y].possibleTypes ) {
                            // Requires every candidate type name to be at least two characters
                            // long.
                            sb.append(s.substring(0, 2));
                        }
                        row2[x] = "?";
                        row3[x] = sb.toString();
                    }
                    // ParentEntity is one of the container's required components, so every
                    // mirrored piece has it.
                    row4[x] = "P:" + board[x][y].entity.get(ParentEntity.class).getParent().getId();
                }
            }
            if( y == 7 ) {
                System.out.println(header);
            }
            System.out.printf(format, (Object[])row1);
            System.out.printf(format, (Object[])row2);
            System.out.printf(format, (Object[])row3);
            System.out.printf(format, (Object[])row4);
            System.out.println(header);
        }
    }

    /**
     * The container starts before the set is created. The set's initial members are indexed
     * directly, because later applyChanges calls report only changes after creation.
     */
    public void initialize() {
        pieces.start();

        ComponentFilter filter = Filters.fieldEquals(ParentEntity.class, "parent", computerPlayerId);
        computerPieces = ed.getEntities(filter, ParentEntity.class, PieceType.class, 
                                        BoardPosition.class, HitPoints.class);
        addComputerPieces(computerPieces);
    }

    public void update() {
        pieces.update();

        // Removals and changes are applied after additions. A changed entity is first removed from
        // the index, so it never ends up there twice.
        if( computerPieces.applyChanges() ) {
            addComputerPieces(computerPieces.getAddedEntities());
            removeComputerPieces(computerPieces.getRemovedEntities());
            updateComputerPieces(computerPieces.getChangedEntities());
        }
        System.out.println("Computer pieces:" + computerPieces);
        System.out.println("Type index:" + typeIndex);
        debugView();
    }

    public void terminate() {
        pieces.stop();
        computerPieces.release();
    }

    /**
     * Positions outside 0..7 on either axis, such as x = 8, are reported off-board and never
     * written into the board array.
     */
    protected boolean isOnBoard( int x, int y ) {
        if( x < 0 || y < 0 ) {
            return false;
        }
        if( x > 7 || y > 7 ) {
            return false;
        }
        return true;
    }

    /**
     * Guava's ListMultimap.get returns a live view of the list for that type. For a type with no
     * pieces it returns an empty list rather than null.
     */
    public List<Entity> getOurPieces( String type ) {
        return typeIndex.get(type);
    }

    /**
     * x must be within 0..7. The loop scans rows 0..7 and keeps squares holding a non-AI piece
     * with health above 0. For example, live enemies at rows 2 and 5 and a dead one at row 3 give
     * [2, 5].
     */
    public List<Integer> getEnemyColumn( int x ) {
        List<Integer> results = new ArrayList<>();
        for( int y = 0; y < 8; y++ ) {
            if( board[x][y] == null || board[x][y].isComputerPlayer() ) {
                continue;
            }
            if( board[x][y].entity.get(HitPoints.class).getHealth() <= 0 ) {
                // Dead pieces are not targets
                continue;            
            }
            results.add(y);
        }
        return results;
    }

    /**
     * Adds each living entity under its PieceType string, so one type can map to many entities.
     */
    protected void addComputerPieces( Set<Entity> set ) {
        for( Entity e : set ) {
            // Dead pieces are not indexed
            int hp = e.get(HitPoints.class).getHealth();
            if( hp <= 0 ) {
                continue;
            }
            String type = e.get(PieceType.class).getType();
            typeIndex.put(type, e);
        }
    }

    /**
     * A piece whose health drops to 0 or below is removed and not re-added. A piece whose type
     * changed is re-added under its new type.
     */
    protected void updateComputerPieces( Set<Entity> set ) {
        for( Entity e : set ) {
            // If the HP changes but stays above 0 the entity would end up
            // in the index twice, so remove it first.
            typeIndex.values().remove(e);

            int hp = e.get(HitPoints.class).getHealth();
            if( hp <= 0 ) {
                continue;
            }
            String type = e.get(PieceType.class).getType();
            typeIndex.put(type, e);
        }
    }

    protected void removeComputerPieces( Set<Entity> set ) {
        // Works through the values view, so each listed entity is dropped from whichever type list
        // holds it.
        typeIndex.values().removeAll(set);
    }

    /**
     * Mirrors one tracked entity. x and y record the square it last occupied on the board array,
     * and possibleTypes holds the candidate types while its type is hidden.
     */
    private class Piece {

        private Entity entity;
        private int x;
        private int y;
        private boolean visible;
        private PieceType knownType;
        /**
         * A TreeSet keeps the candidates sorted, so the debug prefixes print in a stable order.
         */
        private Set<String> possibleTypes = new TreeSet<>();
 
        /**
         * PieceType is not among the container's components, so a visible piece's type is read
         * straight from the entity data. A hidden piece instead starts with every piece type as a
         * candidate. The visible flag starts false and is set by update.
         */
        public Piece( Entity entity ) {
            this.entity = entity;
            if( entity.get(Visibility.class).isVisible() ) {
                knownType = ed.getComponent(entity.getId(), PieceType.class);
            } else {
                // We don't yet know the type
                possibleTypes.addAll(Arrays.asList(EntityUtil.getPieceTypes()));
            }
        }

        public String getDebugName() {
            String dir;
            if( entity.get(MoveDirection.class).isNorth() ) {
                dir = "Pl";
            } else {
                dir = "AI";
            }
            return dir + ":" + entity.getId().getId();
        }

        public boolean isComputerPlayer() {
            return !entity.get(MoveDirection.class).isNorth();
        }

        public boolean isVisible() {
            return visible;
        }

        /**
         * Only a hidden-to-visible change clears the candidates and fetches the type. Turning
         * hidden again keeps knownType and leaves possibleTypes empty.
         */
        public void setVisible( boolean newVisible ) {
            if( newVisible && !visible ) {
                possibleTypes.clear();
                knownType = ed.getComponent(entity.getId(), PieceType.class);
            }
            this.visible = newVisible;
        }

        /**
         * Clears the old square before writing the new one. The AI's own pieces always count as
         * visible, whatever their Visibility component says.
         */
        public void update() {
            remove();
            BoardPosition pos = entity.get(BoardPosition.class);
            this.x = pos.getX();
            this.y = pos.getY();
            if( isOnBoard(x, y) ) {
                board[x][y] = this;
            }
            setVisible(isComputerPlayer() || entity.get(Visibility.class).isVisible());
        }

        public void remove() {
            // The identity check stops a piece from erasing another piece that has since moved
            // onto its old square. It also makes the first call harmless, when x and y are still
            // the default 0, 0.
            if( isOnBoard(x, y) && board[x][y] == this ) {
                board[x][y] = null;
            }
        }
    }

    /**
     * Tracks all entities holding these six components, regardless of owner, so both sides' pieces
     * appear on the board.
     */
    private class PieceContainer extends EntityContainer<Piece> {
        public PieceContainer( EntityData ed ) {
            super(ed, ParentEntity.class, 
                      BoardPosition.class, 
                      ModelInfo.class, 
                      MoveDirection.class,
                      HitPoints.class, 
                      Visibility.class);
        }
 
        protected Piece addObject( Entity e ) {
            Piece piece = new Piece(e);
            // Runs the first update immediately, so a new piece is on the board as soon as it is
            // added.
            updateObject(piece, e);
            return piece;
        }
 
        protected void updateObject( Piece piece, Entity e ) {
            piece.update();
        }
 
        protected void removeObject( Piece piece, Entity e ) {
            piece.remove();
        }
    }

}
