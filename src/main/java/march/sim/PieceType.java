package march.sim;

import com.simsilica.es.EntityComponent;

/**
 * The kind of piece, such as "peasant" or "archer".
 */
public class PieceType implements EntityComponent {

    private String type;

    public PieceType() {
    }

    /**
     * Has no setters; change a piece's kind by setting a new PieceType.
     */
    public PieceType( String type ) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "PieceType[" + type + "]";
    }
}
