/*
 * Walks a randomly chosen sequence of row functions one turn at a time and turns each into piece
 * entities for the computer player in row 7. Each function receives the row produced just before
 * it, so the sequence runs in order from the start. reset sets it back to the first function, and
 * once the last function has run, createNextRow returns null.
 */
package march.sim.ai;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

import java.util.Arrays;

import march.sim.EntityUtil;
import march.sim.PendingPosition;

/**
 *  Manages the layout of a particular board setup for the
 *  computer player.
 *
 */
public class BoardConfiguration {

    private EntityData ed;
    private EntityId computerPlayerId;
    private String teamType;
    private RowFunction[] boardConfig;
    private int turn;
    private String[] lastRow;

    public BoardConfiguration( EntityData ed, EntityId computerPlayerId, String teamType ) {
        this.ed = ed;
        this.computerPlayerId = computerPlayerId;
        this.teamType = teamType;
        reset();
    }

    public void reset() {
        this.turn = 0;
        this.lastRow = null;
        this.boardConfig = BoardConfigurations.randomBoardConfig();
    }

    /**
     * Each call stores the row it produced as lastRow and advances turn. For a four-function
     * configuration, the fifth and later calls return null without calling any function.
     */
    protected String[] getNextRowTypes() {
        if( turn < boardConfig.length ) {
            String[] row = boardConfig[turn].getRowTypes(lastRow);
            lastRow = row;
            turn++;
            return row;
        } else {
            return null;
        }
    }

    public EntityId[] createNextRow() {
        String[] row = getNextRowTypes();
        if( row == null ) {
            // All rows of this configuration have been placed
            return null;
        }
        System.out.println("Placing row:" + Arrays.asList(row));
        // Column i of the row maps to slot i, and slots whose type is null stay null, meaning no
        // piece was created there.
        EntityId[] result = new EntityId[8];
        for( int i = 0; i < row.length; i++ ) {
            if( row[i] == null ) {
                continue;
            }
            // New pieces are placed with a PendingPosition in row 7, at the column of their type
            // name.
            result[i] = EntityUtil.createPiece(ed, computerPlayerId, row[i], teamType, new PendingPosition(i, 7));
        }
        return result;
    }


}
