package march;

/**
 *  The actual state of a given turn.  This is related
 *  to the end-user experience and not the simulation
 *  but is global for all players.
 *
 */
public enum TurnStep {
    /**
     * Placement is the step TurnStepState starts in.
     */
    Placement,
    Commit,
    ViewEffects,
    ViewMoves;
}
