package march.sim;

import com.simsilica.es.EntityComponent;

/**
 * The sprite a piece is drawn with while hidden, such as "shadow".
 */
public class ModelInfo implements EntityComponent {

    private String type;

    public ModelInfo() {
    }

    /**
     * Has no setters; to change the sprite, set a new ModelInfo on the entity.
     */
    public ModelInfo( String type ) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ModelInfo[" + type + "]";
    }
}
