/*
 * Builds small boards in a fresh DefaultEntityData, runs single simulation systems over them, and
 * checks the components left behind: health, armour, mana, ammo, positions, visibility and
 * resources. Each test instance makes two player entities: us, whose pieces march with y rising,
 * and them, with MoveDirection(false). Pieces are attached to a player through
 * EntityUtil.createPiece and take that player's colour. Each test builds only the systems it needs
 * and calls update in the order its rule relies on, such as actions before damage, or moving
 * before placing pending pieces.
 */
package march.sim;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.base.DefaultEntityData;

import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The simulation rules that a turn rests on, run through the systems that GameSession steps.
 */
public class RulesTest {

    /**
     * Declared before the players because field initialisers run in order and player() writes into
     * ed; JUnit's default per-method lifecycle gives each test its own store.
     */
    private EntityData ed = new DefaultEntityData();
    /**
     * The two players differ only in wood (25 against 26) and in direction; the gold of 45 on them
     * is what the pending test checks falls to 44.
     */
    private EntityId us = player(true, new ResourceCount(45, 25, 15, 10, 9));
    private EntityId them = player(false, new ResourceCount(45, 26, 15, 10, 9));

    /**
     * Makes a player entity: the MoveDirection flag sets which way its pieces march, and the
     * ResourceCount is what placing pending pieces is paid from.
     */
    private EntityId player( boolean north, ResourceCount resources ) {
        return EntityUtil.createEntity(ed, new MoveDirection(north), resources);
    }

    /**
     * Places a piece straight onto the board at (x, y); colour follows ownership, brown for us and
     * green for them, chosen by comparing the id against us.
     */
    private EntityId piece( EntityId player, String type, int x, int y ) {
        return EntityUtil.createPiece(ed, player, type, player == us ? "brown" : "green", new BoardPosition(x, y));
    }

    private int health( EntityId id ) {
        return ed.getComponent(id, HitPoints.class).getHealth();
    }

    /**
     * Finds Damage entities aimed at target by matching the Damage component's target field; an
     * empty set means nothing attacked it.
     */
    private Set<EntityId> damageTo( EntityId target ) {
        return ed.findEntities(Filters.fieldEquals(Damage.class, "target", target), Damage.class);
    }

    /**
     * Actions run first so they can create Damage entities, and DamageSystem then resolves those
     * into health and armour within the same call.
     */
    private void resolveActions() {
        new ActionSystem(ed, Phase.PreMove).update();
        new DamageSystem(ed).update();
    }

    @Test
    public void meleeHitsTheEnemyAheadAndArmourBluntsIt() {
        // Column 0 has two peasants facing each other; column 1 has a spearman against a
        // conscript; column 2 has two of our own peasants stacked, so the back one faces a friend.
        EntityId peasant = piece(us, "peasant", 0, 3);
        EntityId enemyPeasant = piece(them, "peasant", 0, 4);
        EntityId spearman = piece(us, "spearman", 1, 3);
        EntityId conscript = piece(them, "conscript", 1, 4);
        EntityId back = piece(us, "peasant", 2, 3);
        EntityId front = piece(us, "peasant", 2, 4);

        resolveActions();

        // Peasants trade one point each and die
        assertEquals(0, health(peasant));
        assertEquals(0, health(enemyPeasant));
        // A dead piece is expected to gain Decay and lose MoveDirection, which stops it marching.
        assertNotNull(ed.getComponent(enemyPeasant, Decay.class));
        assertNull(ed.getComponent(enemyPeasant, MoveDirection.class));
        // The spearman's two points beat the conscript's one point of armour, which is used up
        assertEquals(0, health(conscript));
        assertNull(ed.getComponent(conscript, ArmorPoints.class));
        // The conscript's one point is absorbed by the spearman's armour
        assertEquals(1, health(spearman));
        assertNull(ed.getComponent(spearman, ArmorPoints.class));
        // No attack on an own piece
        assertTrue(damageTo(front).isEmpty());
        assertEquals(1, health(back));
    }

    @Test
    public void magicArmourShieldsFriendsForManaButNotMagicDamage() {
        // The wizard stands directly behind an own conscript; the enemy at (4,4) is diagonal to
        // the wizard and must not get magic armour.
        EntityId wizard = piece(us, "wizard", 3, 3);
        EntityId conscript = piece(us, "conscript", 3, 4);
        EntityId enemy = piece(them, "peasant", 4, 4);
        // Both systems are built once so the second hit is resolved by the same instances as the
        // first.
        DecaySystem decay = new DecaySystem(ed);
        DamageSystem damage = new DamageSystem(ed);

        new MagicArmorSystem(ed).update();
        assertEquals(1, ed.findEntities(Filters.fieldEquals(ArmoredBy.class, "target", conscript), ArmoredBy.class).size());
        assertTrue(ed.findEntities(Filters.fieldEquals(ArmoredBy.class, "target", enemy), ArmoredBy.class).isEmpty());

        // An arrow hit of 1 is absorbed by the magic armour: health and worn armour both stay at
        // 1, and the wizard's mana drops by one, from 9 to 8.
        EntityUtil.createInstantDamage(ed, conscript, DamageType.Arrow, 1);
        damage.update();
        assertEquals(1, health(conscript));
        assertEquals(1, ed.getComponent(conscript, ArmorPoints.class).getHits());
        assertEquals(8, ed.getComponent(wizard, ManaPoints.class).getMana());

        // Magic goes through magic armour and worn armour alike
        decay.update();
        EntityUtil.createInstantDamage(ed, conscript, DamageType.Magic, 1);
        damage.update();
        // The magic point lands on health (1 to 0), while worn armour keeps its one hit and the
        // wizard is charged no mana.
        assertEquals(0, health(conscript));
        assertEquals(1, ed.getComponent(conscript, ArmorPoints.class).getHits());
        assertEquals(8, ed.getComponent(wizard, ManaPoints.class).getMana());
    }

    @Test
    public void spellsCostManaOrFail() {
        // Three wizards: one at full mana casting magic missile, one cut to 3 mana trying a fire
        // ball, and one casting fire rain on (6,6). The weak wizard aims at the same square as the
        // missile, so a single Damage on target shows that the failed fire ball added none.
        EntityId missile = piece(us, "wizard", 0, 3);
        EntityId target = piece(them, "peasant", 0, 5);
        EntityId weak = piece(us, "wizard", 2, 3);
        ed.setComponent(weak, new ManaPoints(3));
        EntityId rain = piece(us, "wizard", 5, 3);
        EntityId rainTarget = piece(them, "peasant", 6, 6);
        EntityId ownInRain = piece(us, "peasant", 7, 7);
        EntityId outside = piece(them, "peasant", 6, 4);

        // Actions are attached as PieceAction components naming the action, its phase and a target
        // square; one PreMove update of ActionSystem picks up all three.
        ed.setComponent(missile, new PieceAction("cast magic missile", Phase.PreMove, new BoardPosition(0, 5)));
        ed.setComponent(weak, new PieceAction("cast fire ball", Phase.PreMove, new BoardPosition(0, 5)));
        ed.setComponent(rain, new PieceAction("cast fire rain", Phase.PreMove, new BoardPosition(6, 6)));
        new ActionSystem(ed, Phase.PreMove).update();

        // Magic missile costs 4 mana here: 9 falls to 5, and it makes one Damage of type Magic on
        // the peasant.
        assertEquals(5, ed.getComponent(missile, ManaPoints.class).getMana());
        assertEquals(1, damageTo(target).size());
        assertEquals(DamageType.Magic, ed.getComponent(damageTo(target).iterator().next(), Damage.class).getType());

        // Three mana is not enough for a fire ball: nothing spent, a zero mana effect shown
        assertEquals(3, ed.getComponent(weak, ManaPoints.class).getMana());
        // The failed cast is reported through an Effect component targeted at the caster itself.
        EntityId failure = ed.findEntity(Filters.fieldEquals(Effect.class, "target", weak), Effect.class);
        assertEquals(0, ed.getComponent(failure, Effect.class).getAmount());
        assertEquals(EffectType.Mana, ed.getComponent(failure, Effect.class).getType());

        // Fire rain spends all nine and burns every piece in the 3x3 square, own ones included
        assertEquals(0, ed.getComponent(rain, ManaPoints.class).getMana());
        // The 3x3 square centred on (6,6) spans x and y from 5 to 7, so (7,7) is inside and (6,4)
        // is outside.
        assertEquals(1, damageTo(rainTarget).size());
        assertEquals(1, damageTo(ownInRain).size());
        assertTrue(damageTo(outside).isEmpty());
    }

    @Test
    public void rangedAttacksOnAnEmptySquareSpendNothing() {
        // Both attackers aim at squares with no piece on them, three rows ahead.
        EntityId spearman = piece(us, "spearman", 0, 3);
        ed.setComponent(spearman, new Ammo(AmmoType.Spears, 2));
        EntityId wizard = piece(us, "wizard", 1, 3);
        ed.setComponent(spearman, new PieceAction("spearAttack", Phase.PreMove, new BoardPosition(0, 6)));
        ed.setComponent(wizard, new PieceAction("cast magic missile", Phase.PreMove, new BoardPosition(1, 6)));
        new ActionSystem(ed, Phase.PreMove).update();

        // A null filter matches every entity with a Damage component, so this checks that no
        // Damage exists at all.
        assertTrue(ed.findEntities(null, Damage.class).isEmpty());
        assertEquals(2, ed.getComponent(spearman, Ammo.class).getCount());
        assertEquals(9, ed.getComponent(wizard, ManaPoints.class).getMana());
    }

    @Test
    public void suppliersShareAmmoWithFriendsInRange() {
        // The squire at (3,3) has a friend at (3,4) and an enemy at (4,3) beside it, and a friend
        // at (6,6) out of reach. In row 0, a spearman at (1,0) sits between a squire stripped of
        // Ammo and a stocked one.
        EntityId squire = piece(us, "squire", 3, 3);
        EntityId spearman = piece(us, "spearman", 3, 4);
        EntityId enemy = piece(them, "spearman", 4, 3);
        EntityId far = piece(us, "spearman", 6, 6);
        EntityId emptySquire = piece(us, "squire", 0, 0);
        EntityId between = piece(us, "spearman", 1, 0);
        EntityId stockedSquire = piece(us, "squire", 2, 0);
        ed.removeComponent(emptySquire, Ammo.class);
        new SupplierSystem(ed).update();

        // Supply goes by ammo type: the squire's spears reach the friend, but arrows do not.
        assertTrue(EntityUtil.hasAmmo(ed, spearman, AmmoType.Spears));
        assertFalse(EntityUtil.hasAmmo(ed, spearman, AmmoType.Arrows));
        assertFalse(EntityUtil.hasAmmo(ed, enemy, AmmoType.Spears));
        assertFalse(EntityUtil.hasAmmo(ed, far, AmmoType.Spears));

        // subtractAmmo returns what is left in the supply it drew from, or -1 when there is none.
        // The squire's 3 spears give 2 after taking one and 0 after taking two more, and at zero
        // the squire's Ammo component is removed.
        assertEquals(2, EntityUtil.subtractAmmo(ed, spearman, AmmoType.Spears, 1));
        assertEquals(0, EntityUtil.subtractAmmo(ed, spearman, AmmoType.Spears, 2));
        assertNull(ed.getComponent(squire, Ammo.class));
        assertFalse(EntityUtil.hasAmmo(ed, spearman, AmmoType.Spears));
        assertEquals(-1, EntityUtil.subtractAmmo(ed, spearman, AmmoType.Spears, 1));

        // A spent supplier must not hide a stocked one beside the same piece.
        assertTrue(EntityUtil.hasAmmo(ed, between, AmmoType.Spears));
        // Drawing for between passes over the squire with no Ammo and takes from the stocked one,
        // 3 down to 2.
        assertEquals(2, EntityUtil.subtractAmmo(ed, between, AmmoType.Spears, 1));
        assertEquals(2, ed.getComponent(stockedSquire, Ammo.class).getCount());
    }

    @Test
    public void onlyTheFrontPieceOfEachColumnIsVisible() {
        // Column 0 holds two pieces per side; the front ones are those nearest the enemy, at y 2
        // for us and y 6 for them.
        EntityId ourBack = piece(us, "peasant", 0, 1);
        EntityId ourFront = piece(us, "peasant", 0, 2);
        EntityId theirFront = piece(them, "peasant", 0, 6);
        EntityId theirBack = piece(them, "peasant", 0, 7);
        new VisibilitySystem(ed).update();

        assertTrue(ed.getComponent(ourFront, Visibility.class).isVisible());
        assertFalse(ed.getComponent(ourBack, Visibility.class).isVisible());
        assertTrue(ed.getComponent(theirFront, Visibility.class).isVisible());
        assertFalse(ed.getComponent(theirBack, Visibility.class).isVisible());
    }

    @Test
    public void piecesMarchAreBlockedAndWinOffTheFarEdge() {
        // The marcher has a free square ahead; the blocked pair meet head on at y 3 and 4; the
        // winner stands on the last row, y 7.
        EntityId marcher = piece(us, "peasant", 0, 2);
        EntityId blockedUs = piece(us, "peasant", 3, 3);
        EntityId blockedThem = piece(them, "peasant", 3, 4);
        EntityId winner = piece(us, "peasant", 5, 7);
        MoveSystem moves = new MoveSystem(ed);
        moves.update();

        assertEquals(3, ed.getComponent(marcher, BoardPosition.class).getY());
        assertEquals(3, ed.getComponent(blockedUs, BoardPosition.class).getY());
        assertEquals(4, ed.getComponent(blockedThem, BoardPosition.class).getY());
        // Stepping off the far edge leaves the winner at y 8, marks Victory on its player only,
        // and ends the game.
        assertEquals(8, ed.getComponent(winner, BoardPosition.class).getY());
        assertNotNull(ed.getComponent(us, Victory.class));
        assertNull(ed.getComponent(them, Victory.class));
        assertTrue(moves.isGameOver());
    }

    @Test
    public void pendingPiecesArePlacedOnlyWhenAffordable() {
        // Us can pay 3 gold and 1 wood. The peasant costs 1 gold, leaving 2 gold and 1 wood, and
        // the archer is expected to cost more than that remainder, so it stays pending.
        ed.setComponent(us, new ResourceCount(3, 1, 0, 0, 0));
        EntityId peasant = EntityUtil.createPiece(ed, us, "peasant", "brown", new PendingPosition(0, 0));
        EntityId archer = EntityUtil.createPiece(ed, us, "archer", "brown", new PendingPosition(1, 0));
        // The pending piece for them at (3,7) shares its cell with a placed piece of theirs, and
        // our piece sits at (3,6) in front of it.
        EntityId advancing = EntityUtil.createPiece(ed, us, "peasant", "brown", new PendingPosition(2, 3));
        EntityId blocked = EntityUtil.createPiece(ed, them, "peasant", "green", new PendingPosition(3, 7));
        piece(us, "peasant", 3, 6);
        piece(them, "peasant", 3, 7);
        // Two pieces that reach the same edge cell: only one is placed and paid for
        EntityId first = EntityUtil.createPiece(ed, them, "peasant", "green", new PendingPosition(5, 7));
        EntityId second = EntityUtil.createPiece(ed, them, "peasant", "green", new PendingPosition(5, 7));
        // update moves pieces before updatePending places any; in that step the advancing pending
        // piece goes from y 3 to 4.
        MoveSystem moves = new MoveSystem(ed);
        moves.update();
        moves.updatePending();

        assertEquals(0, ed.getComponent(peasant, BoardPosition.class).getY());
        assertNull(ed.getComponent(peasant, PendingPosition.class));
        assertEquals("ResourceCount{gold=2, wood=1, leather=0, steel=0, mana=0}", ed.getComponent(us, ResourceCount.class).toString());
        assertNull(ed.getComponent(archer, BoardPosition.class));
        assertEquals(4, ed.getComponent(advancing, PendingPosition.class).getY());
        assertNull(ed.getComponent(blocked, BoardPosition.class));
        // Counts how many of the pair got a BoardPosition: it must be one, and them pay for only
        // one, gold 45 to 44.
        assertEquals(1, (ed.getComponent(first, BoardPosition.class) == null ? 0 : 1)
                        + (ed.getComponent(second, BoardPosition.class) == null ? 0 : 1));
        assertEquals(44, ed.getComponent(them, ResourceCount.class).getGold());
    }

    @Test
    public void decayRemovesEntitiesAfterTheirFrames() {
        DecaySystem decay = new DecaySystem(ed);
        // Decay() is gone after one update; Decay(2) is still present after two updates and gone
        // after the third.
        EntityId instant = EntityUtil.createEntity(ed, new Decay());
        EntityId slow = EntityUtil.createEntity(ed, new Decay(2));

        decay.update();
        assertNull(ed.getComponent(instant, Decay.class));
        decay.update();
        assertNotNull(ed.getComponent(slow, Decay.class));
        decay.update();
        assertNull(ed.getComponent(slow, Decay.class));
    }

    @Test
    public void resourceCountsAddSubtractAndContain() {
        // wallet holds one more steel and nine more mana than archer, so subtracting leaves only
        // those two fields.
        ResourceCount wallet = new ResourceCount(3, 2, 1, 1, 9);
        ResourceCount archer = new ResourceCount(3, 2, 1, 0, 0);

        assertEquals("ResourceCount{gold=6, wood=4, leather=2, steel=1, mana=9}", wallet.add(archer).toString());
        assertEquals("ResourceCount{gold=0, wood=0, leather=0, steel=1, mana=9}", wallet.subtract(archer).toString());
        assertTrue(archer.subtract(archer).isEmpty());
        // Subtracting the larger count from the smaller is expected not to report empty.
        assertFalse(archer.subtract(wallet).isEmpty());
        // contains is checked field by field: 2 leather exceeds wallet's 1 and 10 mana exceeds its
        // 9, so either one alone makes it fail.
        assertTrue(wallet.contains(archer));
        assertFalse(archer.contains(wallet));
        assertFalse(wallet.contains(new ResourceCount(0, 0, 2, 0, 0)));
        assertFalse(wallet.contains(new ResourceCount(0, 0, 0, 0, 10)));
    }
}
