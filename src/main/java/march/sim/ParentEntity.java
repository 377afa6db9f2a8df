/*
 * Entity component holding one EntityId, the player that owns a piece; the no-argument constructor
 * leaves it null, and toString prints it for logs.
 */
package march.sim;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 * The player entity that owns a piece.
 */
public class ParentEntity implements EntityComponent {

    private EntityId parent;

    public ParentEntity() {
    }

    public ParentEntity( EntityId parent ) {
        this.parent = parent;
    }

    public EntityId getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return "ParentEntity[" + parent + "]";
    }
}
