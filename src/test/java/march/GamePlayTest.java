/*
 * End-to-end tests that start the real Main once, wait for its window, then drive the GUI and
 * entity data from the JUnit thread. Every read or change of the scene goes through call(), which
 * enqueues it on the render thread and waits, and waitFor() repeats such a check until animations
 * or turn steps settle. leaveGame returns the app to the main menu after each test, so all tests
 * share one window but each starts a fresh SinglePlayerState. Helpers find Lemur elements by type
 * and label text under the GUI node.
 */
package march;

import com.jme3.input.MouseInput;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Command;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanel;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.anim.AnimationState;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.MouseEventControl;
import com.simsilica.lemur.event.PopupState;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import march.effect.ButtonDown;
import march.effect.ButtonUp;
import march.effect.CloseWindow;
import march.effect.OpenWindow;
import march.sim.Ammo;
import march.sim.BoardPosition;
import march.sim.DamageType;
import march.sim.Effect;
import march.sim.EffectType;
import march.sim.EntityUtil;
import march.sim.ParentEntity;
import march.sim.ResourceCount;
import march.sim.Visibility;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The game, played through the real Main in a window (under Xvfb on a machine without a
 * screen). Everything runs on the render thread through app.enqueue().
 */
public class GamePlayTest {

    /**
     * Set once in startGame from AnimationState's application; every helper reaches the scene and
     * the state manager through it.
     */
    private static Main app;

    @BeforeAll
    public static void startGame() throws Exception {
        // Main.main returns while the render thread is still starting, so the loop polls until
        // Lemur's AnimationState knows its application, failing after 60 seconds.
        Main.main();
        long end = System.currentTimeMillis() + 60000;
        while( AnimationState.getDefaultInstance() == null
               || AnimationState.getDefaultInstance().getApplication() == null ) {
            assertTrue(System.currentTimeMillis() < end, "the game window did not start");
            Thread.sleep(100);
        }
        app = (Main)AnimationState.getDefaultInstance().getApplication();
        // A found Single Player button means the menu window is already under the GUI node and the
        // tests can begin.
        waitFor(() -> find(Button.class, "Single Player") != null);
    }

    @AfterAll
    public static void stopGame() {
        app.stop();
    }

    @AfterEach
    public void leaveGame() throws Exception {
        // One render-thread task, so the dialog check and the exit see the same frame. An open
        // option dialog is closed first, then a running game exits back to the menu.
        call(() -> {
            SinglePlayerState game = state(SinglePlayerState.class);
            OptionPanel dialog = state(OptionPanelState.class).getCurrent();
            // Only a dialog still shown as a popup is closed.
            if( dialog != null && state(PopupState.class).isPopup(dialog) ) {
                state(OptionPanelState.class).close();
            }
            if( game != null ) {
                game.exit();
            }
            return null;
        });
        // The next test's newGame needs the menu back: SinglePlayerState detached and
        // MainMenuState enabled, which can take several frames.
        waitFor(() -> state(SinglePlayerState.class) == null && state(MainMenuState.class).isEnabled());
    }

    @Test
    public void startShowsMenuAndSinglePlayerOpensBoard() throws Exception {
        // The menu window is taken as the parent of its Single Player button.
        Panel menu = call(() -> (Panel)find(Button.class, "Single Player").getParent());
        assertTrue(call(() -> menu.getEffects().get(Panel.EFFECT_OPEN) instanceof OpenWindow));
        // Waits until the open effect has put the window under the GUI node.
        waitFor(() -> menu.getParent() == app.getGuiNode());
        // The camera size shows the 1280x720 resolution set in Main.main.
        assertEquals(1280, app.getCamera().getWidth());
        assertEquals(720, app.getCamera().getHeight());

        newGame();
        // singlePlayer disables the menu in the same task that attaches the game.
        assertFalse(call(() -> state(MainMenuState.class).isEnabled()));
        // The menu leaves the GUI node once its close effect has run.
        waitFor(() -> menu.getParent() == null);

        // A new game's lineup holds a brown peasant in each column A to H, and the board labels
        // rows 1 to 8.
        call(() -> {
            for( String col : new String[] {"A", "B", "C", "D", "E", "F", "G", "H"} ) {
                assertEquals("peasant_brown", lineupIcon(col));
            }
            for( int row = 1; row <= 8; row++ ) {
                assertNotNull(find(Label.class, String.valueOf(row)));
            }
            assertNotNull(find(Label.class, "Us:"));
            assertNotNull(find(Label.class, "Them:"));
            assertNotNull(find(Button.class, "End Turn"));
            assertNotNull(find(Button.class, "Return to Menu"));
            assertNotNull(find(Label.class, "Select troop actions and lineup."));
            return null;
        });
    }

    @Test
    public void lineupSelectorStoresPickAndShowsCost() throws Exception {
        newGame();
        // Clicking column A opens a ListBox of piece choices; the test goes on using this ListBox
        // after clicking column B, so one selector serves every column.
        ListBox selector = call(() -> {
            find(Button.class, "A").click();
            return find(ListBox.class, null);
        });
        call(() -> {
            // Seven entries: Empty and six piece types.
            assertEquals(7, selector.getModel().size());
            assertTrue(texts(selector).containsAll(
                    Arrays.asList("Empty", "Peasant", "Conscript", "Spearman", "Archer", "Squire", "Wizard")));
            // Index 4 must select the archer, as the icon check below asserts.
            pick(selector, 4);
            assertEquals("archer_brown", lineupIcon("A"));
            // Seven peasants and an archer: gold, wood, steel, leather, mana
            assertEquals(Arrays.asList("Us:", "x45", "-10", "x25", "-2", "x10", "-0", "x15", "-1", "x9", "-0"),
                         texts(find(Label.class, "Us:").getParent()));

            // Emptying B lowers gold spent from 10 to 9: one peasant costs 1 gold, so with seven
            // peasants at 7 the archer costs 3.
            find(Button.class, "B").click();
            pick(selector, 0);
            assertNull(lineupIcon("B"));
            // Index 2 of the labels under Us: is the gold spent, after the label itself and the
            // gold held.
            assertEquals("-9", texts(find(Label.class, "Us:").getParent()).get(2));
            return null;
        });

        // A click outside the selector closes it and keeps the slot
        call(() -> {
            // Reopens A's selector; the wait below lets its fade-in finish before the outside
            // click.
            find(Button.class, "A").click();
            return null;
        });
        waitFor(() -> selector.getAlpha() > 0.99f);
        call(() -> {
            // The click lands on the popup blocker, so no list entry is chosen and A keeps its
            // archer.
            clickOutside();
            return null;
        });
        // The selector's parent is its window, which is detached once the popup closes.
        waitFor(() -> selector.getParent().getParent() == null);
        assertEquals("archer_brown", call(() -> lineupIcon("A")));
    }

    @Test
    public void endTurnPlacesBothArmiesAndStepsThroughTheTurn() throws Exception {
        newGame();
        // Copy-on-write because the listener adds from the render thread while the test thread
        // reads.
        List<TurnStep> steps = new CopyOnWriteArrayList<>();
        EntityData ed = call(() -> {
            state(TurnStepState.class).addTurnStepListener(steps::add);
            find(Button.class, "End Turn").click();
            // End Turn is disabled within the click itself, before any turn step runs.
            assertFalse(find(Button.class, "End Turn").isEnabled());
            return state(EntityDataState.class).getEntityData();
        });
        TestGameState game = call(() -> state(TestGameState.class));
        // Follows from the lineup test's costs: 45 gold less eight peasants at 1 each is 37, and
        // peasants cost no wood, steel, leather or mana, so those stay at 25, 10, 15 and 9.
        call(() -> {
            // Eight peasants bought and placed on row 0, the computer's first row on row 7
            assertEquals("ResourceCount{gold=37, wood=25, leather=15, steel=10, mana=9}",
                         ed.getComponent(game.getPlayer(), ResourceCount.class).toString());
            assertEquals(8, piecesOnRow(ed, game.getPlayer(), 0).size());
            assertEquals(8, piecesOnRow(ed, game.getEnemy(), 7).size());
            return null;
        });
        // The first End Turn runs Commit, ViewEffects and ViewMoves, then stops at Placement,
        // where input opens again.
        waitFor(() -> steps.contains(TurnStep.Placement));
        assertEquals(Arrays.asList(TurnStep.Commit, TurnStep.ViewEffects, TurnStep.ViewMoves, TurnStep.Placement), steps);
        call(() -> {
            assertTrue(find(Button.class, "End Turn").isEnabled());
            // The Them: gold label must show the computer's spending, 45 less the gold it has
            // left.
            int spent = 45 - ed.getComponent(game.getEnemy(), ResourceCount.class).getGold();
            assertEquals("-" + spent, texts(find(Label.class, "Them:").getParent()).get(2));
            find(Button.class, "End Turn").click();
            return null;
        });
        // The second End Turn adds the same four steps, eight in all.
        waitFor(() -> steps.size() == 8);

        // The computer's second row stands hidden behind its first and is drawn as the shadow
        call(() -> {
            ModelState models = state(ModelState.class);
            for( EntityId id : piecesOnRow(ed, game.getEnemy(), 7) ) {
                // findIn searches the whole piece node, so the sprite may sit at any depth under
                // it.
                assertNotNull(findIn(models.getPieceNode(id), Geometry.class, g -> "shadow".equals(g.getName())));
            }
            for( EntityId id : piecesOnRow(ed, game.getEnemy(), 6) ) {
                assertNotNull(findIn(models.getPieceNode(id), Geometry.class, g -> g.getName().endsWith("_green")));
            }
            return null;
        });
    }

    @Test
    public void rangedOrderTargetsEnemyInColumnAndCancelsOnOwnPiece() throws Exception {
        newGame();
        call(() -> {
            // Column A becomes an archer, so after the first turn it stands at (0, 0), a peasant
            // at (1, 0), and the computer's first row at y 7.
            find(Button.class, "A").click();
            pick(find(ListBox.class, null), 4);
            return null;
        });
        endTurnAndWait();

        BoardState board = call(() -> state(BoardState.class));
        ModelState models = call(() -> state(ModelState.class));
        EntityData ed = call(() -> state(EntityDataState.class).getEntityData());
        TestGameState game = call(() -> state(TestGameState.class));
        // pieceAt throws AssertionError when no piece is there, which call() rethrows on this
        // thread.
        EntityId archer = call(() -> pieceAt(ed, game.getPlayer(), 0, 0));
        EntityId peasant = call(() -> pieceAt(ed, game.getPlayer(), 1, 0));
        EntityId enemy = call(() -> pieceAt(ed, game.getEnemy(), 0, 7));
        Node enemyNode = call(() -> models.getPieceNode(enemy));

        call(() -> {
            // BoardState's cursor handlers are called directly with the piece's node instead of
            // real mouse events; hover passes a null event.
            board.handleCursorEntered(null, archer, models.getPieceNode(archer));
            // Cyan marks hovering an own piece; red marks hovering an enemy while an arrow order
            // waits for its target.
            assertEquals(ColorRGBA.Cyan, halo().getMaterial().getParamValue("Color"));
            orderArrow(board, models, archer);
            board.handleCursorEntered(null, enemy, enemyNode);
            assertEquals(ColorRGBA.Red, halo().getMaterial().getParamValue("Color"));
            // A left click on the enemy in the archer's column sets the target, shown as an icon
            // hung directly on the enemy node.
            board.handleCursorClicked(click(MouseInput.BUTTON_LEFT), enemy, enemyNode);
            assertNotNull(targetIcon(enemyNode));

            // Picking an own piece cancels the order
            orderArrow(board, models, archer);
            // Choosing the peasant next to the archer removes the target icon from the enemy.
            board.handleCursorClicked(click(MouseInput.BUTTON_LEFT), peasant, models.getPieceNode(peasant));
            assertNull(targetIcon(enemyNode));

            orderArrow(board, models, archer);
            board.handleCursorClicked(click(MouseInput.BUTTON_LEFT), enemy, enemyNode);
            // After targeting again, the prompt is back to the normal one.
            assertEquals("Select troop actions and lineup.", find(Label.class, "Select troop actions and lineup.").getText());

            // The order is resolved within this click, so Effect entities aimed at the enemy exist
            // when queried below.
            find(Button.class, "End Turn").click();
            // The arrow hits the target's health, or its armour where it has some
            boolean hit = false;
            // Any arrow-type effect on the enemy counts, whichever stat it changes.
            for( EntityId id : ed.findEntities(Filters.fieldEquals(Effect.class, "target", enemy), Effect.class) ) {
                hit |= ed.getComponent(id, Effect.class).getDamageType() == DamageType.Arrow;
            }
            assertTrue(hit);
            // One shot leaves the archer 3 ammo.
            assertEquals(3, ed.getComponent(archer, Ammo.class).getCount());
            return null;
        });
    }

    @Test
    public void pieceWalkingOffFarEdgeWinsAndEndsTurns() throws Exception {
        newGame();
        TestGameState game = call(() -> state(TestGameState.class));
        // A brown peasant placed straight on the far row, y 7.
        addPiece(true, "peasant", 3, 7);
        call(() -> {
            find(Button.class, "End Turn").click();
            return null;
        });
        // After the win the turn returns to Placement with no End Turn button.
        waitFor(() -> state(TurnStepState.class).getTurnStep() == TurnStep.Placement
                      && find(Button.class, "End Turn") == null);
        assertTrue(call(() -> game.isGameOver() && game.isWinner(game.getPlayer())));

        call(() -> {
            find(Button.class, "Return to Menu").click();
            return null;
        });
        // With the game over, Return to Menu asks a different question from the one asked during
        // play, checked in the next test.
        assertEquals("Really return to main menu?", call(() -> state(OptionPanelState.class).getCurrent().getMessage()));
    }

    @Test
    public void returnToMenuAsksFirstThenEndsGame() throws Exception {
        newGame();
        SinglePlayerState first = call(() -> state(SinglePlayerState.class));
        OptionPanel dialog = call(() -> {
            find(Button.class, "Return to Menu").click();
            return state(OptionPanelState.class).getCurrent();
        });
        assertEquals("Really quit game early?\nProgress will be lost.", dialog.getMessage());
        call(() -> {
            // No closes the dialog and keeps the same SinglePlayerState.
            findIn(dialog.getButtons(), ActionButton.class, b -> "No".equals(b.getText())).click();
            return null;
        });
        waitFor(() -> dialog.getParent() == null);
        assertSame(first, call(() -> state(SinglePlayerState.class)));

        call(() -> {
            find(Button.class, "Return to Menu").click();
            // Yes ends the game; the wait below covers SinglePlayerState leaving and the menu
            // coming back.
            findIn(state(OptionPanelState.class).getCurrent().getButtons(), ActionButton.class,
                   b -> "Yes".equals(b.getText())).click();
            return null;
        });
        waitFor(() -> state(SinglePlayerState.class) == null && state(MainMenuState.class).isEnabled());

        // A new game is a new state object and starts from the all-peasant lineup again, so no
        // pick carries over between games.
        newGame();
        assertNotSame(first, call(() -> state(SinglePlayerState.class)));
        assertEquals("peasant_brown", call(() -> lineupIcon("A")));
    }

    @Test
    public void effectLogWritesEveryNewEffect() throws Exception {
        newGame();
        // Standard output goes to a buffer for this test and is put back in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        List<EntityId> effects = new ArrayList<>();
        try {
            System.setOut(new PrintStream(log, true));
            EntityData ed = call(() -> state(EntityDataState.class).getEntityData());
            // Face to face on the board before the turn ends
            addPiece(true, "peasant", 2, 3);
            addPiece(false, "peasant", 2, 4);
            call(() -> {
                find(Button.class, "End Turn").click();
                // A piece and an effect on it that arrive in the same frame
                EntityId fresh = EntityUtil.createPiece(ed, state(TestGameState.class).getPlayer(), "peasant", "brown",
                                                        new BoardPosition(5, 3), new Visibility(true));
                // With this health effect of -1, three Effect entities exist by the end of the
                // task, as asserted below.
                EntityUtil.createInstantEffect(ed, fresh, EffectType.Health, null, -1);
                // A null filter lists every entity that has an Effect.
                effects.addAll(ed.findEntities(null, Effect.class));
                return null;
            });
            assertEquals(3, effects.size());
            // Each id must appear in EffectLogState's format: Effect:, the id, a space, then the
            // component's toString.
            waitFor(() -> effects.stream().allMatch(id -> log.toString().contains("Effect:" + id + " Effect[")));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void buttonsAndPopupWindowsRunTheirEffects() throws Exception {
        newGame();
        Button a = call(() -> find(Button.class, "A"));
        // Cloned because getLocalTranslation returns the live vector that the press effect moves.
        Vector3f rest = call(() -> a.getLocalTranslation().clone());
        call(() -> {
            assertTrue((Object)a.getEffects().get(Button.EFFECT_PRESS) instanceof ButtonDown);
            assertTrue((Object)a.getEffects().get(Button.EFFECT_RELEASE) instanceof ButtonUp);
            // press() calls the button's MouseEventControl directly, as a real mouse press would.
            press(a, true);
            return null;
        });
        // ButtonDown moves the button by (1, -1); ButtonUp moves it back to rest.
        waitFor(() -> a.getLocalTranslation().distance(rest.add(1, -1, 0)) < 0.01f);
        call(() -> {
            press(a, false);
            return null;
        });
        waitFor(() -> a.getLocalTranslation().distance(rest) < 0.01f);

        ListBox selector = call(() -> {
            a.click();
            return find(ListBox.class, null);
        });
        // The selector's parent is the popup window, which carries a CloseWindow effect as checked
        // below.
        Panel window = (Panel)selector.getParent();
        assertTrue(call(() -> window.getEffects().get(Panel.EFFECT_CLOSE) instanceof CloseWindow));
        waitFor(() -> window.getAlpha() > 0.99f);
        call(() -> {
            // Closing through ModalPanelState starts the fade; the window stays attached until it
            // ends.
            state(ModalPanelState.class).close();
            // Still there while it fades out
            assertNotNull(window.getParent());
            return null;
        });
        // Both detached and fully transparent once the fade has run.
        waitFor(() -> window.getParent() == null && window.getAlpha() < 0.01f);

        // Opening fades it back in
        call(() -> {
            a.click();
            return null;
        });
        waitFor(() -> window.getAlpha() > 0.99f);
    }

    // ---- helpers

    private static <T> T call( Callable<T> c ) throws Exception {
        // A failed assertion is an Error, which would stop the game's render thread
        Future<T> task = app.enqueue(() -> {
            try {
                return c.call();
            } catch( AssertionError e ) {
                // The AssertionError becomes the cause of this Exception, which the Future wraps
                // once more in an ExecutionException; hence getCause().getCause() below.
                throw new Exception(e);
            }
        });
        // Polls instead of blocking on get(), so a stalled render thread fails the test after 30
        // seconds.
        long end = System.currentTimeMillis() + 30000;
        while( !task.isDone() ) {
            assertTrue(System.currentTimeMillis() < end, "the render thread did not run the task");
            Thread.sleep(5);
        }
        try {
            return task.get();
        } catch( ExecutionException e ) {
            // Rethrows the original assertion, so JUnit shows its own message and values.
            if( e.getCause() != null && e.getCause().getCause() instanceof AssertionError ) {
                throw (AssertionError)e.getCause().getCause();
            }
            throw e;
        }
    }

    /**
     * Each check is its own render-thread task, run every 50 ms for up to 30 seconds.
     */
    private static void waitFor( Callable<Boolean> condition ) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while( !call(condition) ) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting");
            Thread.sleep(50);
        }
    }

    /**
     * Returns null when no state of that type is attached, which the tests use to see that a game
     * has ended.
     */
    private static <T extends com.jme3.app.state.AppState> T state( Class<T> type ) {
        return app.getStateManager().getState(type);
    }

    /**
     * Clicking Single Player attaches SinglePlayerState at once; the board and End Turn button
     * appear on later frames.
     */
    private static void newGame() throws Exception {
        waitFor(() -> find(Button.class, "Single Player") != null);
        call(() -> {
            find(Button.class, "Single Player").click();
            assertNotNull(state(SinglePlayerState.class));
            return null;
        });
        waitFor(() -> state(BoardState.class) != null && state(BoardState.class).isEnabled()
                      && find(Button.class, "End Turn") != null);
    }

    /** Puts a piece straight on the board and waits until it is drawn. */
    private static void addPiece( boolean ours, String type, int x, int y ) throws Exception {
        // Created with a BoardPosition directly, not a PendingPosition, so no buying or placement
        // step is involved.
        EntityId id = call(() -> {
            TestGameState game = state(TestGameState.class);
            return EntityUtil.createPiece(state(EntityDataState.class).getEntityData(),
                                          ours ? game.getPlayer() : game.getEnemy(), type, ours ? "brown" : "green",
                                          new BoardPosition(x, y), new Visibility(true));
        });
        // Any RuntimeException from the check, such as before ModelState knows the piece, counts
        // as not ready; the turn must also be at Placement.
        waitFor(() -> {
            try {
                return state(ModelState.class).getPieceNode(id) != null
                       && state(TurnStepState.class).getTurnStep() == TurnStep.Placement;
            } catch( RuntimeException e ) {
                return false;
            }
        });
    }

    private static void endTurnAndWait() throws Exception {
        call(() -> {
            find(Button.class, "End Turn").click();
            return null;
        });
        // Placement marks the turn finished and input open again.
        waitFor(() -> state(TurnStepState.class).getTurnStep() == TurnStep.Placement);
    }

    private static <T extends Spatial> T find( Class<T> type, String text ) {
        // A non-null text is compared after a cast to Label, so type must then be a Label or
        // subclass such as Button; a null text matches the first element of the type.
        return findIn(app.getGuiNode(), type, s -> text == null || text.equals(((Label)s).getText()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Spatial> T findIn( Spatial root, Class<T> type, Predicate<T> match ) {
        // Depth-first, a node before its children; the first match wins.
        if( type.isInstance(root) && match.test((T)root) ) {
            return (T)root;
        }
        if( root instanceof Node ) {
            for( Spatial child : ((Node)root).getChildren() ) {
                T found = findIn(child, type, match);
                if( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts( Spatial root ) {
        List<String> result = new ArrayList<>();
        // Label texts in depth-first order, which the Us: and Them: index checks rely on.
        collectTexts(root, result);
        return result;
    }

    private static void collectTexts( Spatial s, List<String> result ) {
        if( s instanceof Label ) {
            result.add(((Label)s).getText());
        }
        if( s instanceof Node ) {
            for( Spatial child : ((Node)s).getChildren() ) {
                collectTexts(child, result);
            }
        }
    }

    /** The name of the sprite on a lineup button, or null when the slot is empty. */
    private static String lineupIcon( String column ) {
        // Only a geometry whose name ends in _brown counts, so the button's other geometry is
        // skipped.
        Geometry icon = findIn(find(Button.class, column), Geometry.class, g -> g.getName().endsWith("_brown"));
        return icon == null ? null : icon.getName();
    }

    @SuppressWarnings("unchecked")
    private static void pick( ListBox selector, int index ) {
        // Setting the selection alone does nothing; the selector's click commands are run by hand,
        // from a copy so a command that changes the list cannot break the loop.
        selector.getSelectionModel().setSelection(index);
        for( Command<? super ListBox> c : new ArrayList<>((List<Command<? super ListBox>>)selector.getClickCommands()) ) {
            c.execute(selector);
        }
    }

    private static void clickOutside() {
        // PopupState's blocker covers the screen behind the popup
        for( Spatial blocker : app.getGuiNode().getChildren() ) {
            MouseEventControl control = blocker.getControl(MouseEventControl.class);
            if( blocker instanceof Geometry && control != null ) {
                control.mouseButtonEvent(new MouseButtonEvent(0, true, 5, 5), blocker, blocker);
                control.mouseButtonEvent(new MouseButtonEvent(0, false, 5, 5), blocker, blocker);
                return;
            }
        }
        fail("no popup blocker");
    }

    private static void press( Button b, boolean pressed ) {
        // A release away from the button does not click it
        b.getControl(MouseEventControl.class).mouseButtonEvent(new MouseButtonEvent(MouseInput.BUTTON_LEFT, pressed, 0, 0),
                                                              pressed ? b : null, b);
    }

    private static CursorButtonEvent click( int button ) {
        // pressed is false, so this is a release event at screen point (400, 300) on the GUI
        // viewport.
        return new CursorButtonEvent(button, false, app.getGuiViewPort(), null, 400, 300, null);
    }

    private static void orderArrow( BoardState board, ModelState models, EntityId archer ) {
        // Right-clicking the archer opens its action menu; Shoot Arrow puts the board into target
        // mode with its prompt.
        board.handleCursorClicked(click(MouseInput.BUTTON_RIGHT), archer, models.getPieceNode(archer));
        find(ActionButton.class, "Shoot Arrow").click();
        assertNotNull(find(Label.class, "Select an arrow target."));
    }

    private static Geometry halo() {
        // The hover halo is the geometry named hilite under the board root.
        return findIn(state(BoardState.class).getBoardRoot(), Geometry.class, g -> "hilite".equals(g.getName()));
    }

    private static Geometry targetIcon( Node piece ) {
        // Only an icon attached directly to the piece node counts; IconSet names its geometry with
        // the icon: prefix.
        return findIn(piece, Geometry.class, g -> g.getName().startsWith("icon:") && g.getParent() == piece);
    }

    private static List<EntityId> piecesOnRow( EntityData ed, EntityId player, int y ) {
        // Finds pieces on the row in the entity data, then keeps those whose ParentEntity is the
        // given player.
        return ed.findEntities(Filters.fieldEquals(BoardPosition.class, "y", y), BoardPosition.class, ParentEntity.class)
               .stream().filter(id -> ed.getComponent(id, ParentEntity.class).getParent().equals(player))
               .collect(java.util.stream.Collectors.toList());
    }

    private static EntityId pieceAt( EntityData ed, EntityId player, int x, int y ) {
        for( EntityId id : piecesOnRow(ed, player, y) ) {
            if( ed.getComponent(id, BoardPosition.class).getX() == x ) {
                return id;
            }
        }
        // An AssertionError, so call() reports it like any failed assertion.
        throw new AssertionError("no piece at " + x + ", " + y);
    }
}
