package march.sim;

import com.simsilica.es.EntityComponent;

/**
 * Marks a piece that shares its ammo with friendly pieces within radius cells.
 */
public class Supplier implements EntityComponent {

    private int radius;

    public Supplier() {
    }

    /**
     * The radius is stored as given; the no-argument constructor leaves it at 0.
     */
    public Supplier( int radius ) {
        this.radius = radius;
    }

    public int getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        return "Supplier[" + radius + "]";
    }
}
