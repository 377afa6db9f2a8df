/*
 * Entity component counting armor hits; adjustHits returns a new instance with the delta added and
 * no clamping, so 1 adjusted by -2 gives -1.
 */
package march.sim;

import com.simsilica.es.EntityComponent;

public class ArmorPoints implements EntityComponent {

    private int hits;

    public ArmorPoints() {
    }

    public ArmorPoints( int hits ) {
        this.hits = hits;
    }

    public ArmorPoints adjustHits( int delta ) {
        return new ArmorPoints(hits + delta);
    }

    public int getHits() {
        return hits;
    }

    @Override
    public String toString() {
        return "ArmorPoints[" + hits + "]";
    }
}
