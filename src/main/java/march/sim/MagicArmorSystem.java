/*
 * Rebuilds the ArmoredBy links between magic armor casters and friendly pieces on every update.
 * All earlier link entities are deleted first, then each entity with MagicArmor, ParentEntity,
 * ManaPoints and BoardPosition links itself to each piece in the 3x3 square around it that shares
 * its ParentEntity. DamageSystem reads these links to decide which casters blunt a hit, so they
 * reflect positions and mana as of this system's last update.
 */
package march.sim;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Filters;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MagicArmorSystem 
{
    static Logger log = LoggerFactory.getLogger(MagicArmorSystem.class);

    private EntityData ed;
    private EntitySet entities;
    private EntitySet links;    
    
    public MagicArmorSystem( EntityData ed )
    {
        this.ed = ed;
        // Requiring ManaPoints means a caster whose mana component DamageSystem removed gets no
        // new links.
        entities = ed.getEntities(MagicArmor.class, ParentEntity.class, ManaPoints.class, BoardPosition.class);
        links = ed.getEntities(ArmoredBy.class);
    }
    
    public void terminate()
    {
        entities.release();
        links.release();
    }

    protected ComponentFilter<BoardPosition> posFilter( int x, int y )
    {
        ComponentFilter<BoardPosition> xFilter = Filters.fieldEquals(BoardPosition.class, "x", x);
        ComponentFilter<BoardPosition> yFilter = Filters.fieldEquals(BoardPosition.class, "y", y);            
        return Filters.and(BoardPosition.class, xFilter, yFilter);
    }

    protected void applyAreaEffect( Entity e )
    {
        // Get the parent
        EntityId parent = e.get(ParentEntity.class).getParent();
        
        BoardPosition pos = e.get(BoardPosition.class);
        int xCenter = pos.getX();
        int yCenter = pos.getY();
        
        // Example: a caster at (4,4) checks x and y from 3 to 5, nine squares including its own,
        // so a caster with HitPoints and MoveDirection links to itself.
        for( int x = xCenter - 1; x <= xCenter + 1; x++ ) {
            for( int y = yCenter - 1; y <= yCenter + 1; y++ ) {
        
                // findEntity returns a single id, so at most one piece per square is linked;
                // pieces lacking MoveDirection, such as dead ones, are not matched.
                EntityId target = ed.findEntity( posFilter(x, y), 
                                       BoardPosition.class, HitPoints.class, ParentEntity.class, MoveDirection.class );
                if( target != null ) {
System.out.println("Checking target:" + target + "  at:" + x + ", " + y);
                    // Check if it is on the same side as the caster
                    ParentEntity targetParent = ed.getComponent(target, ParentEntity.class);
                    if( !Objects.equals(targetParent.getParent(), parent) ) {
System.out.println("  different parents");        
                        // Not on the same side
                        continue;
                    } else {
                        // We just create a linkage entity that will overlap the effect
                        EntityUtil.createArmorLink( ed, e.getId(), target );
System.out.println("Applied magic armor:" + e + " to:" + target + "  at:" + x + ", " + y);
                    }
                }
            }
        }
    }
    
    public void update()
    {
        // Links made during this pass are not in the set until the next applyChanges, so this loop
        // deletes only links from earlier passes.
        links.applyChanges();
        for( Entity e : links ) {
            ed.removeEntity(e.getId());
        }
    
        entities.applyChanges();
        for( Entity e : entities ) {
            applyAreaEffect(e);
        }
    }

    @Override    
    public String toString()
    {
        return "MagicArmorSystem[]";
    }   

}
