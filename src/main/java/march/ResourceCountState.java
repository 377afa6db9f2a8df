/*
 * Shows resource totals for the player and the enemy as two labelled panels placed to the left of
 * the game board. When enabled it watches the Name and ResourceCount components of both entities
 * and registers for turn steps. Each frame, player changes overwrite the player panel's counts.
 * Enemy changes are shown only as amounts spent, measured against the counts from the last commit,
 * and a Commit turn step folds those amounts into the enemy counts. It needs EntityDataState,
 * TestGameState, BoardState and TurnStepState attached, and onDisable undoes the work of onEnable.
 */
package march;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.es.WatchedEntity;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.style.ElementId;

import march.sim.ResourceCount;

public class ResourceCountState extends BaseAppState {

    private EntityData ed;
    private WatchedEntity player;
    private ResourceCount playerResources;    
    private WatchedEntity enemy;
    private ResourceCount enemyResources;    
    
    private ResourceView playerView;
    private ResourceView enemyView;
    private IconSet icons;    
    private TurnObserver turnListener = new TurnObserver();

    public ResourceCountState() {
    }

    /**
     * playerView only exists after initialize(), so calls made before then fail.
     */
    public void setPlayerDeltas( ResourceCount deltas ) {
        playerView.setDeltas(deltas);
    }

    @Override
    protected void initialize( Application app ) {
        // The entity data comes from EntityDataState, which therefore has to be attached before
        // this state initializes.
        this.ed = getState(EntityDataState.class).getEntityData();
        icons = new IconSet();
        playerView = new ResourceView("Us:");
        enemyView = new ResourceView("Them:");
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        EntityId playerId = getState(TestGameState.class).getPlayer();
        // The watch only tracks Name and ResourceCount, so update() reacts to changes in just
        // those components.
        player = ed.watchEntity(playerId, Name.class, ResourceCount.class);

        EntityId enemyId = getState(TestGameState.class).getEnemy();
        enemy = ed.watchEntity(enemyId, Name.class, ResourceCount.class);
        
        // Attach playerView 
        Node root = getState(BoardState.class).getBoardRoot();
        
        // The sizes come from the placeholder "x0" and "-0" labels, so both panels are measured
        // with their delta column present.
        Vector3f pref1 = playerView.getPreferredSize();
        Vector3f pref2 = enemyView.getPreferredSize();
        System.out.println("Pref1:" + pref1 + "   pref2:" + pref2);
        Vector3f pref = new Vector3f(); 
        // Both panels share one size: the wider of the two widths, increased by half, plus the
        // larger height and depth. For example, widths of 100 and 120 give 180, and the offset
        // below becomes 230.
        pref.x = Math.max(pref1.x, pref2.x) * 1.5f;
        pref.y = Math.max(pref1.y, pref2.y);
        pref.z = Math.max(pref1.z, pref2.z);
        
        // Offset to the left of the board by the full width
        // plus a small margin.
        float offset = pref.x + 50; 
        
        // The board size is used as the Y of the enemy panel's top, so that panel lines up with
        // the far edge of the board.
        float maxY = getState(BoardState.class).getBoardSize();
        
        playerView.setPreferredSize(pref);
        // The "-0" placeholders only size the views; they are blank until deltas are set.
        playerView.resetDeltas();
        // The player panel's top is placed at its own height, so the panel hangs down to about the
        // board's origin row.
        playerView.setLocalTranslation(-offset, pref1.y, 10);        
        // If the entity has no ResourceCount, this is null and the labels show "x0".
        playerView.setCounts(player.get(ResourceCount.class));
        root.attachChild(playerView);
        
        enemyView.setPreferredSize(pref);
        enemyView.resetDeltas();
        enemyView.setLocalTranslation(-offset, maxY, 10);
        enemyView.setCounts(enemy.get(ResourceCount.class));
        root.attachChild(enemyView);
        
        // The listener must be removed in onDisable, or Commit steps would keep reaching a
        // detached panel.
        getState(TurnStepState.class).addTurnStepListener(turnListener);
    }
    
    @Override
    public void update( float tpf ) {
    
        // applyChanges() is true only when a watched component changed since the last call. This
        // keeps the labels from being rewritten every frame.
        if( player.applyChanges() ) {
            System.out.println("New player counts:" + player.get(ResourceCount.class));
            playerView.setCounts(player.get(ResourceCount.class));
        }
        
        if( enemy.applyChanges() ) {
            System.out.println("New enemy counts:" + enemy.get(ResourceCount.class));            
            ResourceCount existing = enemyView.getCounts();
            // The first change seen only sets the counts that later deltas are measured against.
            if( existing == null ) {
                // Then we'll take whatever it is right now
                enemyView.setCounts(enemy.get(ResourceCount.class));
            } else {
                ResourceCount counts= enemy.get(ResourceCount.class);

                // Otherwise we want to at least get the difference. Deltas are old minus new, so a
                // positive delta is an amount spent, shown as "-n". The counts shown stay those of
                // the last commit, so later changes in the same turn add to the delta.
                enemyView.setDeltas(existing.subtract(counts));
            } 
        }     
    }    

    @Override
    protected void onDisable() {
    
        // TurnStepState may already be gone when this state is disabled, so removing the listener
        // is skipped in that case.
        if( getState(TurnStepState.class) != null ) {    
            getState(TurnStepState.class).removeTurnStepListener(turnListener);
        }            
        
        playerView.removeFromParent();
        enemyView.removeFromParent();
        // Releasing the watched entities stops them from tracking changes. onEnable creates new
        // ones the next time the state is enabled.
        player.release();
        enemy.release();
    }
    
    /**
     * Reacts only to Commit, which folds the enemy's spent amounts into its shown counts. For
     * example, gold x10 with a delta of 3 becomes x7, with a blank delta. All other steps are
     * ignored.
     */
    private class TurnObserver implements TurnStepListener  {
        @Override
        public void turnStepChanged( TurnStep step ) {            
            switch( step ) {
                case Commit:
                    // Take the enemyView and remove the deltas
                    ResourceCount existing = enemyView.getCounts(); 
                    ResourceCount deltas = enemyView.getDeltas();
                    System.out.println("Commit enemy counts... existing:" + existing + "  deltas:" + deltas);
                    // Nothing is folded when there are no counts or no deltas yet, for example
                    // when the enemy spent nothing this turn.
                    if( existing != null && deltas != null ) {
                        existing = existing.subtract(deltas);
                        enemyView.setCounts(existing);
                        enemyView.setDeltas(null);
                    } 
                    break;
            }
        }        
    }

    /**
     * A Lemur container with a name row and one row per resource. Each row has a count label with
     * an icon, and next to it a delta label. Counts and deltas are kept separately so either can
     * be redrawn without the other.
     */
    private class ResourceView extends Container {
    
        private ElementId elementId = new ElementId("resourceView");
        
        private ResourceCount counts;
        private ResourceCount deltas;
    
        private Label name;
        private Label gold;
        private Label wood;
        private Label steel;
        private Label leather;
        private Label mana;
        private Label goldDelta;
        private Label woodDelta;
        private Label steelDelta;        
        private Label leatherDelta;
        private Label manaDelta;
        
        public ResourceView( String name ) {
            super(new ElementId("resourceView.container"));
            this.name = addChild(new Label(name, elementId.child("name.label")));
            this.gold = addChild(new Label("x0", elementId.child("resource.label")));            
            // The column index 1 places the delta label beside the count label just added, instead
            // of on a new row.
            this.goldDelta = addChild(new Label("-0", elementId.child("delta.label")), 1);
            this.wood = addChild(new Label("x0", elementId.child("resource.label")));            
            this.woodDelta = addChild(new Label("-0", elementId.child("delta.label")), 1);
            this.steel = addChild(new Label("x0", elementId.child("resource.label")));            
            this.steelDelta = addChild(new Label("-0", elementId.child("delta.label")), 1);
            this.leather = addChild(new Label("x0", elementId.child("resource.label")));            
            this.leatherDelta = addChild(new Label("-0", elementId.child("delta.label")), 1);
            this.mana = addChild(new Label("x0", elementId.child("resource.label")));            
            this.manaDelta = addChild(new Label("-0", elementId.child("delta.label")), 1);
            
            // The numbers pick the cell in the IconSet's grid that each resource label draws.
            setIcon(gold, 0, 2);
            setIcon(wood, 1, 2);
            setIcon(steel, 2, 2);
            setIcon(leather, 3, 2);
            setIcon(mana, 2, 0);
            
            goldDelta.setTextVAlignment(VAlignment.Center);
            woodDelta.setTextVAlignment(VAlignment.Center);
            steelDelta.setTextVAlignment(VAlignment.Center);
            leatherDelta.setTextVAlignment(VAlignment.Center);
            manaDelta.setTextVAlignment(VAlignment.Center);            
        } 
        
        public void setCounts( ResourceCount counts ) {
            this.counts = counts;
            resetCounts();
        }
        
        public ResourceCount getCounts() {
            return counts;
        }
        
        public void setDeltas( ResourceCount deltas ) {
            this.deltas = deltas;
            resetDeltas();
        }
        
        public ResourceCount getDeltas() {
            return deltas;
        }

        protected void resetCounts() {
            if( counts == null ) {
                gold.setText("x0");
                wood.setText("x0");
                steel.setText("x0");
                leather.setText("x0");
                mana.setText("x0");    
            } else {
                gold.setText("x" + counts.getGold());
                wood.setText("x" + counts.getWood());
                steel.setText("x" + counts.getSteel());
                leather.setText("x" + counts.getLeather());
                mana.setText("x" + counts.getMana());
            } 
        }

        /**
         * Null deltas blank all five delta labels. Otherwise each value shows as "-n", the amount
         * spent.
         */
        protected void resetDeltas() {
            if( deltas == null ) {
                goldDelta.setText("");
                woodDelta.setText("");
                steelDelta.setText("");
                leatherDelta.setText("");
                manaDelta.setText("");
                                            
            } else {
                goldDelta.setText("-" + deltas.getGold());
                woodDelta.setText("-" + deltas.getWood());
                steelDelta.setText("-" + deltas.getSteel());
                leatherDelta.setText("-" + deltas.getLeather());
                manaDelta.setText("-" + deltas.getMana());
            }
        }
        
        protected void setIcon( Label label, int x, int y ) {
            label.setTextVAlignment(VAlignment.Center);
            // Each label gets its own clone of the icon, because SpatialComponent detaches the
            // spatial it wraps from any parent.
            Spatial icon = icons.getIconTemplate(x, y).clone();
            SpatialComponent sc = new SpatialComponent(icon, HAlignment.Left, VAlignment.Center); 
            label.setIcon(sc);
        }
    }    
}
