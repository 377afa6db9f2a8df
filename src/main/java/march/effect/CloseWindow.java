package march.effect;

import com.simsilica.lemur.Panel;
import com.simsilica.lemur.anim.Animation;
import com.simsilica.lemur.anim.PanelTweens;
import com.simsilica.lemur.anim.SpatialTweens;
import com.simsilica.lemur.anim.Tween;
import com.simsilica.lemur.anim.TweenAnimation;
import com.simsilica.lemur.anim.Tweens;
import com.simsilica.lemur.effect.AbstractEffect;
import com.simsilica.lemur.effect.EffectInfo;

/**
 *  Closes a window by detaching it from its
 *  parent at the end of a fade out.
 *
 */
public class CloseWindow extends AbstractEffect<Panel> {

    /**
     * Same "open" channel as OpenWindow, so opening and closing share a channel.
     */
    public static final String DEFAULT_CHANNEL = "open";

    private double length;

    public CloseWindow( double length ) {
        this(DEFAULT_CHANNEL, length);
    }

    public CloseWindow( String channel, double length ) {
        super(channel);
        this.length = length;
    }

    @Override
    public Animation create( Panel target, EffectInfo last ) {
        // Make sure the panel ends up detatched by the end
        Tween detach = SpatialTweens.detach(target);

        // Alpha goes from 1 to 0 over length seconds.
        Tween fade = PanelTweens.fade(target, 1f, 0f, length);
        // Runs in sequence, so detaching happens only after the fade completes.
        return new TweenAnimation(Tweens.smoothStep(fade, detach));
    }
}
