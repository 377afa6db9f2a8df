/*
 * Lemur effect on the "pressed" channel that moves a button back by a fixed offset. Its default is
 * one unit left and one up, the reverse of ButtonDown.
 */
package march.effect;

import com.jme3.math.Vector3f;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.anim.Animation;
import com.simsilica.lemur.anim.SpatialTweens;
import com.simsilica.lemur.anim.Tween;
import com.simsilica.lemur.anim.TweenAnimation;
import com.simsilica.lemur.anim.Tweens;
import com.simsilica.lemur.effect.AbstractEffect;
import com.simsilica.lemur.effect.EffectInfo;

/**
 *  Un-does a pressed button.
 *
 */
public class ButtonUp extends AbstractEffect<Button> {

    public static final String DEFAULT_CHANNEL = "pressed";

    private Vector3f offset;

    public ButtonUp() {
        this(new Vector3f(-1, 1, 0));
    }

    public ButtonUp( Vector3f offset ) {
        super(DEFAULT_CHANNEL);
        this.offset = offset;
    }

    @Override
    public Animation create( Button target, EffectInfo existing ) {
        // Zero-length move from the current spot: a button at (11,19,0) returns to (10,20,0) right
        // away.
        Tween move = SpatialTweens.move(target, null, target.getLocalTranslation().add(offset), 0);

        return new TweenAnimation(Tweens.smoothStep(move));
    }
}
