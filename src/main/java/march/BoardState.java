/*
 * Runs the player's side of a lane-based board game in the jME GUI. It builds the 8x8 board view,
 * a row of eight lineup buttons with a piece-picker popup, an end-turn and menu panel, and a
 * prompt label, then turns cursor input into entity-system changes. Cursor motion over the board
 * is resolved to an entity id and passed to whichever CursorClickHandler is at the front of
 * handlerStack: the bottom ContextMenuHandler offers ranged actions for the player's own pieces,
 * and choosing one pushes an EntitySelectionHandler that hands the next clicked target to an
 * ActionFactory. Factories stage PieceAction components in pendingActions, keyed by source piece,
 * and endTurn spawns the lineup, writes the staged actions, ends the turn and then resets actions
 * and lineup. initialize must run before onEnable, and ed and currentPlayer must be set before any
 * PieceInfo is built.
 */
package march;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.MouseInput;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Command;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.component.TbtQuadBackgroundComponent;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorListener;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.list.DefaultCellRenderer;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import march.sim.AmmoType;
import march.sim.BoardPosition;
import march.sim.EntityUtil;
import march.sim.ParentEntity;
import march.sim.PendingPosition;
import march.sim.Phase;
import march.sim.PieceAction;
import march.sim.PieceType;
import march.sim.ResourceCount;

/**
 * The scene nodes built in initialize live for the whole life of the state; onDisable only
 * detaches them and onEnable attaches them again, and cleanup releases nothing.
 */
public class BoardState extends BaseAppState {

    /**
     * Scaled and positioned root for the board container, the row labels and the hover halo; the
     * PieceListener sits on it, so every pick under it goes through the handler stack.
     */
    private Node boardRoot = new Node("BoardRoot");

    /**
     * Row labels indexed by y from 0 to 7; getRowLabel returns "?" for any index outside that
     * range instead of indexing past the array.
     */
    private static final String[] ROWS = new String[] {
        "1", "2", "3", "4", "5", "6", "7", "8"};

    private static final String[] COLS = new String[] {
        "A", "B", "C", "D", "E", "F", "G", "H"};

    /**
     * Holds the End Turn button, three blank labels used as spacers, and the Return to Menu
     * button.
     */
    private Container controls;
    private ActionButton endTurnButton;

    /**
     * Index 0 is null and stands for an empty slot, and index 1 is the Peasant used as the default
     * lineup; the selector wraps this same list, so selector indices are indices into this list.
     */
    private List<PieceInfo> availablePieces = new ArrayList<>();
    /**
     * Lineup per board column; a null slot means no piece is spawned in that column when the turn
     * ends.
     */
    private PieceInfo[] selectedPieces = new PieceInfo[8];

    /**
     * One button per column, in the same order as selectedPieces; resetButtons refreshes their
     * icons.
     */
    private Button[] selectionButtons = new Button[8];

    private Container selectorPopup;
    private ListBox selector;

    private EntityData ed;
    /**
     * Only the front handler receives cursor events. The ContextMenuHandler added in the
     * constructor stays at the bottom, and each EntitySelectionHandler pushed by TargetAction
     * removes itself after one click.
     */
    private LinkedList<CursorClickHandler> handlerStack = new LinkedList<>();
    /**
     * Compared against each piece's ParentEntity in isPlayerPiece and used as owner when pieces
     * are created.
     */
    private EntityId currentPlayer;

    /**
     * Entity ids of the pieces spawned for each column by the last endTurn; one still carrying
     * PendingPosition at the next endTurn is removed before a new one is made.
     */
    private EntityId[] pending = new EntityId[8];

    /**
     * One shared halo node, so at most one piece is highlighted at a time; setHighlight moves,
     * recolors and reattaches it.
     */
    private Node hilite;
    private Material hiliteMaterial;

    /**
     * Counts calls to endTurn; once it passes 2 the lineup starts each turn empty.
     */
    private int turnNumber = 0;

    private Label actionText;
    private String defaultActionText = "Select troop actions and lineup.";

    /**
     * At most one staged action per source piece, since each new order for a piece replaces the
     * map entry.
     */
    private Map<EntityId, PieceAction> pendingActions = new HashMap<>();
    private Map<EntityId, Geometry> targetIcons = new HashMap<>(); // target icon by source piece

    private IconSet icons = new IconSet();
    private TurnObserver turnListener = new TurnObserver();
    private ListClickCommand listClickCommand = new ListClickCommand();

    /**
     * Seeds the handler stack so cursor events have a receiver from the start.
     */
    public BoardState() {
        handlerStack.addFirst(new ContextMenuHandler());
    }

    /**
     * Shows a three-button confirmation; only "Yes" does anything, calling the method named exit
     * on SinglePlayerState, while "No" and "Cancel" are empty actions that just close the panel.
     */
    public void endGame() {

        String msg;
        if (getState(TestGameState.class).isGameOver()) {
            msg = "Really return to main menu?";
        } else {
            msg = "Really quit game early?\nProgress will be lost.";
        }

        getState(OptionPanelState.class).show(
                "Return to Main Menu", msg,
                new Action[] {
                    new CallMethodAction("Yes", getState(SinglePlayerState.class), "exit"),
                    new EmptyAction("No"),
                    new EmptyAction("Cancel")
                });
    }

    /**
     * The order of steps matters: new pieces are placed and staged actions written before
     * TestGameState.endTurn runs, and the actions are only removed and replaced afterwards.
     */
    public void endTurn() {

        // Place new units
        ed = getState(EntityDataState.class).getEntityData();
        currentPlayer = getState(TestGameState.class).getPlayer();
        for( int i = 0; i < selectedPieces.length; i++ ) {
            // A column that had a pending piece still carrying PendingPosition loses that entity;
            // pending[i] is then cleared whether or not the slot holds a new selection.
            if( pending[i] != null ) {
                if( ed.getComponent(pending[i], PendingPosition.class) != null ) {
                    // the piece didn't finish being placed, so remove it
                    ed.removeEntity(pending[i]);
                }
            }

            pending[i] = null;
            PieceInfo info = selectedPieces[i];
            if( info == null ) {
                continue;
            }

            // For example, an Archer in slot 3 creates a brown archer entity with
            // PendingPosition(3, 0), and its id is remembered in pending[3] for the next turn's
            // check.
            pending[i] = EntityUtil.createPiece(ed, currentPlayer, info.model, "brown",
                                            new PendingPosition(i, 0));
        }

        // Commit any actions
        for( Map.Entry<EntityId, PieceAction> e : pendingActions.entrySet() ) {
            // Each staged order becomes a PieceAction component on its source piece.
            ed.setComponent(e.getKey(), e.getValue());

            // The order is committed, so its target icon goes.
            clearIcon(e.getKey());
        }

        // End the turn
        getState(TestGameState.class).endTurn();

        // Clear out all actions
        for( Map.Entry<EntityId, PieceAction> e : pendingActions.entrySet() ) {
            ed.removeComponent(e.getKey(), PieceAction.class);

            // Set a melee attack as the default for everything but wizards
            // so they keep attacking one another no matter what.
            if( "wizard".equals(getType(e.getKey())) ) {
                continue;
            }

            ed.setComponent(e.getKey(), new PieceAction("meleeAttack", Phase.PreMove, null));
        }
        pendingActions.clear();


        // After the first and second calls turnNumber is 1 and 2, so the lineup is refilled with
        // peasants; from the third call on it is 3 or more and every slot is emptied.
        turnNumber++;
        if( turnNumber > 2 ) {
            // Start with an empty lineup
            for( int i = 0; i < 8; i++ ) {
                selectedPieces[i] = null;
            }
        } else {
            // Select peasants for the early turns
            for( int i = 0; i < 8; i++ ) {
                // Index 1 is the Peasant entry, because index 0 holds the null "empty" entry.
                selectedPieces[i] = availablePieces.get(1);
            }
        }

        // Brings the button icons and the reported lineup cost in line with the lineup just set.
        resetButtons();
    }

    /**
     * Maps 0 to "A" through 7 to "H"; any other value, such as -1 or 8, gives "?".
     */
    public String getColLabel( int x ) {
        if( x < 0 || x > 7 ) {
            return "?";
        }
        return COLS[x];
    }

    public String getRowLabel( int y ) {
        if( y < 0 || y > 7 ) {
            return "?";
        }
        return ROWS[y];
    }

    /**
     * Column letter first, then row number; for example x = 2, y = 4 gives "C5".
     */
    public String getCellLabel( int x, int y ) {
        return getColLabel(x) + getRowLabel(y);
    }

    public Node getBoardRoot() {
        return boardRoot;
    }

    /**
     * Matches the 800 by 800 preferred size given to the grid panel in initialize, in board units
     * before the 0.75 scale.
     */
    public int getBoardSize() {
        return 800;
    }

    @Override
    protected void initialize(Application app) {

        GuiGlobals globals = GuiGlobals.getInstance();

        // Get the player stuff
        ed = getState(EntityDataState.class).getEntityData();
        currentPlayer = getState(TestGameState.class).getPlayer();

        // Create the hilite node
        Mesh mesh = new Quad(80, 80);
        // An 80 by 80 quad whose halo texture marks the hovered piece; it is shifted 8 units left
        // and down relative to the piece's origin.
        Geometry hiliteGeom = new Geometry("hilite", mesh);
        Texture halo = globals.loadTexture("Interface/round-halo.png", false, false);
        hiliteMaterial = globals.createMaterial(halo, false).getMaterial();
        // Alpha blending lets the transparent parts of the halo texture show the board and piece
        // beneath it.
        hiliteMaterial.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        hiliteMaterial.setColor("Color", ColorRGBA.Cyan);
        hiliteGeom.setMaterial(hiliteMaterial);
        hilite = new Node();
        hilite.attachChild(hiliteGeom);
        hiliteGeom.move(-8,-8,0);

        // The text that sets the currently selected action text
        actionText = new Label(defaultActionText);
        // Lemur panels hang down from their translation, so putting the label at its own preferred
        // height places its bottom edge at the bottom of the screen; z 200 keeps it in front.
        Vector3f pref = actionText.getPreferredSize();
        actionText.setLocalTranslation(0, pref.y, 200);
        // The label is widened to the whole camera width so that center alignment centers the text
        // on the screen.
        pref.x = app.getCamera().getWidth();
        actionText.setPreferredSize(pref);
        actionText.setTextHAlignment(HAlignment.Center);

        // Create the control panel
        controls = new Container();
        // Kept so TurnObserver can enable, disable or remove it as turn steps change.
        endTurnButton = controls.addChild(new ActionButton(new EndTurn()));
        controls.addChild(new Label(""));
        controls.addChild(new Label(""));
        controls.addChild(new Label(""));
        controls.addChild(new ActionButton(new CallMethodAction("Return to Menu", this, "endGame")));
        controls.setLocalTranslation(0, 500, 0);

        // Create the actual board
        Container board = new Container();
        // One listener on the root catches cursor events for every piece and panel attached below
        // it.
        CursorEventControl.addListenersToSpatial(boardRoot, new PieceListener());

        Panel p = board.addChild(new Panel());
        Texture grid = globals.loadTexture("Interface/grid.png", false, false);
        p.setBackground(new QuadBackgroundComponent(grid));
        // Eight columns of 100 units each make up the 800-unit grid.
        p.setPreferredSize(new Vector3f(800, 800, 0));

        globals.loadTexture("Interface/holding.png", false, false);
        Texture recessedCell = globals.loadTexture("Interface/recessed-cell.png", false, false);

        // Lays the eight lineup buttons out in one row along X beneath the grid.
        Container bottom = board.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));

        ModelState models = getState(ModelState.class);

        // The leading null gives the selector an "Empty" entry; each other entry's constructor
        // creates and removes a temporary entity to read its cost.
        PieceInfo[] types = new PieceInfo[] {
            null,
            new PieceInfo("Peasant", "peasant"),
            new PieceInfo("Conscript", "conscript"),
            new PieceInfo("Spearman", "spearman"),
            new PieceInfo("Archer", "archer"),
            new PieceInfo("Squire", "squire"),
            new PieceInfo("Wizard", "wizard"),
        };
        availablePieces.addAll(Arrays.asList(types));

        String pieceColor = "brown";
        for( PieceInfo pi : availablePieces ) {
            if( pi == null ) {
                continue;
            }
            // Template names are the model plus the color, for example "archer_brown"; the icon
            // wraps a clone so the template itself is never attached.
            pi.template = models.getTemplate(pi.model + "_" + pieceColor);
            SpatialComponent sc = new SpatialComponent(pi.template.clone());
            sc.setHAlignment(HAlignment.Center);
            sc.setVAlignment(VAlignment.Center);
            pi.icon = sc;
        }

        // Set the defaults to be the default "peasants"
        for( int i = 0; i < 8; i++ ) {
            selectedPieces[i] = availablePieces.get(1);
        }
        // Create a button for each column and set the icon
        for( int i = 0; i < 8; i++ ) {
            // Each button shows its column letter, and its ClickHandler remembers the slot index
            // it edits.
            Button b = bottom.addChild(new Button(getColLabel(i)));
            b.addClickCommands(new ClickHandler(i));
            selectionButtons[i] = b;
            if( selectedPieces[i] != null ) {
                // The icon is cloned because a single spatial component can only sit on one
                // button.
                b.setIcon( selectedPieces[i].icon.clone() );
            }

            b.setBackground(new QuadBackgroundComponent(recessedCell));
            // Eight 100-unit buttons give the same 800-unit width as the grid, so each button sits
            // under its column.
            b.setPreferredSize(new Vector3f(100, 100, 1));
        }

        // Create the labels
        for( int i = 0; i < 8; i++ ) {
            Label l = new Label(getRowLabel(i));
            pref = l.getPreferredSize();
            // Each label sits 5 units left of the board; its y of i*100+100 places its top edge at
            // the top of row i, so row 0 ("1") is the bottom band of the grid and row 7 the top
            // one.
            l.setLocalTranslation(-pref.x-5, i*100+100, 1);
            boardRoot.attachChild(l);
        }

        // An arbitrary number to make it all fit
        float scale = 0.75f;
        Camera cam = app.getCamera();

        pref = board.getPreferredSize();
        // Centers the board on screen; for example, with a 1280 by 720 camera and a board
        // preferred size of 800 by 900, x = 640 - 300 = 340 and y = 360 + 337.5 = 697.5.
        boardRoot.setLocalTranslation(cam.getWidth() * 0.5f - pref.x * 0.5f * scale,
                                      cam.getHeight() * 0.5f + pref.y * 0.5f * scale, 0);

        // The root drops by the grid height and the board rises by the same amount in local units,
        // so the grid spans local y 0 to 800 with the root at its bottom-left corner, while the
        // board's top stays where the line above put it.
        boardRoot.move(0, -p.getPreferredSize().y * scale, 0);
        board.move(0, p.getPreferredSize().y, 0);

        boardRoot.setLocalScale(scale);
        boardRoot.attachChild(board);

        // Create the selection popup
        selectorPopup = new Container();
        // A nine-patch background built from the recessed-cell texture, using the 5 to 95 pixel
        // insets as the stretchable middle.
        selectorPopup.setBackground(TbtQuadBackgroundComponent.create(recessedCell, 1, 5, 5, 95, 95,
                                        0.1f, false));

        // The list model wraps availablePieces itself, so a selection index from the ListBox
        // indexes straight into availablePieces.
        selector = selectorPopup.addChild(new ListBox(VersionedList.wrap(availablePieces)));
        selector.setCellRenderer(new PieceInfoCellRenderer());
        // Shows all seven entries at once, the "Empty" entry included, so the list never needs to
        // scroll.
        selector.setVisibleItems(availablePieces.size());
        selector.addClickCommands(listClickCommand);
    }

    /**
     * Rebuilds every button icon from the lineup and sums the cost of the chosen pieces; for
     * example, eight peasants report eight times the peasant cost, and an empty lineup reports a
     * fresh ResourceCount.
     */
    protected void resetButtons() {

        // Update the buttons
        ResourceCount currentCost = new ResourceCount();
        for( int i = 0; i < 8; i++ ) {
            Button b = selectionButtons[i];
            if( selectedPieces[i] == null ) {
                b.setIcon(null);
                continue;
            }

            // Update the button icon
            b.setIcon( selectedPieces[i].icon.clone() );

            // Tally the cost
            currentCost = currentCost.add(selectedPieces[i].cost);
        }

        // The total is handed over as the player's deltas, so the lineup cost shows before any
        // piece is actually created.
        getState(ResourceCountState.class).setPlayerDeltas(currentCost);
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        ((Main)getApplication()).getGuiNode().attachChild(boardRoot);
        ((Main)getApplication()).getGuiNode().attachChild(controls);
        ((Main)getApplication()).getGuiNode().attachChild(actionText);
        getState(TurnStepState.class).addTurnStepListener(turnListener);
    }

    @Override
    protected void onDisable() {
        // TurnStepState is looked up first because it may already be gone when this state is
        // disabled.
        if( getState(TurnStepState.class) != null ) {
            getState(TurnStepState.class).removeTurnStepListener(turnListener);
        }
        boardRoot.removeFromParent();
        controls.removeFromParent();
        actionText.removeFromParent();
    }

    /**
     * True only for a piece whose ParentEntity points at currentPlayer; a null id, a piece without
     * a parent, or an enemy piece all give false.
     */
    protected boolean isPlayerPiece( EntityId piece ) {
        if( piece == null ) {
            return false;
        }

        ParentEntity parent = ed.getComponent(piece, ParentEntity.class);
        if( parent == null ) {
            return false;
        }

        return Objects.equals(parent.getParent(), currentPlayer);
    }

    /**
     * Only the front handler of the stack sees the event, so while an EntitySelectionHandler is
     * pushed the context menu handler beneath it gets nothing.
     */
    protected void handleCursorClicked( CursorButtonEvent event, EntityId target, Spatial spatial ) {
        CursorClickHandler handler = handlerStack.getFirst();
        if( handler != null ) {
            handler.cursorClicked( event, target, spatial );
        }
    }

    protected void handleCursorEntered( CursorMotionEvent event, EntityId target, Spatial spatial ) {
        CursorClickHandler handler = handlerStack.getFirst();
        if( handler != null ) {
            handler.cursorEntered( event, target, spatial );
        }
    }

    protected void handleCursorExited( CursorMotionEvent event, EntityId target, Spatial spatial ) {
        CursorClickHandler handler = handlerStack.getFirst();
        if( handler != null ) {
            handler.cursorExited( event, target, spatial );
        }
    }

    /**
     * Takes the part of the PieceType string before the first underscore; for example,
     * "archer_brown" gives "archer", a string without an underscore comes back whole, and a
     * missing PieceType gives null.
     */
    protected String getType( EntityId target ) {

        PieceType type = ed.getComponent(target, PieceType.class);
        System.out.println("Model:" + type);
        if( type == null ) {
            return null;
        }
        return type.getType().split("_")[0];
    }

    protected boolean hasAmmo( EntityId target, AmmoType type ) {
        return EntityUtil.hasAmmo( ed, target, type );
    }

    /**
     * The world position is turned into boardRoot-local coordinates because the halo is a child of
     * the scaled boardRoot; the small negative z keeps it behind the piece.
     */
    protected void setHighlight( Spatial spatial, ColorRGBA color ) {

        // Attach the hilite to the board root
        Vector3f loc = spatial.getWorldTranslation();
        System.out.println("World location:" + loc + "   spatial:" + spatial);
        loc = boardRoot.worldToLocal(loc, null);
        System.out.println("board relative:" + loc);

        hilite.setLocalTranslation(loc);
        hilite.move(0, 0, -0.1f);
        hiliteMaterial.setColor("Color", color);
        boardRoot.attachChild(hilite);
    }

    protected void clearHighlight() {
        // Detaching is all it takes to hide the halo, and it does nothing when the halo isn't
        // attached.
        hilite.removeFromParent();
    }

    /**
     * x and y choose a cell in the IconSet atlas. The icon is tracked by the source piece, so two
     * sources that target the same piece each keep their own icon.
     */
    protected void setIcon( EntityId source, EntityId target, int x, int y ) {

        // The icon hangs off the target's model node, so it moves and disappears with that piece.
        Node piece = getState(ModelState.class).getPieceNode(target);
        // The atlas template is shared, so each icon is a clone, enlarged and offset a little from
        // the piece's origin.
        Geometry geom = icons.getIconTemplate(x, y).clone();
        geom.setLocalScale(1.5f);
        geom.move(4, 8, 0);
        targetIcons.put(source, geom);
        piece.attachChild(geom);
    }

    /**
     * Drops the map entry and detaches the geometry; a source with no icon is a no-op.
     */
    protected void clearIcon( EntityId source ) {
        Geometry geom = targetIcons.remove(source);
        if( geom != null ) {
            geom.removeFromParent();
        }
    }

    /**
     * A context-menu entry that, when chosen, starts a target selection for one source piece.
     */
    private class TargetAction extends Action {

        private EntityId source;
        private int column;
        private ActionFactory actionFactory;

        public TargetAction( String name, EntityId source, ActionFactory actionFactory ) {
            super(name);

            this.source = source;
            this.actionFactory = actionFactory;

            // The column is read from the source's BoardPosition when the menu is built, so the
            // source must have one; it limits which targets get the red hover halo.
            this.column = ed.getComponent(source, BoardPosition.class).getX();
        }

        @Override
        public void execute( Button b ) {
            System.out.println( "Click:" + this + "  column:" + column );
            handlerStack.addFirst(new EntitySelectionHandler(column, source, actionFactory));
            actionText.setText(actionFactory.getActionPrompt());

            getState(ModalPanelState.class).close();
        }
    }

    /**
     * The bottom handler on the stack: it highlights the player's pieces that have a ranged action
     * and opens their action menu on right click.
     */
    private class ContextMenuHandler implements CursorClickHandler {

        @Override
        public void cursorClicked(CursorButtonEvent event, EntityId target, Spatial spatial) {

            System.out.println("click:" + event + "  isPlayer:" + isPlayerPiece(target));
            // Check to make sure it is a right click
            if( event.getButtonIndex() != MouseInput.BUTTON_RIGHT ) {
                return;
            }

            if( !isPlayerPiece(target) ) {
                return;
            }

            String type = getType(target);
            System.out.println("type:" + type);

            // Stays null for a spearman or archer without ammo, which ends at the empty check
            // below; any other type returns through the default branch.
            List<TargetAction> actions = null;
            switch( type ) {
                case "spearman":
                    if( hasAmmo(target, AmmoType.Spears ) ) {
                        actions = Arrays.asList(new TargetAction("Throw Spear", target, new SpearActionFactory()));
                    }
                    break;
                case "archer":
                    if( hasAmmo(target, AmmoType.Arrows ) ) {
                        actions = Arrays.asList(new TargetAction("Shoot Arrow", target, new ArrowActionFactory()));
                    }
                    break;
                case "wizard":
                    // Wizards get all three spells with no ammo check.
                    actions = Arrays.asList(new TargetAction("Cast Magic Missile", target, new SpellActionFactory("magic missile")),
                                            new TargetAction("Cast Fire Ball", target, new SpellActionFactory("fire ball")),
                                            new TargetAction("Cast Fire Rain", target, new SpellActionFactory("fire rain")));
                    break;
                default:
                    return;
            }

            if( actions == null || actions.isEmpty() ) {
                return;
            }

            Container menu = new Container(new ElementId("popup.menu.container"));
            for( Action a : actions ) {
                menu.addChild(new ActionButton(a, new ElementId("popup.menu.button")));
            }

            // Move it to the cursor location
            Vector3f loc = new Vector3f(event.getX(), event.getY(), 100);

            Vector3f pref = menu.getPreferredSize();
            // A top above the screen is clamped to the screen height; a menu that would run below
            // 0 is raised so its bottom lands at 0, for example a click at y = 20 with a 60-unit
            // menu puts the top at 60.
            if( loc.y > getApplication().getCamera().getHeight() ) {
                loc.y = getApplication().getCamera().getHeight();
            } else if( loc.y - pref.y < 0 ) {
                loc.y = pref.y;
            }

            menu.setLocalTranslation(loc);

            getState(ModalPanelState.class).show(menu);
            // The hover halo is removed once the menu is shown.
            clearHighlight();
        }

        @Override
        public void cursorEntered(CursorMotionEvent event, EntityId target, Spatial spatial) {
            System.out.println("Entered:" + target + "  isPlayer:" + isPlayerPiece(target));

            // Respond if it is the player's unit
            if( !isPlayerPiece(target) ) {
                return;
            }

            // Check for any actions with this unit
            String type = getType(target);
            switch( type ) {
                case "wizard":
                    // Wizards always have spells available
                    break;
                case "spearman":
                    if( !hasAmmo(target, AmmoType.Spears ) ) {
                        return;
                    }
                    break;
                case "archer":
                    if( !hasAmmo(target, AmmoType.Arrows ) ) {
                        return;
                    }
                    break;
                default:
                    return;
            }

            setHighlight(spatial, ColorRGBA.Cyan);
        }

        @Override
        public void cursorExited(CursorMotionEvent event, EntityId target, Spatial spatial) {
            System.out.println("Exited:" + target + "  isPlayer:" + isPlayerPiece(target));
            // Cleared on any exit, whether or not this handler set the halo.
            clearHighlight();
        }
    }

    /**
     * Contract for entries on handlerStack; cursorClicked may receive a null target when the press
     * happened over no entity.
     */
    private interface CursorClickHandler {
        public void cursorClicked( CursorButtonEvent event, EntityId target, Spatial spatial );
        public void cursorEntered( CursorMotionEvent event, EntityId target, Spatial spatial );
        public void cursorExited( CursorMotionEvent event, EntityId target, Spatial spatial );
    }

    /**
     * getActionPrompt supplies the text shown while choosing; createAction receives the source and
     * the clicked target, which may be null.
     */
    private interface ActionFactory {
        public String getActionPrompt();
        public void createAction( EntityId source, EntityId target );
    }

    /**
     * Only logs the chosen source and target; nothing is staged.
     */
    private class TestActionFactory implements ActionFactory {

        private String name;

        public TestActionFactory( String name ) {
            this.name = name;
        }

        @Override
        public String getActionPrompt() {
            return "Select a " + name + " target.";
        }

        @Override
        public void createAction( EntityId source, EntityId target ) {
            System.out.println("Test:" + name + " source:" + source + "  target:" + target);
        }
    }

    /**
     * Stages an arrow shot at an enemy in the source's column.
     */
    private class ArrowActionFactory implements ActionFactory {

        @Override
        public String getActionPrompt() {
            return "Select an arrow target.";
        }

        @Override
        public void createAction( EntityId source, EntityId target ) {
            System.out.println("Arrow source:" + source + "  target:" + target);

            // Need to remove any old one for this source
            PieceAction existing = pendingActions.remove(source);
            if( existing != null ) {
                System.out.println("Removing existing action:" + existing);
                clearIcon(source);
            }

            if( target == null ) {
                System.out.println("Old action canceled.");
                return;
            }

            // Can't target your own guys
            if( isPlayerPiece(target) ) {
                System.out.println("Old action canceled.");
                return;
            }

            // Get the position, right now we can only target
            // enemies in the same lane
            BoardPosition targetPos = ed.getComponent(target, BoardPosition.class);
            BoardPosition pos = ed.getComponent(source, BoardPosition.class);
            // The target must be in the same column as the source's current position.
            if( pos.getX() != targetPos.getX() ) {
                System.out.println("Old action canceled.");
                return;
            }

            // We'll sample the target's position and shoot at it
            PieceAction action = new PieceAction("arrowAttack", Phase.PreMove, targetPos);
            pendingActions.put(source, action);
            setIcon(source, target, 0, 1);
        }
    }

    /**
     * Stages a spear throw with the same cancel-then-validate steps as the arrow factory.
     */
    private class SpearActionFactory implements ActionFactory {

        @Override
        public String getActionPrompt() {
            return "Select a spear target.";
        }

        @Override
        public void createAction( EntityId source, EntityId target ) {
            System.out.println("Spear source:" + source + "  target:" + target);

            // Need to remove any old one for this source
            PieceAction existing = pendingActions.remove(source);
            if( existing != null ) {
                System.out.println("Removing existing action:" + existing);
                clearIcon(source);
            }

            if( target == null ) {
                System.out.println("Old action canceled.");
                return;
            }

            // Can't target your own guys
            if( isPlayerPiece(target) ) {
                System.out.println("Old action canceled.");
                return;
            }

            // Get the position, right now we can only throw spears
            // at enemies in the same lane
            BoardPosition targetPos = ed.getComponent(target, BoardPosition.class);
            BoardPosition pos = ed.getComponent(source, BoardPosition.class);
            if( pos.getX() != targetPos.getX() ) {
                System.out.println("Old action canceled.");
                return;
            }

            // We'll sample the target's position and 'throw' at it
            PieceAction action = new PieceAction("spearAttack", Phase.PreMove, targetPos);
            pendingActions.put(source, action);
            // Spears use atlas cell (1, 1) for their target icon.
            setIcon(source, target, 1, 1);
        }
    }

    /**
     * Stages one named spell against an enemy in the source's column.
     */
    private class SpellActionFactory implements ActionFactory {

        private String name;

        public SpellActionFactory( String name ) {
            this.name = name;
        }

        @Override
        public String getActionPrompt() {
            return "Select a " + name + " target.";
        }

        /**
         * Follows the same cancel-then-validate rules as the other factories. The action name is
         * "cast " plus the spell name, and each spell picks the icon cell of its damage type.
         */
        @Override
        public void createAction( EntityId source, EntityId target ) {
            System.out.println("Spell:" + name + " source:" + source + "  target:" + target);

            // Need to remove any old one for this source
            PieceAction existing = pendingActions.remove(source);
            if( existing != null ) {
                System.out.println("Removing existing action:" + existing);
                clearIcon(source);
            }

            if( target == null ) {
                System.out.println("Old action canceled.");
                return;
            }

            // Can't target your own guys
            if( isPlayerPiece(target) ) {
                System.out.println("Old action canceled.");
                return;
            }

            // Get the position, right now we can only target
            // enemies in the same lane
            BoardPosition targetPos = ed.getComponent(target, BoardPosition.class);
            BoardPosition pos = ed.getComponent(source, BoardPosition.class);
            if( pos.getX() != targetPos.getX() ) {
                System.out.println("Old action canceled.");
                return;
            }

            // We'll sample the target's position and cast at it
            PieceAction action = new PieceAction("cast " + name, Phase.PreMove, targetPos);
            pendingActions.put(source, action);
            // Any spell name not listed falls back to atlas cell (0, 1).
            switch( name ) {
                case "magic missile":
                    setIcon(source, target, 2, 1);
                    break;
                case "fire ball":
                    setIcon(source, target, 3, 1);
                    break;
                case "fire rain":
                    setIcon(source, target, 3, 1);
                    break;
                default:
                    setIcon(source, target, 0, 1);
            }
        }
    }

    /**
     * One-shot handler for choosing a target; the column only decides the hover halo, since the
     * factory checks the column again from the source's current position.
     */
    private class EntitySelectionHandler implements CursorClickHandler {

        private int column;
        private EntityId source;
        private ActionFactory actionFactory;

        public EntitySelectionHandler( int column, EntityId source, ActionFactory actionFactory ) {
            this.column = column;
            this.source = source;
            this.actionFactory = actionFactory;
        }

        @Override
        public void cursorClicked(CursorButtonEvent event, EntityId target, Spatial spatial) {
            System.out.println("Clicked on target:" + target + "  spatial:" + spatial);
            actionFactory.createAction(source, target);

            handlerStack.remove(this);
            actionText.setText(defaultActionText);
            clearHighlight();
        }

        @Override
        public void cursorEntered(CursorMotionEvent event, EntityId target, Spatial spatial) {
            System.out.println("Entered:" + target + "  isPlayer:" + isPlayerPiece(target));

            // Can't target your own guys
            if( isPlayerPiece(target) ) {
                return;
            }

            BoardPosition pos = ed.getComponent(target, BoardPosition.class);
            if( pos == null ) {
                return;
            }

            if( pos.getX() == column ) {
                // Valid target
                setHighlight(spatial, ColorRGBA.Red);
            }
        }

        @Override
        public void cursorExited(CursorMotionEvent event, EntityId target, Spatial spatial) {
            System.out.println("Exited:" + target + "  isPlayer:" + isPlayerPiece(target));
            clearHighlight();
        }
    }

    /**
     * Opens the piece selector above the lineup button of one column.
     */
    private class ClickHandler implements Command<Button> {
        private int index;
        public ClickHandler( int index ) {
            this.index = index;
        }
        public void execute( Button b ) {
            // Position the popup above it
            Vector3f loc = b.getWorldTranslation().clone();
            float scale = boardRoot.getLocalScale().x;
            loc.addLocal(0, selectorPopup.getPreferredSize().y * scale, selectorPopup.getPreferredSize().z);
            loc.addLocal(0, 0, 100);
            selectorPopup.setLocalTranslation(loc);
            selectorPopup.setLocalScale(scale);

            System.out.println( "current selected piece:" + selectedPieces[index] );
            // indexOf compares against the exact entries in the list; an empty slot finds the null
            // entry at index 0, so "Empty" is preselected, and only a piece missing from the list
            // clears the selection.
            int type = availablePieces.indexOf(selectedPieces[index]);
            System.out.println("Setting selectio nto:" + type);
            if( type < 0 ) {
                selector.getSelectionModel().clear();
            } else {
                selector.getSelectionModel().setSelection(type);
            }

            // A fresh CloseHandler per opening serves both as the modal close callback and as a
            // list click command; it unregisters itself from the list when it runs.
            Command<Panel> closeHandler = new CloseHandler(index);
            getState(ModalPanelState.class).show(selectorPopup, closeHandler);
            selector.addClickCommands(closeHandler);
        }
    }

    /**
     * Closes the popup and writes the list selection into the slot it was created for.
     */
    private class CloseHandler implements Command<Panel> {
        private int index;
        public CloseHandler( int index ) {
            this.index = index;
        }
        public void execute( Panel p ) {
            System.out.println( "Clickeroony" );
            getState(ModalPanelState.class).close();
            Integer selected = selector.getSelectionModel().getSelection();
            // No selection empties the slot; otherwise the index maps straight into
            // availablePieces, for example index 4 gives the Archer.
            if( selected == null ) {
                selectedPieces[index] = null;
            } else {
                selectedPieces[index] = availablePieces.get(selected);
            }
            resetButtons();
            selector.removeClickCommands(this);
        }
    }

    /**
     * Draws the null entry as "Empty" with no icon, and each piece with its name and a
     * left-aligned clone of its icon.
     */
    private class PieceInfoCellRenderer extends DefaultCellRenderer<PieceInfo> {

        @Override
        public Panel getView( PieceInfo value, boolean selected, Panel existing ) {
            Button result = (Button)super.getView(value, selected, existing);
            result.setText(value == null ? "Empty" : value.name);
            result.setTextVAlignment(VAlignment.Center);
            // A black background at 0.1 alpha, giving each cell a faint tint.
            result.setBackground(new QuadBackgroundComponent(new ColorRGBA(0,0,0,0.1f)));

            if( value == null ) {
                result.setIcon(null);
            } else {
                SpatialComponent icon = value.icon.clone();
                icon.setHAlignment(HAlignment.Left);
                icon.setVAlignment(VAlignment.Center);
                result.setIcon(icon);
            }

            return result;
        }
    }

    /**
     * Turns raw cursor events on the board into entity-level enter, exit and click calls, tracking
     * the piece under the cursor between events.
     */
    private class PieceListener implements CursorListener {

        private EntityId pieceId;
        private Spatial pieceSpatial;

        private Vector2f downLocation = new Vector2f();
        private Vector2f upLocation = new Vector2f();

        /**
         * Moving to the same spatial does nothing; otherwise the old piece gets an exit, then the
         * new one an enter, and a null id leaves no current piece.
         */
        protected void setPiece( CursorMotionEvent event, Spatial s, Long id ) {
            if( pieceSpatial == s ) {
                return;
            }

            if( pieceId != null ) {
                handleCursorExited( event, pieceId, pieceSpatial );
            }
            pieceSpatial = s;
            System.out.println("Piece spatial:" + s);
            if( id != null ) {
                pieceId = new EntityId(id);
                handleCursorEntered( event, pieceId, pieceSpatial );
            } else {
                pieceId = null;
            }
        }

        @Override
        public void cursorButtonEvent(CursorButtonEvent event, Spatial target, Spatial capture) {

            // A release counts as a click only within 4 pixels of the press: the distance squared
            // must be under 16, so down (100,100) and up (103,102) gives 13 and clicks, while up
            // (104,100) gives 16 and does not.
            if( event.isPressed() ) {
                downLocation.set(event.getX(), event.getY());
            } else {
                // If the up is really close to the down then it's a click
                upLocation.set(event.getX(), event.getY());
                if( upLocation.distanceSquared(downLocation) < 16 ) {
                    // The click goes to the piece last set by cursor motion, which may be null.
                    handleCursorClicked(event, pieceId, pieceSpatial);
                }
            }
        }

        /**
         * Entering and leaving pieces is tracked in cursorMoved, so these callbacks stay empty.
         */
        @Override
        public void cursorEntered(CursorMotionEvent event, Spatial target, Spatial capture) {
        }

        @Override
        public void cursorExited(CursorMotionEvent event, Spatial target, Spatial capture) {
        }

        @Override
        public void cursorMoved(CursorMotionEvent event, Spatial target, Spatial capture) {

            // Only a pick that hits something is examined; motion with no collision leaves the
            // current piece as it is.
            if( event.getCollision() != null ) {
                Spatial found = null;
                Long id = null;
                // Walks up from the hit geometry through its parents to the first spatial carrying
                // "entityId" user data; if none has it, found and id both end up null.
                for( Spatial s = event.getCollision().getGeometry(); s != null; s = s.getParent() ) {
                    id = s.getUserData("entityId");
                    if( id != null ) {
                        // We found what it was
                        found = s;
                        break;
                    }
                }

                setPiece(event, found, id);
                return;
            }
        }
    }

    /**
     * The button's action; TurnObserver disables it during the Commit step.
     */
    private class EndTurn extends Action {
        public EndTurn() {
            super("End Turn");
        }
        public void execute( Button source ) {
            endTurn();
        }
    }

    /**
     * Entries are compared by identity, both by indexOf and by the selector.
     */
    private class PieceInfo {
        String name;
        String model;
        ResourceCount cost;
        Spatial template;
        SpatialComponent icon;

        public PieceInfo( String name, String model ) {
            this.name = name;
            this.model = model;
            // Make a temp piece to find the cost
            EntityId temp = EntityUtil.createPiece(ed, currentPlayer, model, "brown");
            cost = ed.getComponent(temp, ResourceCount.class);
            ed.removeEntity(temp);
        }
    }

    /**
     * Only logs list clicks; closing the popup is the CloseHandler's job.
     */
    private class ListClickCommand implements Command<ListBox> {
        public void execute( ListBox list ) {
            System.out.println("CLICK!");
        }
    }

    /**
     * Placement re-enables End Turn unless the game is over, when the button is taken out of the
     * panel and nothing here adds it back; Commit disables it, and every other step leaves it
     * unchanged.
     */
    private class TurnObserver implements TurnStepListener {
        @Override
        public void turnStepChanged(TurnStep step) {
            switch( step ) {
                case Placement:
                    if( getState(TestGameState.class).isGameOver() ) {
                        controls.removeChild(endTurnButton);
                        return;
                    }
                    endTurnButton.setEnabled(true);
                    break;
                case Commit:
                    endTurnButton.setEnabled(false);
                    break;
            }
        }
    }
}
