/*
 * Entity component naming an action, the phase it runs in and a target square. The phase is stored
 * as its ordinal and turned back into a Phase when read.
 */
package march.sim;

import com.simsilica.es.EntityComponent;

/**
 * Defines a named action for a given phase that is associated
 * with a target board position.
 */
public class PieceAction implements EntityComponent {

    private String name;
    private int phaseId;
    private BoardPosition target;

    public PieceAction() {
    }

    public PieceAction( String name, Phase phase, BoardPosition target ) {
        this.name = name;
        // Ids follow Phase declaration order, so Move becomes 1. Reordering the enum changes what
        // stored ids mean.
        this.phaseId = phase.ordinal();
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public int getPhaseId() {
        return phaseId;
    }

    public Phase getPhase() {
        return Phase.values()[phaseId];
    }

    public BoardPosition getTargetPosition() {
        return target;
    }

    @Override
    public String toString() {
        return "PieceAction[name=" + name
                + ", phase=" + getPhase()
                + ", target=" + target + "]";
    }
}
