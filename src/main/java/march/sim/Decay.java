/*
 * Component marking an entity for deletion by DecaySystem after a number of updates; the
 * no-argument form means zero frames, so removal on the first update that sees it.
 */
package march.sim;

import com.simsilica.es.EntityComponent;

public class Decay implements EntityComponent 
{
    private int frames;

    public Decay() {}

    public Decay( int frames ) {
        this.frames = frames;
    }    
    
    public int getFrames() {
        return frames;
    }
 
    @Override    
    public String toString()
    {
        return "Decay[" + frames + "]";
    }   
}
