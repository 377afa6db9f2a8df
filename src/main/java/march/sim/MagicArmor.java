/*
 * Immutable component holding a caster's radius and defense; DamageSystem subtracts the defense
 * from each hit on a target linked to the caster, at a cost of one of the caster's mana.
 */
package march.sim;

import com.simsilica.es.EntityComponent;

public class MagicArmor implements EntityComponent 
{
    private int radius;
    private int defense;
    
    public MagicArmor() {}
    
    public MagicArmor( int radius, int defense ) {
        this.radius = radius;
        this.defense = defense;
    }

    public int getRadius() {
        return radius;
    }

    public int getDefense() {
        return defense;
    }

    @Override    
    public String toString()
    {
        return "MagicArmor[radius=" + radius
               + ", defense=" + defense 
               + "]";
    }    
}
