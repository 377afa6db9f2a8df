/*
 * Builds a two-player test match on the shared entity data and reports when someone has won. On
 * initialize it creates both player entities with direction, name and resource components, starts
 * a GameSession over the same data, and opens a live set of entities that carry Victory. getPlayer
 * and getEnemy expose the two ids, while isGameOver and isWinner read that Victory set, which
 * update refreshes each frame. endTurn moves the TurnStepState to Commit, so its listeners hear of
 * the change before the session logs and steps the simulation.
 */
package march;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Name;

import march.sim.EntityUtil;
import march.sim.GameSession;
import march.sim.MoveDirection;
import march.sim.PendingPosition;
import march.sim.ResourceCount;
import march.sim.Victory;

/**
 *  A test game state that sets up the game session and
 *  two players, and watches for a winner.
 *
 */
public class TestGameState extends BaseAppState {

    /**
     * Taken from EntityDataState in initialize and handed to the GameSession, so the players and
     * the session share one store.
     */
    private EntityData ed;
    private GameSession session;
    private EntityId player1;
    private EntityId player2;

    /**
     * Live set of entities with a Victory component; its contents only change when applyChanges is
     * called in update.
     */
    private EntitySet winners;

    public TestGameState() {
    }

    public EntityId getPlayer() {
        return player1;
    }

    public EntityId getEnemy() {
        return player2;
    }

    /**
     * Only valid after initialize, since the set is created there; true as soon as any entity
     * carrying Victory has been applied.
     */
    public boolean isGameOver() {
        return !winners.isEmpty();
    }

    /**
     * A non-null lookup in the set means this entity carries Victory.
     */
    public boolean isWinner( EntityId id ) {
        return winners.getEntity(id) != null;
    }

    /**
     * Needs TurnStepState attached; if the step is already Commit, setTurnStep returns early and
     * no listeners fire, but the session still steps.
     */
    public void endTurn() {
        TurnStepState step = getState(TurnStepState.class);
        step.setTurnStep(TurnStep.Commit);
        session.debug();
        session.update();
    }

    /**
     * Order matters: the entity data is fetched first because everything else uses it, and
     * session.initialize runs last, after both players exist.
     */
    @Override
    protected void initialize(Application app) {
        // Make sure we have an entity data to work with
        ed = getState(EntityDataState.class).getEntityData();

        // Setup the "master of the universe" game session for this
        // board.  It handles turn actions and can step the simulation.
        session = new GameSession(ed);

        // Configure the two players
        player1 = ed.createEntity();
        ed.setComponents(player1, new MoveDirection(true),
                                  new Name("Player 1"),
                                  new ResourceCount(45, 25, 15, 10, 9));

        // Differs from player 1 only in its MoveDirection flag, its name and the second resource
        // value (26 rather than 25).
        player2 = ed.createEntity();
        ed.setComponents(player2, new MoveDirection(false),
                                  new Name("Player 2"),
                                  new ResourceCount(45, 26, 15, 10, 9));

        // A simple victor test
        winners = ed.getEntities(Victory.class);

        // Create some sample units for testing
        System.out.println("Creating some sample pieces...");
        boolean sampleAI = false;
        if( sampleAI ) {
            for( int i = 0; i < 8; i++ ) {
                EntityUtil.createPiece(ed, player2, "peasant", "green", new PendingPosition(i,7));
            }
            EntityUtil.createPiece(ed, player2, "conscript", "green", new PendingPosition(0,8));
            EntityUtil.createPiece(ed, player2, "conscript", "green", new PendingPosition(1,8));
            EntityUtil.createPiece(ed, player2, "peasant",   "green", new PendingPosition(2,8));
            EntityUtil.createPiece(ed, player2, "peasant",   "green", new PendingPosition(3,8));
            EntityUtil.createPiece(ed, player2, "peasant",   "green", new PendingPosition(4,8));
            EntityUtil.createPiece(ed, player2, "peasant",   "green", new PendingPosition(5,8));
            EntityUtil.createPiece(ed, player2, "peasant",   "green", new PendingPosition(6,8));
            EntityUtil.createPiece(ed, player2, "peasant",   "green", new PendingPosition(7,8));
            EntityUtil.createPiece(ed, player2, "peasant",   "green", new PendingPosition(0,9));
            EntityUtil.createPiece(ed, player2, "wizard",    "green", new PendingPosition(1,9));
            EntityUtil.createPiece(ed, player2, "peasant",   "green", new PendingPosition(2,9));
            EntityUtil.createPiece(ed, player2, "wizard",    "green", new PendingPosition(3,9));
            EntityUtil.createPiece(ed, player2, "peasant",   "green", new PendingPosition(4,9));
            EntityUtil.createPiece(ed, player2, "peasant",   "green", new PendingPosition(5,9));
            EntityUtil.createPiece(ed, player2, "peasant",   "green", new PendingPosition(6,9));
            EntityUtil.createPiece(ed, player2, "peasant",   "green", new PendingPosition(7,9));
        }

        session.initialize();
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    public void update( float tpf ) {
        // applyChanges returns true only when the Victory set's membership or components changed
        // since the last call.
        if( winners.applyChanges() ) {
            if( !winners.isEmpty() ) {
            }
        }
    }

    @Override
    protected void onDisable() {
    }
}
