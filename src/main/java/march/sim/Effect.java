/*
 * Component describing an event on a target: which EffectType, an amount and an optional
 * DamageType. Both enums are stored as ordinals, so reordering EffectType or DamageType changes
 * what stored effects decode to.
 */
package march.sim;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

public class Effect implements EntityComponent 
{
    private EntityId target;
    
    private int typeId;
    private int amount;
    private int damageTypeId;  // -1 if none

    public Effect() {}
    
    public Effect( EntityId target, EffectType type, DamageType damageType, int amount )
    {
        this.target = target;
        this.typeId = type.ordinal();
        this.amount = amount;
        
        // A null damage type is stored as -1 and decoded back to null by getDamageType.
        this.damageTypeId = damageType == null ? -1 : damageType.ordinal();
    } 

    public EntityId getTarget() {
        return target;
    }

    public int getTypeId() {
        return typeId;
    }

    public EffectType getType() {
        return EffectType.values()[typeId];
    }
    
    public int getAmount() {
        return amount;
    }

    public int getDamageTypeId() {
        return damageTypeId;
    }

    public DamageType getDamageType() {
        return damageTypeId == -1 ? null : DamageType.values()[damageTypeId];
    }

    @Override    
    public String toString()
    {
        return "Effect[target=" + target
                      + ", type=" + getType()
                      + ", damageType=" + getDamageType()
                      + ", amount=" + amount
                      + "]";
    }   
}
