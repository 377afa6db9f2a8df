package march.sim;

/**
 * Action phases.
 */
public enum Phase {
    /**
     * Order matters: PieceAction stores the ordinal, so reordering changes the phase of stored
     * actions.
     */
    PreMove, Move, PostMove
}
