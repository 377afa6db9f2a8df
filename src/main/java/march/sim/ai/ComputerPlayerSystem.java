package march.sim.ai;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.WatchedEntity;

import java.util.List;

import march.sim.AmmoType;
import march.sim.BoardPosition;
import march.sim.EntityUtil;
import march.sim.MoveDirection;
import march.sim.Phase;
import march.sim.PieceAction;
import march.sim.ResourceCount;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Implements the AI for the computer player and places the rows of
 *  the AI's army.
 *
 */
public class ComputerPlayerSystem {

    static Logger log = LoggerFactory.getLogger(ComputerPlayerSystem.class);

    private EntityData ed;
    private EntityId computerPlayerId;
    private WatchedEntity computerPlayer;
    private ResourceCount resources;
    private int turn = 0;
    private BoardConfiguration config;
    private PieceLayout pieces;

    public ComputerPlayerSystem( EntityData ed ) {
        this.ed = ed;
    }

    public void initialize() {
        // The computer player is the one moving south
        ComponentFilter south = Filters.fieldEquals(MoveDirection.class, "north", false);
        computerPlayerId = ed.findEntity(south, MoveDirection.class, Name.class, ResourceCount.class);
        if( computerPlayerId == null ) {
            throw new RuntimeException("No computer player found.");
        }
        computerPlayer = ed.watchEntity(computerPlayerId, MoveDirection.class, Name.class, ResourceCount.class);
        resources = computerPlayer.get(ResourceCount.class);

        config = new BoardConfiguration(ed, computerPlayerId, "green");

        pieces = new PieceLayout(ed, computerPlayerId);
        pieces.initialize();
    }

    public void terminate() {
        pieces.terminate();
        computerPlayer.release();
    }

    public void update() {

        // Only refreshes the cached resources when the watched entity actually changed.
        if( computerPlayer.applyChanges() )  {
            resources = computerPlayer.get(ResourceCount.class);
        }

        System.out.println("Computing AI piece positions for resources:" + resources);

        // Update our local piece layout
        pieces.update();

        // Look for things we can do
        for( Entity e : pieces.getOurPieces("archer") ) {
            // Archers can always thrust or attack
            e.set(new PieceAction("meleeAttack", Phase.PreMove, null));

            // The rest of this is probabalistic
            if( Math.random() > 0.5 ) {
                // We won't shoot a projectile weapon this turn
                continue;
            }
            System.out.println("Seeing if computer archer can fire...");
            if( !EntityUtil.hasAmmo(ed, e.getId(), AmmoType.Arrows) ) {
                // No more arrows
                System.out.println("No more arrows to shoot:" + e);
                continue;
            }

            BoardPosition pos = e.get(BoardPosition.class);
            // Ranged attacks only aim along the piece's own column.
            List<Integer> targets = pieces.getEnemyColumn(pos.getX());
            if( targets.isEmpty() ) {
                // No targets
                System.out.println("No targets available.");
                continue;
            }
            // Picks one of the enemy rows uniformly; targets is non-empty here so the index is in
            // range.
            int row = targets.get((int)(Math.random() * targets.size()));

            // Shoot in a random row
            BoardPosition targetPos = new BoardPosition(pos.getX(), row);
            PieceAction action = new PieceAction("arrowAttack", Phase.PreMove, targetPos);
            System.out.println("Setting action:" + action);
            // Replaces the melee action set above, so only one action per piece is kept.
            e.set(action);
        }
        for( Entity e : pieces.getOurPieces("spearman") ) {
            // Spearmen can always thrust or attack
            e.set(new PieceAction("meleeAttack", Phase.PreMove, null));

            // The rest of this is probabalistic
            if( Math.random() > 0.5 ) {
                // We won't shoot a projectile weapon this turn
                continue;
            }
            System.out.println("Seeing if computer archer can fire...");
            if( !EntityUtil.hasAmmo(ed, e.getId(), AmmoType.Spears) ) {
                // No more spears
                System.out.println("No more arrows to shoot:" + e);
                continue;
            }

            BoardPosition pos = e.get(BoardPosition.class);
            List<Integer> targets = pieces.getEnemyColumn(pos.getX());
            if( targets.isEmpty() ) {
                // No targets
                System.out.println("No targets available.");
                continue;
            }
            int row = targets.get((int)(Math.random() * targets.size()));

            // Shoot in a random row
            BoardPosition targetPos = new BoardPosition(pos.getX(), row);
            PieceAction action = new PieceAction("spearAttack", Phase.PreMove, targetPos);
            System.out.println("Setting action:" + action);
            e.set(action);
        }

        // Make sure we place any pending row
        config.createNextRow();

        turn++;
    }
}
