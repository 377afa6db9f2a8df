package march;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *  Makes turn state available to the app and provides
 *  some services around turn steps that are tied to 
 *  user experience.  Pieces, for example, should not
 *  know what turn step is active except through this.
 *
 */
public class TurnStepState extends BaseAppState {

    /**
     * Copy-on-write lets a listener add or remove listeners during fireStepChange without a
     * ConcurrentModificationException.
     */
    private List<TurnStepListener> listeners = new CopyOnWriteArrayList<>();
    private TurnStep step = TurnStep.Placement;

    public TurnStepState() {
    }

    public void setTurnStep( TurnStep step ) {
        // Setting the current step again is a no-op and fires no event.
        if( this.step == step )
            return;
        System.out.println("++++++ turn step:" + step);
        this.step = step;
        fireStepChange(step);
    }

    public TurnStep getTurnStep() {
        return step;
    }

    public void addTurnStepListener( TurnStepListener l ) {
        listeners.add(l);
    }

    public void removeTurnStepListener( TurnStepListener l ) {
        listeners.remove(l);
    }

    protected void fireStepChange( TurnStep step ) {
        // Listeners run in the order they were added, on the caller's thread.
        for( TurnStepListener l : listeners ) {
            l.turnStepChanged(step);
        }
    }

    @Override
    protected void initialize(Application app) {
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
