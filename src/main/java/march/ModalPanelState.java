package march;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.Command;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.event.PopupState;

/**
 * Shows one panel at a time, modally, through Lemur's PopupState. A click outside the panel
 * dismisses it: the close command, if there is one, then runs with the panel.
 */
public class ModalPanelState extends BaseAppState {

    private Panel current;

    public ModalPanelState() {
    }

    public void show( Panel panel ) {
        show(panel, null);
    }

    public void show( Panel panel, Command<Panel> closeCommand ) {
        // Only one panel at a time: the previous one is closed first, and its close command is not
        // run.
        close();
        current = panel;
        // ConsumeAndClose swallows a click outside and closes the popup, which then runs
        // PopupClosed.
        getState(PopupState.class).showPopup(panel, PopupState.ClickMode.ConsumeAndClose,
                                             new PopupClosed(panel, closeCommand), null);
    }

    /**
     * Closes the panel shown; does nothing when none is.
     */
    public void close() {
        Panel panel = current;
        if( panel == null ) {
            return;
        }
        // Cleared first so that the popup's close notice is not taken for a click outside
        current = null;
        PopupState popups = getState(PopupState.class);
        // The popup may already be gone, for instance after a click outside.
        if( popups.isPopup(panel) ) {
            popups.closePopup(panel);
        }
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
        // A disabled state leaves no panel showing.
        close();
    }

    /**
     * Runs whenever PopupState closes the popup, whether after a click outside or after close().
     */
    private class PopupClosed implements Command<PopupState> {
        private Panel panel;
        private Command<Panel> closeCommand;

        public PopupClosed( Panel panel, Command<Panel> closeCommand ) {
            this.panel = panel;
            this.closeCommand = closeCommand;
        }

        @Override
        public void execute( PopupState source ) {
            if( current != panel ) {
                // Closed through close()
                return;
            }
            // Cleared before the command runs, so a command that shows another panel does not find
            // this one still current.
            current = null;
            if( closeCommand != null ) {
                closeCommand.execute(panel);
            }
        }
    }
}
