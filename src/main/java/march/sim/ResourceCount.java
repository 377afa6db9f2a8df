/*
 * Five-resource tally used both for a player's stock and for a piece's cost. Nothing here changes
 * a built instance: add and subtract return new counts, so a stock is updated by storing the
 * result as a fresh component. contains tests whether one count can pay another, field by field.
 */
package march.sim;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;

/**
 *  Defines how many of each resource a player has at his disposal.
 *  This may be used for costs too.
 */
public class ResourceCount implements EntityComponent {

    private int gold;
    private int wood;
    private int leather;
    private int steel;
    private int mana;

    public ResourceCount() {
    }

    public ResourceCount( int gold, int wood, int leather, int steel, int mana ) {
        this.gold = gold;
        this.wood = wood;
        this.leather = leather;
        this.steel = steel;
        this.mana = mana;
    }

    /**
     * True only when all five fields are zero, so negative values count as non-empty.
     */
    public boolean isEmpty() {
        return gold == 0 && wood == 0 && leather == 0
                && steel == 0 && mana == 0;
    }

    /**
     * No clamping: taking more than is held gives negative fields, which is why callers check
     * contains first.
     */
    public ResourceCount subtract( ResourceCount counts ) {
        return new ResourceCount(gold - counts.gold,
                                 wood - counts.wood,
                                 leather - counts.leather,
                                 steel - counts.steel,
                                 mana - counts.mana);
    }

    public ResourceCount add( ResourceCount counts ) {
        // Sums field by field into a new instance; int overflow wraps silently.
        return new ResourceCount(gold + counts.gold,
                                 wood + counts.wood,
                                 leather + counts.leather,
                                 steel + counts.steel,
                                 mana + counts.mana);
    }

    /**
     *  Returns true if this ResourceCount contains at least
     *  that of the specified ResourceCount.
     */
    public boolean contains( ResourceCount counts ) {
        // Every field must be at least the other's, and a single shortfall fails. For example,
        // (gold 5, mana 0) does not contain (gold 1, mana 1).
        if( gold < counts.gold )
            return false;
        if( wood < counts.wood )
            return false;
        if( leather < counts.leather )
            return false;
        if( steel < counts.steel )
            return false;
        if( mana < counts.mana )
            return false;
        return true;
    }

    public int getGold() {
        return gold;
    }

    public int getWood() {
        return wood;
    }

    public int getLeather() {
        return leather;
    }

    public int getSteel() {
        return steel;
    }

    public int getMana() {
        return mana;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("gold", gold).add("wood", wood)
                .add("leather", leather).add("steel", steel).add("mana", mana).toString();
    }
}
