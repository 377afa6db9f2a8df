/*
 * Groups the app states that make up one single-player game, so they are attached together and in
 * the listed order.
 */
package march;

import com.simsilica.state.CompositeAppState;

public class SinglePlayerState extends CompositeAppState {
       
    public SinglePlayerState() {
        super( new ModalPanelState(),
               new EntityDataState(),
               new TurnStepState(),
               new TestGameState(),
               new ModelState(),
               new BoardState(),
               new EffectLogState(),
               new ResourceCountState() );                                                                    
    }

    /**
     * Re-enables the main menu and then detaches this composite state.
     */
    public void exit() {        
        getState(MainMenuState.class).setEnabled(true);
        getStateManager().detach(this);
    }
}
