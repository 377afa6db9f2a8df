package march.sim;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Filters;

import java.util.Objects;

/**
 *  Applies the necessary actions for a phase.  The entire phase must
 *  be determined before the action system can "play out".
 *
 */
public class ActionSystem {

    private EntityData ed;
    private EntitySet entities;
    private Phase phase;

    public ActionSystem( EntityData ed, Phase phase ) {
        this.ed = ed;
        this.phase = phase;
        // Tracks only the PieceActions whose phaseId equals this phase's ordinal and that also
        // have a ParentEntity. Release it with terminate().
        this.entities = ed.getEntities(Filters.fieldEquals(PieceAction.class, "phaseId", phase.ordinal()),
                                       PieceAction.class, ParentEntity.class);
    }

    /**
     * Stops tracking the set. Do not call update() afterwards.
     */
    public void terminate() {
        entities.release();
    }

    /**
     *  Simple and not very efficient lookup for an entity at the
     *  specified position.
     */
    protected EntityId findEntity( int x, int y ) {
        // Entities without a ParentEntity are ignored. Returns null for an empty square. If
        // several entities share a square, any one of them may be returned.
        ComponentFilter xFilter = Filters.fieldEquals(BoardPosition.class, "x", x);
        ComponentFilter yFilter = Filters.fieldEquals(BoardPosition.class, "y", y);
        return ed.findEntity(Filters.and(BoardPosition.class, xFilter, yFilter), BoardPosition.class, ParentEntity.class);
    }

    protected EntityId findEntity( BoardPosition pos ) {
        return findEntity(pos.getX(), pos.getY());
    }

    protected void executeAction( Entity e, EntityId parent, PieceAction action ) {

        System.out.println("Execute action:" + action + "  on:" + e + " for parent:" + parent);

        // Actions are dispatched by exact name. Any other name is only logged.
        if( "meleeAttack".equals(action.getName()) ) {
            MoveDirection dir = ed.getComponent(e.getId(), MoveDirection.class);
            if( dir == null ) {
                // Should be a pacifist
                return;
            }
            BoardPosition pos = ed.getComponent(e.getId(), BoardPosition.class);
            if( pos == null ) {
                // Should never happen but we'll let it slide
                return;
            }
            // The attack lands on the single square one step ahead in the attacker's move
            // direction.
            BoardPosition nextPos = dir.move(pos);
            EntityId next = findEntity(nextPos);
            if( next == null ) {
                // Nobody to attack
                return;
            }

            ParentEntity nextParent = ed.getComponent(next, ParentEntity.class);
            // nextParent is non-null because findEntity requires a ParentEntity.
            if( Objects.equals(nextParent.getParent(), parent) ) {
                // Can't attack our own pieces
                return;
            }

            // Execute a melee attack against the next one
            System.out.println("Hit:" + next);
            // Base damage is 1. Only "spearman" pieces deal 2.
            int damage = 1;

            // Spearmen get double damage
            PieceType type = ed.getComponent(e.getId(), PieceType.class);
            if( type != null && "spearman".equals(type.getType()) ) {
                System.out.println("***** spear damage 2");
                damage = 2;
            }

            EntityUtil.createInstantDamage(ed, next, DamageType.Puncture, damage);

        } else if( "spearAttack".equals(action.getName()) ) {
            // Need to check the ammo
            if( !EntityUtil.hasAmmo(ed, e.getId(), AmmoType.Spears) ) {
                System.out.println("No more spears to throw:" + e);
                return;
            }
            EntityId target = findEntity(action.getTargetPosition());
            System.out.println("Spear hit:" + target);
            if( target == null ) {
                // Nobody to hit
                return;
            }
            EntityUtil.createInstantDamage(ed, target, DamageType.Spear, 1);
            // One spear is used per throw, and only after the damage entity is created.
            EntityUtil.subtractAmmo(ed, e.getId(), AmmoType.Spears, 1);
        } else if( "arrowAttack".equals(action.getName()) ) {
            // Need to check the ammo
            if( !EntityUtil.hasAmmo(ed, e.getId(), AmmoType.Arrows) ) {
                System.out.println("No more arrows to shoot:" + e);
                return;
            }
            EntityId target = findEntity(action.getTargetPosition());
            System.out.println("Arrow hit:" + target);
            if( target == null ) {
                // Nobody to hit
                return;
            }
            EntityUtil.createInstantDamage(ed, target, DamageType.Arrow, 1);
            // One arrow is used per shot, and only after the damage entity is created.
            EntityUtil.subtractAmmo(ed, e.getId(), AmmoType.Arrows, 1);
        } else if( "cast magic missile".equals(action.getName()) ) {

            // Need to check the mana
            ManaPoints mp = ed.getComponent(e.getId(), ManaPoints.class);
            // Magic missile costs 4 mana. When short, a 0 mana effect is shown and nothing is
            // spent.
            if( mp == null || mp.getMana() < 4 ) {
                // Fail
                EntityUtil.createInstantEffect(ed, e.getId(), EffectType.Mana, null, 0);
                return;
            }

            EntityId target = findEntity(action.getTargetPosition());
            if( target == null ) {
                // Nobody to hit
                return;
            }
            EntityUtil.createInstantDamage(ed, target, DamageType.Magic, 1);

            // Deduct the mana... need to dump the component if it drops
            // below 0
            mp = mp.adjustMana(-4);
            if( mp.getMana() >= 0 )
                e.set(mp);
            else
                ed.removeComponent(e.getId(), ManaPoints.class);

            // And display the mana effect
            EntityUtil.createInstantEffect(ed, e.getId(), EffectType.Mana, null, -4);

        } else if( "cast fire ball".equals(action.getName()) ) {

            // Need to check the mana
            ManaPoints mp = ed.getComponent(e.getId(), ManaPoints.class);
            // Fire ball also costs 4 mana and fails the same way.
            if( mp == null || mp.getMana() < 4 ) {
                // Fail
                EntityUtil.createInstantEffect(ed, e.getId(), EffectType.Mana, null, 0);
                return;
            }

            EntityId target = findEntity(action.getTargetPosition());
            if( target == null ) {
                // Nobody to hit
                return;
            }
            EntityUtil.createInstantDamage(ed, target, DamageType.Fire, 1);

            // Deduct the mana... need to dump the component if it drops
            // below 0
            mp = mp.adjustMana(-4);
            if( mp.getMana() >= 0 )
                e.set(mp);
            else
                ed.removeComponent(e.getId(), ManaPoints.class);

            // And display the mana effect
            EntityUtil.createInstantEffect(ed, e.getId(), EffectType.Mana, null, -4);

        } else if( "cast fire rain".equals(action.getName()) ) {

            // Need to check the mana
            ManaPoints mp = ed.getComponent(e.getId(), ManaPoints.class);
            // Fire rain costs 9 mana.
            if( mp == null || mp.getMana() < 9 ) {
                // Fail
                EntityUtil.createInstantEffect(ed, e.getId(), EffectType.Mana, null, 0);
                return;
            }

            // Apply it to everyone in the 3x3 grid
            BoardPosition targetPos = action.getTargetPosition();
            // Covers a 3x3 block around the target, with no ownership check. For example, target
            // (4,5) covers x 3 to 5 and y 4 to 6. Squares with nothing on them are skipped.
            for( int x = targetPos.getX() - 1; x <= targetPos.getX() + 1; x++ ) {
                for( int y = targetPos.getY() - 1; y <= targetPos.getY() + 1; y++ ) {
                    EntityId target = findEntity(x, y);
                    if( target == null )
                        continue;
                    EntityUtil.createInstantDamage(ed, target, DamageType.Fire, 1);
                }
            }

            // Deduct the mana... need to dump the component if it drops
            // below 0
            mp = mp.adjustMana(-9);
            if( mp.getMana() >= 0 )
                e.set(mp);
            else
                ed.removeComponent(e.getId(), ManaPoints.class);

            // And display the mana effect
            EntityUtil.createInstantEffect(ed, e.getId(), EffectType.Mana, null, -9);

        } else {
            System.out.println("***************** Unhandled action:" + action);
        }
    }

    public void update() {
        // Picks up actions added since the last call. Every matching action runs on each call, and
        // none are removed here.
        entities.applyChanges();

        for( Entity e : entities ) {
            PieceAction action = e.get(PieceAction.class);

            // Never null, because the set requires ParentEntity.
            EntityId parent = e.get(ParentEntity.class).getParent();

            executeAction(e, parent, action);
        }
    }

    @Override
    public String toString() {
        return "ActionSystem[" + phase + "]";
    }

}
