/*
 * Exercises the computer opponent's building blocks against a DefaultEntityData holding a named
 * human player moving north and a named, funded computer player moving the other way. RowFunctions
 * produce eight-entry arrays of piece type names, with null for an empty column; the previous row
 * is passed in so placement can avoid it. BoardConfiguration turns rows into pending pieces on row
 * 7. ComputerPlayerSystem and PieceLayout are each run through initialize and then update.
 */
package march.sim.ai;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.base.DefaultEntityData;

import java.util.Arrays;
import java.util.Collections;

import march.sim.ArmyType;
import march.sim.BoardPosition;
import march.sim.EntityUtil;
import march.sim.HitPoints;
import march.sim.MoveDirection;
import march.sim.ParentEntity;
import march.sim.PendingPosition;
import march.sim.ResourceCount;
import march.sim.Visibility;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class ComputerPlayerTest {

    private EntityData ed = new DefaultEntityData();
    /**
     * The test that builds ComputerPlayerSystem over an empty store expects initialize to throw
     * when these players are absent.
     */
    private EntityId human = EntityUtil.createEntity(ed, new MoveDirection(true), new Name("Player 1"));
    private EntityId computer = EntityUtil.createEntity(ed, new MoveDirection(false), new Name("Player 2"),
                                                        new ResourceCount(45, 26, 15, 10, 9));

    @Test
    public void rowFunctionsBuildEightColumnRows() {
        // staticRow keeps the eight given entries; writing into a returned array must not change
        // the next call's result, so each call hands out its own array.
        RowFunction fixed = RowFunctions.staticRow("archer", null, null, null, null, null, null, "squire");
        fixed.getRowTypes(null)[0] = "changed";
        assertEquals("archer", fixed.getRowTypes(null)[0]);
        assertEquals(Collections.nCopies(8, "peasant"), Arrays.asList(RowFunctions.constantRow("peasant").getRowTypes(null)));

        // randomRow shuffles its eight entries, so the counts of wizard and null hold whatever the
        // order.
        String[] shuffled = RowFunctions.randomRow("wizard", "peasant", null, null, null, null, null, null).getRowTypes(null);
        assertEquals(1, Collections.frequency(Arrays.asList(shuffled), "wizard"));
        assertEquals(6, Collections.frequency(Arrays.asList(shuffled), null));

        // randomColumn puts the type into one column of the base row, leaving seven of its
        // peasants.
        String[] column = RowFunctions.randomColumn("wizard", RowFunctions.constantRow("peasant")).getRowTypes(null);
        assertEquals(1, Collections.frequency(Arrays.asList(column), "wizard"));
        assertEquals(7, Collections.frequency(Arrays.asList(column), "peasant"));
    }

    @Test
    public void randomHalfAvoidsColumnsWhereTheLastRowHadItsType() {
        RowFunction half = RowFunctions.randomHalf("archer", RowFunctions.constantRow("peasant"));
        // The previous row has archers in columns 0 to 3, so randomHalf must choose columns 4 to
        // 7; the loop repeats because the choice is random. With no previous row it still places
        // four archers.
        String[] last = {"archer", "archer", "archer", "archer", "peasant", "peasant", "peasant", "peasant"};
        for( int i = 0; i < 20; i++ ) {
            assertEquals(Arrays.asList("peasant", "peasant", "peasant", "peasant", "archer", "archer", "archer", "archer"),
                         Arrays.asList(half.getRowTypes(last)));
            assertEquals(4, Collections.frequency(Arrays.asList(half.getRowTypes(null)), "archer"));
        }
    }

    @Test
    public void boardConfigurationPlacesFourRowsOnTheBackEdge() {
        BoardConfiguration config = new BoardConfiguration(ed, computer, "green");
        // Four rows fit before createNextRow returns null. Each piece waits in its own column on y
        // 7, with its parent and colour set; null slots are empty columns.
        for( int row = 0; row < 4; row++ ) {
            EntityId[] pieces = config.createNextRow();
            for( int x = 0; x < 8; x++ ) {
                if( pieces[x] == null ) {
                    continue;
                }
                PendingPosition pos = ed.getComponent(pieces[x], PendingPosition.class);
                assertEquals(x, pos.getX());
                assertEquals(7, pos.getY());
                assertEquals(computer, ed.getComponent(pieces[x], ParentEntity.class).getParent());
                assertEquals("green", ed.getComponent(pieces[x], ArmyType.class).getType());
            }
        }
        assertNull(config.createNextRow());
    }

    @Test
    public void computerPlayerNeedsANamedSouthPlayerAndPlacesItsFirstRow() {
        assertThrows(RuntimeException.class, () -> new ComputerPlayerSystem(new DefaultEntityData()).initialize());

        ComputerPlayerSystem ai = new ComputerPlayerSystem(ed);
        ai.initialize();
        ai.update();
        // The first update places one full row: eight pending pieces on y 7.
        assertEquals(8, ed.findEntities(Filters.fieldEquals(PendingPosition.class, "y", 7), PendingPosition.class).size());
    }

    @Test
    public void enemyColumnListsLivingEnemyRows() {
        // The human pieces are in column 2 at y 1 and 3 (alive) and at y 4 with zero health, plus
        // one in column 3; getEnemyColumn(2) keeps only the living ones in column 2, giving [1,
        // 3].
        piece(human, 2, 1, 1);
        piece(human, 2, 3, 1);
        piece(human, 2, 4, 0);
        piece(human, 3, 5, 1);
        EntityId ours = piece(computer, 2, 6, 1);
        PieceLayout layout = new PieceLayout(ed, computer);
        layout.initialize();
        layout.update();

        assertEquals(Arrays.asList(1, 3), layout.getEnemyColumn(2));
        assertEquals(ours, layout.getOurPieces("peasant").get(0).getId());
        assertTrue(layout.getOurPieces("archer").isEmpty());
    }

    /**
     * Every test piece is a visible peasant with the given health, and its colour follows
     * ownership.
     */
    private EntityId piece( EntityId player, int x, int y, int health ) {
        return EntityUtil.createPiece(ed, player, "peasant", player == human ? "brown" : "green",
                                      new BoardPosition(x, y), new HitPoints(health), new Visibility(true));
    }
}
