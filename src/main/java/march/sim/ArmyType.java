package march.sim;

import com.simsilica.es.EntityComponent;

/**
 * The army colour a piece is drawn in, such as "brown" or "green".
 */
public class ArmyType implements EntityComponent {

    private String type;

    public ArmyType() {
    }

    /**
     * Has no setters; to change the colour, set a new ArmyType on the entity.
     */
    public ArmyType( String type ) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ArmyType[" + type + "]";
    }
}
