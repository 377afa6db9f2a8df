package march;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Panel;

import march.effect.CloseWindow;
import march.effect.OpenWindow;

/**
 * The main menu: a window in the middle of the screen that starts a single player game. It is
 * disabled while a game runs, and SinglePlayerState.exit() enables it again.
 */
public class MainMenuState extends BaseAppState {

    private Container window;

    public MainMenuState() {
    }

    public void singlePlayer() {
        // Disabling runs the close effect. The window comes back when SinglePlayerState.exit()
        // enables this state again.
        getStateManager().attach(new SinglePlayerState());
        setEnabled(false);
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container();
        // CallMethodAction finds singlePlayer() by name, so renaming that method breaks the button
        // without a compile error.
        window.addChild(new ActionButton(new CallMethodAction("Single Player", this, "singlePlayer")));
        // Replaces the styled open effect for this window with one that centres it on the screen.
        window.addEffect(Panel.EFFECT_OPEN, OpenWindow.createCentered(app, 0.25));
        window.addEffect(Panel.EFFECT_CLOSE, new CloseWindow(0.25));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        window.runEffect(Panel.EFFECT_OPEN);
    }

    @Override
    protected void onDisable() {
        window.runEffect(Panel.EFFECT_CLOSE);
    }
}
