package march;

/**
 *  Listens for changes to the turn step related
 *  to user experience.  See TurnStep.
 *
 */
public interface TurnStepListener {

    /**
     * Called synchronously, and only when the step actually changes.
     */
    public void turnStepChanged( TurnStep newStep );
}
