package march.sim;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

import march.sim.ai.ComputerPlayerSystem;

public class GameSession 
{    
    private EntityData ed;
    private EntityId sessionEntity;
    private EntityId[] players = new EntityId[2];
    private int turn;
    
    private ActionSystem preActionSystem;
    private MoveSystem moveSystem;
    private VisibilitySystem visSystem;
    private ActionSystem postActionSystem;
    private MagicArmorSystem magicArmorSystem;
    private SupplierSystem supplierSystem;
    private DamageSystem damageSystem;
    private DecaySystem decaySystem;
    
    private ComputerPlayerSystem aiSystem;
    
    public GameSession( EntityData ed )
    {
        this.sessionEntity = ed.createEntity();
    
        this.decaySystem = new DecaySystem(ed);    
        this.damageSystem = new DamageSystem(ed);
        this.preActionSystem = new ActionSystem( ed, Phase.PreMove );
        this.moveSystem = new MoveSystem(ed);
        this.visSystem = new VisibilitySystem(ed);
        this.postActionSystem = new ActionSystem( ed, Phase.PostMove );
        this.magicArmorSystem = new MagicArmorSystem(ed);
        this.supplierSystem = new SupplierSystem(ed);
        
        this.aiSystem = new ComputerPlayerSystem(ed);
    }
    
    /**
     * Builds armor links, supply links and visibility before the first update, so the first turn's
     * damage and AI see them.
     */
    public void initialize()
    {
        this.magicArmorSystem.update();
        this.supplierSystem.update();
        this.visSystem.update();
        
        // Prime it for this turn
        this.aiSystem.initialize();
        this.aiSystem.update();
    }
    
    public void terminate()
    {
        preActionSystem.terminate();
        moveSystem.terminate();
        visSystem.terminate();
        postActionSystem.terminate();
        magicArmorSystem.terminate();
        supplierSystem.terminate();       
        damageSystem.terminate();
        decaySystem.terminate();
        aiSystem.terminate();
    }
    
    public void debug()
    {
        moveSystem.debug();
    }
    
    /**
     * Instant damage created after damageSystem.update is deleted by decay at the start of the
     * next update, before it can be applied.
     */
    public void update() 
    {     
        // Just stop if the game is already over. 
        if( moveSystem.isGameOver() ) {
            return;
        }
        
        // The order of these might need tweaking
        decaySystem.update();        
        
        // Decay has just removed the zero-frame entities from the last update (damage, effects,
        // dead pieces) before new actions run.
        preActionSystem.update();
        
        // This should come right after because the pre-move actions
        // are usually going to have some damage 
        damageSystem.update();
        
        moveSystem.update();
        postActionSystem.update();
        
        moveSystem.updatePending();
        
        // Should come after any changes to positions or diplomacy
        // so we don't see flickering.  We are never going to store
        // which pieces are visible as components to the pieces
        // because we would need a different set of components per
        // player.
        visSystem.update();
        // Links are rebuilt only after moves so they match the new positions. Damage in the next
        // update uses them.
        magicArmorSystem.update();
        supplierSystem.update();
        
        aiSystem.update();
    }

    @Override    
    public String toString()
    {
        return "GameSession[id=" + sessionEntity + "]";
    }   
}
