/*
 * Owns the one DefaultEntityData of a game: it is created in initialize and closed in cleanup, so
 * getEntityData returns null before initialization. Other states such as EffectLogState reach it
 * through getState.
 */
package march;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.EntityData;
import com.simsilica.es.base.DefaultEntityData;

/**
 * Holds the game's entity data for the states of one game.
 */
public class EntityDataState extends BaseAppState {

    private EntityData ed;

    public EntityDataState() {
    }

    public EntityData getEntityData() {
        return ed;
    }

    @Override
    protected void initialize( Application app ) {
        ed = new DefaultEntityData();
    }

    @Override
    protected void cleanup( Application app ) {
        ed.close();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
