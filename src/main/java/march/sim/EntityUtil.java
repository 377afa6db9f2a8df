/*
 * Static helpers that build entities from components and follow the ArmoredBy and SuppliedBy link
 * entities. Instant damage and effects are one-shot entities paired with a zero-frame Decay so
 * DecaySystem removes them on its next update. Ammo lookup and subtraction check the entity's own
 * Ammo first, then follow SuppliedBy links from target to supplier depth first, with a visited set
 * so cyclic supply chains end. Pieces are built from a common base, a per-type preset chosen by
 * the type string, then the caller's components.
 */
package march.sim;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;

import java.util.HashSet;
import java.util.Set;

public class EntityUtil 
{
    /**
     * Creates an empty entity, then attaches all given components in one call; the id is returned
     * for further changes.
     */
    public static EntityId createEntity( EntityData ed, EntityComponent... components )
    {
        EntityId result = ed.createEntity();
        ed.setComponents(result, components);
        return result;
    }

    /**
     * Fails fast on a null target; the damage is not applied here but by DamageSystem when it sees
     * the new Damage entity.
     */
    public static EntityId createInstantDamage( EntityData ed, EntityId target, DamageType type, int amount )
    {
        if( target == null )
            throw new IllegalArgumentException("Target for damage cannot be null.");

        return createEntity(ed, new Damage(target, type, amount),
                                new Decay());
    }
    
    public static EntityId createInstantEffect( EntityData ed, EntityId target, EffectType type, DamageType damageType, int amount )
    {
        if( target == null )
            throw new IllegalArgumentException("Target for effect cannot be null.");

        return createEntity(ed, new Effect(target, type, damageType, amount),
                                new Decay());
    }
    
    /**
     * The link is its own entity with no Decay; MagicArmorSystem deletes and rebuilds all such
     * links on each update.
     */
    public static EntityId createArmorLink( EntityData ed, EntityId defender, EntityId target )
    {
        return createEntity(ed, new ArmoredBy(defender, target));
    }
    
    /**
     * Supply links point from target to supplier, and the ammo searches look them up by the target
     * field.
     */
    public static EntityId createSupplyLink( EntityData ed, EntityId supplier, EntityId target )
    {
        return createEntity(ed, new SuppliedBy(supplier, target));
    }

    /**
     * A source counts only if its type matches and its count is above zero; supply links are tried
     * only when the entity has no such stock itself.
     */
    public static boolean hasAmmo( EntityData ed, EntityId target, AmmoType type )
    {
System.out.println("hasAmmo(" + target + ", " + type + ")");
        // First verify if this entity has ammo
        Ammo ammo = ed.getComponent(target, Ammo.class);
System.out.println("  direct ammo:" + ammo);
        if( ammo != null && ammo.getType() == type && ammo.getCount() > 0 ) {
            return true;
        }
        
        // Check supply links
        return hasSuppliedAmmo(ed, target, type, new HashSet<EntityId>());
    }

    public static boolean hasSuppliedAmmo( EntityData ed, EntityId target, AmmoType type, Set<EntityId> visited )
    {
System.out.println("Checking for supply links for:" + target);
        // Marking the target before searching keeps a chain like A supplied by B supplied by A
        // from recursing forever.
        visited.add(target);
        ComponentFilter<SuppliedBy> filter = Filters.fieldEquals(SuppliedBy.class, "target", target);
        for( EntityId id : ed.findEntities(filter, SuppliedBy.class) )
        {
            SuppliedBy supplyLink = ed.getComponent(id, SuppliedBy.class);
     
            // Find the supplier       
            EntityId supplier = supplyLink.getSupplier();
            
System.out.println("Checking supplier:" + supplier);
            // Check it for direct ammo
            Ammo ammo = ed.getComponent(supplier, Ammo.class);
System.out.println("  direct ammo:" + ammo);
            if( ammo != null && ammo.getType() == type && ammo.getCount() > 0 ) {
                return true;
            }
            
            // Checking to see if this target as a supplier itself
            if( visited.add(supplier) && hasSuppliedAmmo( ed, supplier, type, visited ) ) {
                return true;
            } 
        }
        return false;
    }

    /**
     * Takes amount from the entity's own matching Ammo when it has any, else from the first
     * supplier found through the links, and returns the count left there, or -1 when no source
     * exists. Example: own Arrows at 4 and amount 1 store 3 and return 3; at 1 the component is
     * removed and 0 is returned.
     */
    public static int subtractAmmo( EntityData ed, EntityId target, AmmoType type, int amount )
    {
System.out.println("subtractAmmo(" + target + ", " + type + ", " + amount + ")");
        // First verify if this entity has ammo
        Ammo ammo = ed.getComponent(target, Ammo.class);
        if( ammo != null && ammo.getType() == type && ammo.getCount() > 0 ) {
            // Ammo is replaced rather than edited, so the new value must be stored; at zero or
            // below the component is removed instead, so hasAmmo no longer counts it.
            ammo = ammo.adjustCount(-amount);
System.out.println("new ammo:" + ammo + "  for:" + target);
            if( ammo.getCount() > 0 ) {
                ed.setComponent(target, ammo);
            } else {                             
                ed.removeComponent(target, Ammo.class);
            } 
            return ammo.getCount();           
        }
        
        // Check supply links
        return subtractSuppliedAmmo(ed, target, type, amount, new HashSet<EntityId>());
    }

    /**
     * Same search order as hasSuppliedAmmo, but the first supplier with matching stock pays the
     * whole amount; -1 from a branch means nothing was found there and the loop moves to the next
     * link.
     */
    public static int subtractSuppliedAmmo( EntityData ed, EntityId target, AmmoType type, int amount, Set<EntityId> visited )
    {
System.out.println("Checking for supply links for:" + target);
        visited.add(target);
        ComponentFilter<SuppliedBy> filter = Filters.fieldEquals(SuppliedBy.class, "target", target);
        for( EntityId id : ed.findEntities(filter, SuppliedBy.class) )
        {
            SuppliedBy supplyLink = ed.getComponent(id, SuppliedBy.class);
     
            // Find the supplier       
            EntityId supplier = supplyLink.getSupplier();
            
System.out.println("Checking supplier:" + supplier);
            // Check it for direct ammo
            Ammo ammo = ed.getComponent(supplier, Ammo.class);
System.out.println("  direct ammo:" + ammo);
            if( ammo != null && ammo.getType() == type && ammo.getCount() > 0 ) {
                ammo = ammo.adjustCount(-amount);
System.out.println("new ammo:" + ammo + "  for:" + supplier);
                if( ammo.getCount() > 0 ) {
                    ed.setComponent(supplier, ammo);
                } else {                             
                    ed.removeComponent(supplier, Ammo.class);
                } 
                return ammo.getCount(); 
            }
            
            // Checking to see if this target as a supplier itself
            if( visited.add(supplier) ) {
                int remaining = subtractSuppliedAmmo( ed, supplier, type, amount, visited );
                if( remaining != -1 ) {
                    return remaining;
                }
            } 
        }
        return -1;
    }
    
    /**
     *  Just a hard coded list for now.        
     */
    private static final String[] allPieceTypes = new String[] { "Peasant", "Conscript", "Spearman", "Archer", "Squire", "Wizard" };
    /**
     * Returns the shared array itself, so a caller writing into it changes the list for every
     * caller.
     */
    public static String[] getPieceTypes()
    {
        return allPieceTypes;
    }
    
    /**
     * Every piece gets its owner as ParentEntity, which MagicArmorSystem compares to tell sides
     * apart, and a copy of the owner's MoveDirection. The type switch is case-sensitive and lists
     * lowercase names; any other string gets only these base components plus the extras.
     */
    public static EntityId createPiece( EntityData ed, EntityId player, String type, String color, EntityComponent... components )
    {
        MoveDirection dir = ed.getComponent(player, MoveDirection.class); 
        EntityId result = createEntity( ed, new ParentEntity(player), 
                                            dir,
                                            new PieceType(type), 
                                            new ArmyType(color),
                                            new ModelInfo("shadow") );
                                            switch( type ) {
            case "peasant":
                ed.setComponents( result, new PieceAction( "meleeAttack", Phase.PreMove, null ),
                                          new ResourceCount( 1, 0, 0, 0, 0 ),
                                          new HitPoints(1) );
                break;
            
           case "conscript":
               ed.setComponents( result, new PieceAction( "meleeAttack", Phase.PreMove, null ),
                                         new ResourceCount( 2, 1, 1, 0, 0 ),
                                         new ArmorPoints(1),
                                         new HitPoints(1) );
               break;
           
           case "spearman":
               ed.setComponents( result, new PieceAction( "meleeAttack", Phase.PreMove, null ),
                                         new ResourceCount( 2, 1, 1, 1, 0 ),
                                         new ArmorPoints(1),
                                         new HitPoints(1) );
               break;

           case "archer":
               ed.setComponents( result, new PieceAction( "meleeAttack", Phase.PreMove, null ),
                                         new ResourceCount( 3, 2, 1, 0, 0 ),
                                         new Ammo( AmmoType.Arrows, 4 ),
                                         new HitPoints(1) );
               break;
           
           case "squire":
               ed.setComponents( result, new Supplier(1),
                                         new ResourceCount( 2, 2, 0, 1, 0 ),
                                         new Ammo( AmmoType.Spears, 3 ),
                                         new PieceAction( "meleeAttack", Phase.PreMove, null ),
                                         new HitPoints(1) );
               break;
            
            case "wizard":
                // The wizard alone gets MagicArmor and ManaPoints, which puts it in
                // MagicArmorSystem's set once it has a BoardPosition; its 9 mana pays for up to
                // nine blunted hits.
                ed.setComponents( result, new MagicArmor(1, 1),                                          
                                          new ResourceCount( 2, 0, 0, 0, 9 ),
                                          new ManaPoints(9),
                                          new HitPoints(1) );
                break;
        } 
        
        // Caller components are set last, so any of the same class replaces the preset value; the
        // create helpers use this to add the BoardPosition.
        ed.setComponents(result, components); 
        
        return result;
    }
    
    /**
     * Wrappers that fix the type string and pass the board square as the extra component.
     */
    public static EntityId createPeasant( EntityData ed, EntityId player, int x, int y, String color )
    {
        return createPiece( ed, player, "peasant", color, new BoardPosition(x, y) );
    }

    public static EntityId createConscript( EntityData ed, EntityId player, int x, int y, String color )
    {
        return createPiece( ed, player, "conscript", color, new BoardPosition(x, y) );
    }
    
    public static EntityId createArcher( EntityData ed, EntityId player, int x, int y, String color )
    {
        return createPiece( ed, player, "archer", color, new BoardPosition(x, y) );
    }
    
    public static EntityId createWizard( EntityData ed, EntityId player, int x, int y, String color )
    {
        return createPiece( ed, player, "wizard", color, new BoardPosition(x, y) );
    }
    
}
