/*
 * An app state that prints one line to standard output for each Effect entity when it first
 * appears. initialize takes the EntitySet from EntityDataState, which getState must find already
 * attached; update polls the set every frame, and cleanup releases it.
 */
package march;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.Entity;
import com.simsilica.es.EntitySet;

import march.sim.Effect;

/**
 * Writes a line to standard output for each new Effect entity.
 */
public class EffectLogState extends BaseAppState {

    private EntitySet effects;

    public EffectLogState() {
    }

    @Override
    protected void initialize( Application app ) {
        effects = getState(EntityDataState.class).getEntityData().getEntities(Effect.class);
    }

    @Override
    protected void cleanup( Application app ) {
        effects.release();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    public void update( float tpf ) {
        // applyChanges reports whether the set changed at all. Only added entities are printed, so
        // changed or removed effects produce no line.
        if( effects.applyChanges() ) {
            for( Entity e : effects.getAddedEntities() ) {
                System.out.println("Effect:" + e.getId() + " " + e.get(Effect.class));
            }
        }
    }

    @Override
    protected void onDisable() {
    }
}
