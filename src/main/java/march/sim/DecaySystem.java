/*
 * Deletes entities that carry a Decay once their frame count has elapsed. A frame counter advances
 * by one per update call, and each Decay added or changed becomes an end frame of counter plus its
 * frames, kept in a map keyed by entity id and dropped when the Decay goes away.
 */
package march.sim;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecaySystem 
{    
    static Logger log = LoggerFactory.getLogger(DecaySystem.class);

    private EntityData ed;
    private EntitySet entities;
    private int currentFrame;
    
    // The frame on which each decaying entity gets removed
    private Map<EntityId, Integer> endFrames = new HashMap<EntityId, Integer>();
    
    public DecaySystem( EntityData ed )
    {
        this.ed = ed;
        entities = ed.getEntities(Decay.class);
    }
    
    public void terminate()
    {
        entities.release();
    }
    
    protected void updateEndFrames( Set<Entity> set )
    {
        for( Entity e : set ) 
        {     
            Decay decay = e.get(Decay.class);     
            
            // Example: Decay(3) first seen while the counter is 5 gets end frame 8 and is deleted
            // on the update that runs at frame 8; Decay() gets the current frame and is deleted on
            // the same update that first sees it.
            endFrames.put(e.getId(), currentFrame + decay.getFrames());            
        }
    }
    
    protected void removeDecay( Set<Entity> set )
    {
        for( Entity e : set ) 
        {     
            endFrames.remove(e.getId());
        }
    }

    protected void removeEntity( Entity e )
    {
System.out.println("Removing:" + e);
        // Deletes the whole entity, not just its Decay, so a dead piece disappears entirely.
        ed.removeEntity(e.getId());
    }

    public void update()
    {
        // Track which entities need to decay on which frames        
        if( entities.applyChanges() ) {
            removeDecay( entities.getRemovedEntities() );
            updateEndFrames( entities.getAddedEntities() );
            updateEndFrames( entities.getChangedEntities() );
        }
        
        for( Entity e : entities ) {        
            Integer endFrame = endFrames.get(e.getId());
            if( endFrame == null ) {
                log.warn("Decay managed entity has no end frame:" + e);
                continue;
            }
            
            if( endFrame <= currentFrame ) {
                removeEntity(e);
            }
        } 
        
        currentFrame++;
    }
    
    @Override
    public String toString()
    {
        return "DecaySystem[]";
    }   
}
