/*
 * Entity component describing damage aimed at a target entity. The kind is kept as a DamageType
 * ordinal and decoded by getType, and the amount may be negative.
 */
package march.sim;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  Represents some amount of damage.
 *
 *  <p>Note: negative damage amounts are allowed.</p>
 *
 */
public class Damage implements EntityComponent {

    private EntityId target;
    private int typeId;
    private int amount;

    public Damage() {
    }

    /**
     * Defaults the type to Puncture.
     */
    public Damage( EntityId target, int amount ) {
        this(target, DamageType.Puncture, amount);
    }

    public Damage( EntityId target, DamageType type, int amount ) {
        this.target = target;
        this.typeId = type.ordinal();
        this.amount = amount;
    }

    public EntityId getTarget() {
        return target;
    }

    public int getAmount() {
        return amount;
    }

    public int getTypeId() {
        return typeId;
    }

    /**
     * Indexes DamageType.values() with the stored ordinal, so it depends on the enum's declaration
     * order matching the one used when the component was built.
     */
    public DamageType getType() {
        return DamageType.values()[typeId];
    }

    @Override
    public String toString() {
        return "Damage[target=" + target + ", type=" + getType() + ", amount=" + amount + "]";
    }
}
