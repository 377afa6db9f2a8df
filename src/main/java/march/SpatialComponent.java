package march;

import com.jme3.bounding.BoundingBox;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.component.AbstractGuiComponent;
import com.simsilica.lemur.core.GuiControl;

/**
 * Lets an arbitrary Spatial act as a Lemur GUI component, sized from its bounding box and aligned
 * within the space it is given.
 */
public class SpatialComponent extends AbstractGuiComponent implements Cloneable {

    private Spatial spatial;

    private VAlignment vAlignment;
    private HAlignment hAlignment;
    private BoundingBox bb;
    private Vector3f preferredSize;
    private Vector3f cornerOffset;

    public SpatialComponent( Spatial spatial ) {
        this(spatial, HAlignment.Center, VAlignment.Center);
    }

    public SpatialComponent( Spatial spatial, HAlignment hAlignment, VAlignment vAlignment ) {
        this.spatial = spatial;
        this.hAlignment = hAlignment;
        this.vAlignment = vAlignment;
        
        // Detaching first means the world bound below reflects only the spatial's own transform.
        spatial.removeFromParent(); // remove it from the scene if it's in it
        
        // The spatial's bound must be a BoundingBox, or this cast throws.
        this.bb = (BoundingBox)spatial.getWorldBound();
        this.preferredSize = new Vector3f();
        preferredSize.x += bb.getXExtent() * 2.0f;
        preferredSize.y += bb.getYExtent() * 2.0f;
        preferredSize.z += bb.getZExtent() * 2.0f;
        
        this.cornerOffset = new Vector3f();
        // Moves the box's left, top, back corner onto the origin. Center (0,0,0) with extents
        // (1,2,1) gives a size of (2,4,2) and an offset of (1,-2,1).
        cornerOffset.x = -(bb.getCenter().x - bb.getXExtent());
        cornerOffset.y = -(bb.getCenter().y + bb.getYExtent());
        cornerOffset.z = -(bb.getCenter().z - bb.getZExtent());
    }

    @Override
    public SpatialComponent clone() {
        SpatialComponent result = (SpatialComponent)super.clone();
        // Deep copies, so a clone never moves the original's spatial or changes its vectors.
        result.spatial = this.spatial.clone();
        result.bb = (BoundingBox)this.bb.clone();
        result.preferredSize = this.preferredSize.clone();
        result.cornerOffset = this.cornerOffset.clone();
        return result;
    } 
    
    public void setVAlignment( VAlignment val ) {
        this.vAlignment = val;
    }

    public VAlignment getVAlignment() {
        return vAlignment;
    }

    public void setHAlignment( HAlignment halign ) {
        this.hAlignment = halign;
    }

    public HAlignment getHAlignment() {
        return hAlignment;
    }
    
    public void calculatePreferredSize( Vector3f size ) {

        // If we have any alignment other than currently set up then
        // we need to expand
        switch( hAlignment ) {
            case Left: 
            case Right:
                // The basic idea being that if we have more than one
                // then the preferred width is the sum of them.
                size.x += preferredSize.x;
                break;
            case Center:
                // Centered content overlaps the other layers, so only the larger width counts.
                // Widths 20 and 50 give 50, not 70.
                size.x = Math.max(preferredSize.x, size.x);
                break;
        }
        switch( vAlignment ) {
            case Top: 
            case Bottom:
                size.y += preferredSize.y;
                break;
            case Center:
                size.y = Math.max(preferredSize.y, size.y);
                break;
        }
    }

    public void reshape( Vector3f pos, Vector3f size ) {

        // Computed before the cases below shrink size, so it is the full slack.
        Vector3f delta = size.subtract(preferredSize);
        Vector3f offset = new Vector3f();
        
        // We actually have to offset based on how the underlying spatial
        // would do this.
        
        this.spatial.setLocalTranslation(pos);
        
        switch( hAlignment ) {
            case Left:
                offset.x = 0;
                // Decrement the size available by how much was needed
                pos.x += Math.min(preferredSize.x, size.x);
                size.x -= Math.min(preferredSize.x, size.x);                
                break;
            case Right:
                offset.x = delta.x;
                size.x -= Math.min(preferredSize.x, size.x);                
                break;
            case Center:
                // Half the slack on each side. A size of 100 with a preferred width of 20 gives
                // 40.
                offset.x = delta.x * 0.5f;
                break;
        }
        switch( vAlignment ) {
            case Top:
                offset.y = 0;
                // GUI layout runs downward, so consuming space from the top lowers pos.y.
                pos.y -= Math.min(preferredSize.y, size.y);
                size.y -= Math.min(preferredSize.y, size.y);                
                break;
            case Bottom:
                offset.y = delta.y;
                size.y -= Math.min(preferredSize.y, size.y);                
                break;
            case Center:
                offset.y = delta.y * 0.5f;
                break;
        }
        
        // Translating from the left/top corner, to the center/bottom point
        // requires the Y-flip
        offset.y *= -1;
       
        this.spatial.move(offset);

        // Calculate a corner offset and move it every time we move
        this.spatial.move(cornerOffset);
    }

    public void attach( GuiControl parent ) {

        super.attach(parent);

        // Actually attach the spatial to the GUI node
        if( spatial != null )
            getNode().attachChild(spatial);
    }

    public void detach( GuiControl parent ) {

        // same rules as attach
        if( spatial != null )
            getNode().detachChild(spatial);

        super.detach(parent);
    }
}
