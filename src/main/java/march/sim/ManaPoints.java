/*
 * Immutable mana pool; adjustMana returns a new instance without clamping, so the caller must
 * store it, and DamageSystem removes the component once it reaches zero.
 */
package march.sim;

import com.simsilica.es.EntityComponent;

public class ManaPoints implements EntityComponent 
{
    private int mana;

    public ManaPoints() {}

    public ManaPoints( int mana ) {
        this.mana = mana;
    }    
    
    public ManaPoints adjustMana( int delta ) {
        return new ManaPoints( mana + delta );
    }
    
    public int getMana() {
        return mana;
    }

    @Override    
    public String toString()
    {
        return "ManaPoints[" + mana + "]";
    }    
}
