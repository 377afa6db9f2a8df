package march.sim;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 * A supply link from a supplier to a target entity.  Links are
 * transient and get rebuilt on every supplier update.
 */
public class SuppliedBy implements EntityComponent {

    private EntityId supplier;
    private EntityId target;

    public SuppliedBy() {
    }

    /**
     * Supplier is the entity providing supply and target is the piece receiving it.
     */
    public SuppliedBy( EntityId supplier, EntityId target ) {
        this.supplier = supplier;
        this.target = target;
    }

    public EntityId getSupplier() {
        return supplier;
    }

    public EntityId getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return "SuppliedBy[supplier=" + supplier + ", target=" + target + "]";
    }
}
