/*
 * Immutable health component: adjustHealth returns a new instance with no clamping, so 1 adjusted
 * by -3 gives -2, and callers must store it with setComponent.
 */
package march.sim;

import com.simsilica.es.EntityComponent;

public class HitPoints implements EntityComponent 
{
    private int health;

    public HitPoints() {}

    public HitPoints( int health ) {
        this.health = health;
    }    
    
    public HitPoints adjustHealth( int delta ) {
        return new HitPoints( health + delta );
    }
    
    public int getHealth() {
        return health;
    }

    @Override    
    public String toString()
    {
        return "HitPoints[" + health + "]";
    }    
}
