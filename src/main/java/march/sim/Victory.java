package march.sim;

import com.simsilica.es.EntityComponent;

/**
 * Component applied to the player entity to mark him/her as the
 * victor.
 */
public class Victory implements EntityComponent {

    @Override
    public String toString() {
        return "Victory[]";
    }
}
