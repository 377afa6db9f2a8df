package march.sim;

import com.simsilica.es.EntityComponent;

/**
 * Whether a piece can be seen by the other player; set by VisibilitySystem.
 */
public class Visibility implements EntityComponent {

    private boolean visible;

    public Visibility() {
    }

    /**
     * The no-argument constructor leaves visible false. There are no setters, so set a new
     * Visibility to change it.
     */
    public Visibility( boolean visible ) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public String toString() {
        return "Visibility[" + visible + "]";
    }
}
