/*
 * Entity component holding a count of one ammo type. The type is kept as an AmmoType ordinal and
 * mapped back by getType.
 */
package march.sim;

import com.simsilica.es.EntityComponent;

public class Ammo implements EntityComponent {

    private int count;
    private int typeId;

    public Ammo() {
    }

    public Ammo( AmmoType type, int count ) {
        this.typeId = type.ordinal();
        this.count = count;
    }

    /**
     * Builds a new component instead of changing this one, with no clamping: count 0 adjusted by
     * -1 gives -1.
     */
    public Ammo adjustCount( int delta ) {
        return new Ammo(getType(), count + delta);
    }

    public int getCount() {
        return count;
    }

    public int getTypeId() {
        return typeId;
    }

    public AmmoType getType() {
        return AmmoType.values()[typeId];
    }

    @Override
    public String toString() {
        return "Ammo[type=" + getType() + ", count=" + count + "]";
    }
}
