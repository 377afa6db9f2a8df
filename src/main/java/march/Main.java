package march;

import com.jme3.app.SimpleApplication;
import com.jme3.system.AppSettings;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.OptionPanel;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.style.Styles;

import java.util.HashMap;
import java.util.Map;

import march.effect.ButtonDown;
import march.effect.ButtonUp;
import march.effect.CloseWindow;
import march.effect.OpenWindow;

/**
 * Starts the game: a 1280x720 window that opens on the main menu.
 */
public class Main extends SimpleApplication {

    public static void main( String... args ) {
        Main main = new Main();
        AppSettings settings = new AppSettings(true);
        settings.setTitle("March");
        settings.setResolution(1280, 720);
        // The game plays no sound, and without a sound device the start would fail
        settings.setAudioRenderer(null);
        main.setSettings(settings);
        // Skips the settings dialog, so the game opens straight at the resolution set above.
        main.setShowSettings(false);
        main.start();
    }

    public Main() {
        // No fly-by camera, so the mouse cursor stays free for the GUI
        super(new MainMenuState(), new OptionPanelState());
    }

    @Override
    public void simpleInitApp() {
        // Must run before the styles below are touched. It also runs before any state builds Lemur
        // elements on the first update.
        GuiGlobals.initialize(this);

        // Every button moves down on press and back on release
        Styles styles = GuiGlobals.getInstance().getStyles();
        Map<String, Object> buttonEffects = new HashMap<>();
        buttonEffects.put(Button.EFFECT_PRESS, new ButtonDown());
        buttonEffects.put(Button.EFFECT_RELEASE, new ButtonUp());
        // A null style matches every Button, whatever style it was made with.
        styles.getSelector(Button.ELEMENT_ID, null).set("effects", buttonEffects);

        // Windows shown through PopupState fade in where they were placed and fade out
        Map<String, Object> windowEffects = new HashMap<>();
        windowEffects.put(Panel.EFFECT_OPEN, new OpenWindow(null, 0.25));
        windowEffects.put(Panel.EFFECT_CLOSE, new CloseWindow(0.25));
        styles.getSelector(Container.ELEMENT_ID, null).set("effects", windowEffects);
        // OptionPanel gets its own selector because it is styled under its own element id.
        styles.getSelector(OptionPanel.ELEMENT_ID, null).set("effects", windowEffects);
    }
}
