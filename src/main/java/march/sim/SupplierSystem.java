/*
 * Rebuilds supply links on every update. It first removes every entity carrying SuppliedBy. Then,
 * for each supplier piece, it scans the square of cells within its radius and links the supplier
 * to any piece there with the same parent. Removal runs first so that links made in this update
 * last until the next one.
 */
package march.sim;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Filters;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Finds supplier entities in range of allied pieces and links
 *  them with supply links, rebuilding all links on every update.
 */
public class SupplierSystem {

    static Logger log = LoggerFactory.getLogger(SupplierSystem.class);

    private EntityData ed;
    private EntitySet entities;
    private EntitySet links;

    public SupplierSystem( EntityData ed ) {
        this.ed = ed;
        this.entities = ed.getEntities(Supplier.class, ParentEntity.class, BoardPosition.class);
        this.links = ed.getEntities(SuppliedBy.class);
    }

    public void terminate() {
        entities.release();
        links.release();
    }

    /**
     * Matches BoardPosition fields by the names x and y, so renaming those fields breaks the
     * lookup.
     */
    protected ComponentFilter<BoardPosition> posFilter( int x, int y ) {

        ComponentFilter<BoardPosition> xFilter = Filters.fieldEquals(BoardPosition.class, "x", x);
        ComponentFilter<BoardPosition> yFilter = Filters.fieldEquals(BoardPosition.class, "y", y);
        return Filters.and(BoardPosition.class, xFilter, yFilter);
    }

    protected void applyAreaEffect( Entity e ) {
        EntityId parent = e.get(ParentEntity.class).getParent();
        Supplier supplier = e.get(Supplier.class);
        int radius = supplier.getRadius();

        BoardPosition pos = e.get(BoardPosition.class);
        int xCenter = pos.getX();
        int yCenter = pos.getY();
        // With radius 1 around (3,3), x and y each run from 2 to 4: nine cells, the supplier's own
        // cell among them. Cells off the board are queried too.
        for( int x = xCenter - radius; x <= xCenter + radius; x++ ) {
            for( int y = yCenter - radius; y <= yCenter + radius; y++ ) {
                // Only entities with a position, hit points, a parent and a direction qualify.
                // findEntity yields a single match per cell, or null.
                EntityId target = ed.findEntity(posFilter(x, y),
                                                BoardPosition.class, HitPoints.class,
                                                ParentEntity.class, MoveDirection.class);
                if( target != null ) {
                    System.out.println("Checking target:" + target + "  at:" + x + ", " + y);
                    // Target needs to have the same parent
                    ParentEntity targetParent = ed.getComponent(target, ParentEntity.class);
                    // Objects.equals compares the two parent ids, and a piece with another owner
                    // is skipped.
                    if( !Objects.equals(targetParent.getParent(), parent) ) {
                        System.out.println("  different parents");
                        continue;
                    }

                    // Apply the effect as a supply link
                    EntityUtil.createSupplyLink(ed, e.getId(), target);

                    System.out.println("Applied supply link:" + e + " to:" + target + "  at:" + x + ", " + y);
                }
            }
        }
    }

    public void update() {
        links.applyChanges();
        for( Entity e : links ) {
            // Removes the whole link entity, not just its component.
            ed.removeEntity(e.getId());
        }

        entities.applyChanges();
        for( Entity e : entities ) {
            applyAreaEffect(e);
        }
    }

    @Override
    public String toString() {
        return "SupplierSystem[]";
    }
}
