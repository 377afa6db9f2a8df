package march.effect;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Node;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.anim.Animation;
import com.simsilica.lemur.anim.AnimationState;
import com.simsilica.lemur.anim.PanelTweens;
import com.simsilica.lemur.anim.SpatialTweens;
import com.simsilica.lemur.anim.Tween;
import com.simsilica.lemur.anim.TweenAnimation;
import com.simsilica.lemur.anim.Tweens;
import com.simsilica.lemur.effect.AbstractEffect;
import com.simsilica.lemur.effect.EffectInfo;

/**
 *  Opens a window by fading it in.
 *
 */
public class OpenWindow extends AbstractEffect<Panel> {

    /**
     * Same "open" channel as CloseWindow.
     */
    public static final String DEFAULT_CHANNEL = "open";

    private Node parent;
    private double length;
    private Vector3f center;

    /**
     *  A null parent will be replaced by the default gui node.
     */
    public OpenWindow( Node parent, double length ) {
        // A null center means the panel keeps its current position and is only faded in.
        this(DEFAULT_CHANNEL, parent, null, length);
    }

    public OpenWindow( Node parent, Vector3f center, double length ) {
        this(DEFAULT_CHANNEL, parent, center, length);
    }

    public OpenWindow( String channel, Node parent, Vector3f center, double length ) {
        super(channel);
        this.parent = parent;
        this.center = center;
        this.length = length;
    }

    public static OpenWindow createCentered( Application app, double length ) {
        return createCentered(app, 0, length);
    }

    /**
     * With a null app only the layer is meaningful. On first create, x and y are recomputed from
     * the default application's camera.
     */
    public static OpenWindow createCentered( Application app, float layer, double length ) {        
        if( app == null ) {
            return new OpenWindow(null, new Vector3f(0, 0, layer), length);
        }
        // Only SimpleApplication exposes a gui node.
        if( !(app instanceof SimpleApplication) )
            throw new IllegalArgumentException("Cannot retrieve guiNode from raw Application:" + app);
        Node guiNode = ((SimpleApplication)app).getGuiNode();
        Camera cam = app.getCamera();
        // For example, a 1280x720 camera gives a center of (640, 360, layer).
        Vector3f center = new Vector3f(cam.getWidth() * 0.5f, cam.getHeight() * 0.5f, layer);
        return new OpenWindow(guiNode, center, length);
    }
    
    @Override
    public Animation create( Panel target, EffectInfo last ) {

        // Parent and center are resolved on first use and stored in this instance, so later calls
        // reuse them.
        if( parent == null ) {
            SimpleApplication app = (SimpleApplication)AnimationState.getDefaultInstance().getApplication();        
            parent = app.getGuiNode();
            
            // We need to update the offset based on the actual screen height so we go
            // ahead and copy it here.  If this opener is being reused then it would probably
            // need to be cloned before this point.
            if( center != null ) {
                Camera cam = app.getCamera();
                center = new Vector3f(cam.getWidth() * 0.5f, cam.getHeight() * 0.5f, center.z);
            }
        }
        
        Tween attach = SpatialTweens.attach(target, parent);
 
        Tween fade = PanelTweens.fade(target, 0f, 1f, length);
        // Example: center (640, 360, 0) with preferred size (200, 100, 0) gives a top-left corner
        // of (540, 410, 0).
        if( center != null ) {
            // Move the panel so that it is centered at the given
            // location.
            Vector3f pref = target.getPreferredSize();
            
            // Panel aligns at the top
            Vector3f to = new Vector3f(center.x - pref.x * 0.5f, center.y + pref.y * 0.5f, center.z - pref.z * 0.5f);
            
            // Technically, instead of asking for an existing animation we would
            // instead just keep track of the currently running animation because
            // this will only work right in the case where multiple open windows all
            // have the same close animation.
            Animation existing = last == null ? null : last.getAnimation();
            // Slides only if the previous animation on this channel still has time left. Otherwise
            // the panel jumps straight into place.
            if( existing instanceof TweenAnimation && ((TweenAnimation)existing).getRemaining() > 0 ) {   
                // This allows for an easy slide if we're replacing a window that
                // was closing
                Tween move = SpatialTweens.move(target, null, to, length);
                fade = Tweens.parallel(move, fade);                
            } else {
                target.setLocalTranslation(to);
            }
        }
        // Attach comes first so the panel is in the scene before the fade, and any slide, starts.
        return new TweenAnimation(Tweens.smoothStep(attach, fade));
    }
}
