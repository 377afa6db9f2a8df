/*
 * Applies every pending damage entity to its target on each update: the amount is cut first by
 * magic armor links, then by the target's own armor points, and the rest is taken from its
 * HitPoints, while Magic damage skips both cuts. Each mana, armor and health change also spawns an
 * instant Effect entity. A target reaching zero health gets a Decay and loses its MoveDirection.
 * Damage entities are not deleted here; those made by EntityUtil.createInstantDamage carry a
 * zero-frame Decay for DecaySystem.
 */
package march.sim;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Filters;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DamageSystem 
{
    static Logger log = LoggerFactory.getLogger(DamageSystem.class);

    private EntityData ed;
    private EntitySet entities;
    
    public DamageSystem( EntityData ed )
    {
        this.ed = ed;
        entities = ed.getEntities(Damage.class);
    }
    
    public void terminate()
    {
        entities.release();
    }
    
    /**
     * Each ArmoredBy link targeting this entity whose defender has positive mana and a MagicArmor
     * takes that armor's defense off the damage and costs the defender one mana. Example: damage 3
     * against two defenders with defense 2 goes to 1, then -1, so 0 is returned and later links
     * spend nothing.
     */
    protected int subtractMagicArmor( EntityId target, DamageType damageType, int hpSubtract )
    {
        // Zero or negative damage queries no links and spends no mana.
        if( hpSubtract <= 0 )
            return hpSubtract;
        
        ComponentFilter<ArmoredBy> filter = Filters.fieldEquals(ArmoredBy.class, "target", target);
        Set<EntityId> armorLinks = ed.findEntities(filter, ArmoredBy.class);
        if( armorLinks.isEmpty() )
            return hpSubtract;
        
        System.out.println("*** Using magic armor to damage:" + hpSubtract);
        
        for( EntityId linkId : armorLinks )
        {
            ArmoredBy link = ed.getComponent(linkId, ArmoredBy.class);
            
            EntityId armorId = link.getDefender();
            
            ManaPoints mp = ed.getComponent(armorId, ManaPoints.class);
            if( mp != null && mp.getMana() > 0 )
            {
                MagicArmor armor = ed.getComponent(armorId, MagicArmor.class);
                if( armor == null )
                    continue;
                    
                System.out.println("blunting with:" + armor + " " + mp);                    
                hpSubtract -= armor.getDefense();
                EntityUtil.createInstantEffect( ed, target, EffectType.Mana, damageType, -1 );
                mp = mp.adjustMana(-1);
                    
                System.out.println("New mana points:" + mp);
                    
                // Removing ManaPoints at zero also drops the defender from MagicArmorSystem's set,
                // so its links are not rebuilt on the next update.
                if( mp.getMana() <= 0 )
                    ed.removeComponent(armorId, ManaPoints.class);
                else 
                    ed.setComponent(armorId, mp); 
                
                if( hpSubtract <= 0 )
                    return 0;
            }
        }
       
        return hpSubtract;
    }
    
    protected void applyDamage( Entity e )
    {
        Damage d = e.get(Damage.class);
        EntityId target = d.getTarget();
                
        HitPoints hps = ed.getComponent(target, HitPoints.class);
        if( hps == null )
        {
            log.warn("Target has no health:" + target);
            return;
        }
        
        System.out.println("Applying damage:" + d + " to:" + target);
        
        // Start the damage at the value of the amount
        int hpSubtract = d.getAmount();
        
        // See if there is magic armor distributed from another entity
        // Magic damage goes straight through
        if( d.getType() != DamageType.Magic ) {
            hpSubtract = subtractMagicArmor(target, d.getType(), hpSubtract);
            if( hpSubtract <= 0 ) {
                System.out.println("No damage done because of magic armor.");
                return;
            }
        
            // Check for armor
            ArmorPoints armorHp = ed.getComponent(target, ArmorPoints.class);
            if( armorHp != null ) {
                System.out.println("Armor blunts damage for:" + armorHp.getHits());
                // Armor blunts by its current hit count and is then replaced by adjustHits(-1), or
                // removed once that reports zero or less; 2 armor points against 3 damage leave 1.
                hpSubtract -= armorHp.getHits();
                armorHp = armorHp.adjustHits(-1);
                System.out.println("New armor points:" + armorHp);
                if( armorHp.getHits() <= 0 ) {
                    ed.removeComponent(target, ArmorPoints.class);
                } else {
                    ed.setComponent(target, armorHp);
                }
            
                // We show an effect regardless
                EntityUtil.createInstantEffect(ed, target, EffectType.Armor, d.getType(), -1);
            }
        }
        
        // Verify the damage is still gt zero
        if( hpSubtract <= 0 ) {
            System.out.println("No damage done because of armor.");
            return;
        }
                 
        // HitPoints is immutable, so the adjusted copy must be written back; health 1 minus 1
        // damage gives 0, which counts as dead below.
        hps = hps.adjustHealth(-hpSubtract);
        
        System.out.println("Setting:" + hps + "  on:" + target);
        
        ed.setComponent(target, hps);
        
        EntityUtil.createInstantEffect(ed, target, EffectType.Health, d.getType(), -1);

        if( hps.getHealth() <= 0 ) { 
            System.out.println(target + " is dead.");
            
            // A default Decay has zero frames, so DecaySystem deletes the target on its next
            // update; without MoveDirection it also falls out of MagicArmorSystem's target search.
            ed.setComponent(target, new Decay());
            ed.removeComponent(target, MoveDirection.class);
        }        
    }      
    
    public void update()
    {
        entities.applyChanges();
        for( Entity e : entities ) {
            // Every damage entity in the set is applied on each call, so it must be gone before
            // the next call or its damage lands again.
            applyDamage(e);
        }
    }
    
    @Override
    public String toString()
    {
        return "DamageSystem[]";
    }
}
