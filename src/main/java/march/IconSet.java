package march;

import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.scene.Geometry;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.GuiGlobals;

import java.util.HashMap;
import java.util.Map;

/**
 * Icons cut from one sheet of 32x32 cells: damage types on row 1, gold, wood, steel and leather
 * on row 2, mana at (2, 0).
 */
public class IconSet {

    private Texture icons;
    private float uDelta;
    private float vDelta;

    private Map<String, Geometry> templates = new HashMap<>();

    /**
     * Returns a shared, cached quad per cell. Callers must clone it before changing it.
     */
    public Geometry getIconTemplate( int x, int y ) {
        // The "x,y" key is different for every cell, so each cell gets its own template.
        String key = x + "," + y;
        Geometry result = templates.get(key);
        if( result != null ) {
            return result;
        }

        // The sheet is loaded once, by the first template asked for.
        if( icons == null ) {
            icons = GuiGlobals.getInstance().loadTexture("Interface/icons.png", false, false);
            // Width of one 32 pixel cell in texture coordinates: a 256 pixel wide sheet gives 1 /
            // (256 / 32) = 0.125.
            uDelta = 1 / (icons.getImage().getWidth() / 32f);
            vDelta = 1 / (icons.getImage().getHeight() / 32f);
        }

        Quad quad = new Quad(32, 32);
        float u0 = x * uDelta;
        float u1 = (x + 1) * uDelta;
        float v0 = y * vDelta;
        float v1 = (y + 1) * vDelta;
        // Coordinates follow the quad's corner order: bottom-left, bottom-right, top-right,
        // top-left.
        quad.setBuffer(VertexBuffer.Type.TexCoord, 2, new float[] {u0, v0, u1, v0, u1, v1, u0, v1});

        result = new Geometry("icon:" + key, quad);
        Material mat = GuiGlobals.getInstance().createMaterial(icons, false).getMaterial();
        // Alpha blending lets the transparent parts of a cell show what lies behind.
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        result.setMaterial(mat);

        templates.put(key, result);
        return result;
    }
}
