package march.sim;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  Sits on damage entities that are directed
 *  at an armored unit to make them damage the
 *  armor instead of the defender.  Entities
 *  with this component must also have a Damage
 *  component.
 *
 */
public class ArmoredBy implements EntityComponent {

    private EntityId defender;
    private EntityId target;

    public ArmoredBy() {
    }

    /**
     * Immutable. Both ids are stored as given and never checked.
     */
    public ArmoredBy( EntityId defender, EntityId target ) {
        this.defender = defender;
        this.target = target;
    }

    public EntityId getDefender() {
        return defender;
    }

    public EntityId getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return "ArmoredBy[defender=" + defender + ", target=" + target + "]";
    }
}
