/*
 * Builds an in-memory entity store, a GameSession and two player entities, then runs turns by
 * hand. Each turn prints a numbered banner, dumps move state through debug and calls update; no
 * pieces are created here, so the board starts empty.
 */
package march.sim;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.es.base.DefaultEntityData;

/**
 * Runs nine session updates against two players, printing move state before each update. The
 * south-moving player is the computer player, so it carries a Name and a ResourceCount.
 */
public class GameTest 
{
    public static void main( String... args ) throws Exception 
    {
        EntityData ed = new DefaultEntityData();
        // The session's systems are made before any player exists; their entity sets pick the
        // players up when they next apply changes.
        GameSession session = new GameSession(ed);

        EntityId player1 = ed.createEntity();
        // The two players differ in the MoveDirection flag; createPiece copies a player's
        // MoveDirection onto each of its pieces.
        ed.setComponent( player1, new MoveDirection(true) );
        
        EntityId player2 = ed.createEntity();
        ed.setComponents( player2, new MoveDirection(false),
                                   new Name("Player 2"),
                                   new ResourceCount(45, 26, 15, 10, 9) );

        // Primes the computer player before the first update
        session.initialize();
        
        // Post-increment makes the banners read 0 through 8 across the nine turns.
        int turn = 0;
        
        System.out.println("------------ " + (turn++) + " -----------");
        session.debug();
        session.update();
        
        System.out.println("------------ " + (turn++) + " -----------");
        session.debug();
        session.update();
        
        System.out.println("------------ " + (turn++) + " -----------");
        session.debug();
        session.update();
        
        System.out.println("------------ " + (turn++) + " -----------");
        session.debug();
        session.update();
        
        System.out.println("------------ " + (turn++) + " -----------");
        session.debug();
        session.update();
        
        System.out.println("------------ " + (turn++) + " -----------");
        session.debug();
        session.update();
        
        System.out.println("------------ " + (turn++) + " -----------");
        session.debug();
        session.update();
        
        System.out.println("------------ " + (turn++) + " -----------");
        session.debug();
        session.update();
        
        System.out.println("------------ " + (turn++) + " -----------");
        session.debug();
        session.update();
    }
    
    /**
     * Delegates straight to EntityUtil.createEntity.
     */
    public static EntityId createEntity( EntityData ed, EntityComponent... components )
    {
        return EntityUtil.createEntity(ed, components);
    }
}
