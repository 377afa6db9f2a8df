/*
 * Draws game pieces and their stat labels from entity components, and queues the animations that
 * move the turn through its viewing steps. Six entity containers each watch one set of components.
 * Each frame, update() lets them apply changes, and those changes fill four tween lists: effects,
 * moves, deaths and creates. When any list has entries, the turn step becomes ViewEffects, and
 * TurnObserver then plays the queued tweens stage by stage until Placement. Stat labels hang under
 * a piece's node, so the piece container is started and updated before the others.
 */
package march;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.anim.AnimationState;
import com.simsilica.lemur.anim.PanelTweens;
import com.simsilica.lemur.anim.SpatialTweens;
import com.simsilica.lemur.anim.Tween;
import com.simsilica.lemur.anim.Tweens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import march.sim.Ammo;
import march.sim.ArmorPoints;
import march.sim.ArmyType;
import march.sim.BoardPosition;
import march.sim.Effect;
import march.sim.HitPoints;
import march.sim.ManaPoints;
import march.sim.ModelInfo;
import march.sim.ParentEntity;
import march.sim.PieceType;
import march.sim.Visibility;

public class ModelState extends BaseAppState {

    public static final String[] TYPES = new String[] { "peasant", "conscript", "spearman", "archer", "squire", "wizard" };
 
    private EntityData ed;
    private Node boardRoot;
    private AnimationState anim;
 
    private EntityId currentPlayer;
 
    private PieceContainer pieces;
    private EffectContainer effects;
    private HitPointContainer life;
    private AmmoContainer ammo;
    private ArmorContainer armor;
    private ManaContainer mana;
 
    private Texture sprites;
    /**
     * Width of one 64-pixel sprite cell in texture coordinates: a 512-pixel-wide sheet gives
     * 1/(512/64) = 0.125.
     */
    private float uDelta;
    private float vDelta;
    
    /**
     * Caches one geometry per model name; pieces clone these templates rather than attaching them.
     */
    private Map<String,Spatial> templates = new HashMap<>();
    
    /**
     * Reset to zero at the start of each update() and set to effectTime whenever an effect label
     * is animated.
     */
    private double moveDelay = 0;
    /**
     * Seconds each effect label spends fading, growing and drifting before it is detached.
     */
    private double effectTime = 4; 
    /**
     * These four lists are filled by the containers during update() and emptied by TurnObserver
     * once they have been turned into one running animation.
     */
    private List<Tween> effectsAnim = new ArrayList<>();
    private List<Tween> movesAnim = new ArrayList<>();
    private List<Tween> deathsAnim = new ArrayList<>();
    private List<Tween> createsAnim = new ArrayList<>();
    
    private IconSet icons;

    private TurnStepState turnState;
    private TurnObserver turnListener = new TurnObserver();  
 
    /**
     * Goes through getPiece, so a missing piece throws rather than returning null.
     */
    public Node getPieceNode( EntityId pieceId ) {
        return getPiece(pieceId).getNode();    
    }
    
    private Piece getPiece( EntityId pieceId ) {
        Piece piece = pieces.getObject(pieceId);
        if( piece == null ) {
            throw new RuntimeException("Piece not found for entity:" + pieceId);
        }
        return piece;
    } 

    /**
     * True only when the entity has a ParentEntity whose parent equals the current player; a null
     * id or a missing parent gives false.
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
     * Returns the cached template when present; otherwise maps the name to a sprite-sheet cell,
     * builds a textured quad and caches it.
     */
    public Spatial getTemplate( String model ) {
        Spatial result = templates.get(model);
        if( result != null ) {
            return result;
        }
        
        // Cell of the sprite sheet: x is the column, y is the row
        float x = 0;
        float y = 0;
        
        // A name matching no case keeps x = y = 0, so it uses the first cell of the sheet.
        switch( model ) {
            case "peasant_brown":
                x = 0;
                y = 0;
                break;
            case "conscript_brown":
                x = 0;
                y = 1;
                break;
            case "spearman_brown":
                x = 0;
                y = 2;
                break;
            case "archer_brown":
                x = 0;
                y = 3;
                break;
            case "wizard_brown":
                x = 0;
                y = 4;
                break;
            case "squire_brown":
                x = 0;
                y = 5;
                break;
            case "peasant_green":
                x = 1;
                y = 0;
                break;
            case "conscript_green":
                x = 1;
                y = 1;
                break;
            case "spearman_green":
                x = 1;
                y = 2;
                break;
            case "archer_green":
                x = 1;
                y = 3;
                break;
            case "wizard_green":
                x = 1;
                y = 4;
                break;
            case "squire_green":
                x = 1;
                y = 5;
                break;
            case "shadow":
                x = 4;
                y = 0;
                break;
        }       
        
        // The 64x64 quad matches one sprite cell, so a piece is 64 board units wide.
        Quad quad = new Quad(64, 64);
        // Example: "archer_green" is column 1, row 3; with deltas of 0.125 this gives u 0.125 to
        // 0.25 and v 0.375 to 0.5.
        float u0 = x * uDelta;
        float u1 = (x + 1) * uDelta;
        float v0 = y * vDelta;
        float v1 = (y + 1) * vDelta;
        System.out.println("(" + u0 + ", " + v0 + ") -> (" + u1 + ", " + v1 + ")");
        // Corners are listed in Quad's vertex order (bottom-left, bottom-right, top-right,
        // top-left), so each corner takes the matching corner of the cell.
        quad.setBuffer(VertexBuffer.Type.TexCoord, 2, new float[] {u0, v0, u1, v0, u1, v1, u0, v1});
        
        Geometry geom = new Geometry(model, quad);       
        Material mat = GuiGlobals.getInstance().createMaterial(sprites, false).getMaterial();
        // Alpha blending lets the transparent parts of a sprite show the board behind it.
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setMaterial(mat); 
        
        templates.put(model, geom);
        return geom;
    }
 
    @Override    
    protected void initialize( Application app ) {
 
        // Collects the other app states this one needs. The containers are built here but are not
        // started until onEnable.
        boardRoot = getState(BoardState.class).getBoardRoot();
        this.ed = getState(EntityDataState.class).getEntityData();
        this.anim = getState(AnimationState.class);
        this.turnState = getState(TurnStepState.class);
 
        this.icons = new IconSet();
 
        this.currentPlayer = getState(TestGameState.class).getPlayer();
 
        this.pieces = new PieceContainer(ed);
        this.effects = new EffectContainer(ed);
        this.life = new HitPointContainer(ed);
        this.armor = new ArmorContainer(ed);
        this.mana = new ManaContainer(ed);
        this.ammo = new AmmoContainer(ed);
 
        // Sprite sheet made of 64x64 cells
        sprites = GuiGlobals.getInstance().loadTexture("Interface/standins.png", false, false);

        // Inverts the number of 64-pixel cells across the image, so that x * uDelta is the left
        // edge of column x.
        uDelta = 1 / (sprites.getImage().getWidth() / 64f);
        vDelta = 1 / (sprites.getImage().getHeight() / 64f);
        System.out.println("uDelta:" + uDelta + "  vDelta:" + vDelta);
    }

    @Override    
    protected void cleanup( Application app ) {
    }

    /**
     * The piece container is started first: when the stat containers start, their addObject calls
     * look up the piece for the same entity, and getPiece throws if it is not there yet.
     */
    @Override    
    protected void onEnable() {
        pieces.start();
        effects.start();
        life.start();
        armor.start();
        mana.start();
        ammo.start();
    
        // The listener is added after the containers start, so it only reacts to step changes once
        // the queues can be filled.
        turnState.addTurnStepListener(turnListener);
    }


    /**
     * Copies the list into an array, so the caller can clear the list right after building a tween
     * from it.
     */
    protected Tween[] toArray( List<Tween> tweens ) {
        return tweens.toArray(new Tween[tweens.size()]);
    }   
 
    @Override    
    public void update( float tpf ) {
        // Clear our move delay for this turn
        moveDelay = 0;    
    
        // Make sure the containers are processed so that they
        // may build their animations
        pieces.update();
        effects.update();
        armor.update();
        mana.update();
        life.update();
        ammo.update();
 
        TurnStep turnStep = turnState.getTurnStep();
        // Any queued animation starts the viewing sequence. Effect animations are only accepted
        // during Commit, otherwise this throws. Moves, creates or deaths without effects still go
        // through ViewEffects, which then runs an empty parallel tween before it reaches
        // ViewMoves.
        if( !effectsAnim.isEmpty() || !movesAnim.isEmpty() || !createsAnim.isEmpty() || !deathsAnim.isEmpty() ) {
            if( !effectsAnim.isEmpty() ) {
                if( turnStep != TurnStep.Commit )
                    throw new RuntimeException("Somehow we are in turn step:" + turnState.getTurnStep() + " but getting effects animations.");
            } 
         
            turnState.setTurnStep(TurnStep.ViewEffects);
        }
    }
 
    @Override    
    protected void onDisable() {
        // The listener is removed before the containers stop, so no step change can build tweens
        // while they tear down.
        turnState.removeTurnStepListener(turnListener);

        pieces.stop();
        effects.stop();
        armor.stop();
        mana.stop();
        life.stop();
        ammo.stop();
    }
 
    // Observe the turn system and does the right animation work as things
    // move through the tick.
    private class TurnObserver implements TurnStepListener {
        @Override
        public void turnStepChanged( TurnStep step ) {
            // Each handled step adds one sequence to AnimationState: a parallel group, then a call
            // that sets the next step. Effects lead to ViewMoves, and the deaths, moves and
            // creates, played together, lead to Placement. Any other step is ignored.
            switch( step ) {
                case ViewEffects:
                    Tween e = Tweens.parallel(toArray(effectsAnim));
                    anim.add(e, Tweens.callMethod(turnState, "setTurnStep", TurnStep.ViewMoves));
                    effectsAnim.clear();
                    break;
                case ViewMoves:
                    Tween d = Tweens.parallel(toArray(deathsAnim));
                    Tween m = Tweens.parallel(toArray(movesAnim));
                    Tween c = Tweens.parallel(toArray(createsAnim));
                 
                    anim.add(Tweens.parallel(d, m, c), Tweens.callMethod(turnState, "setTurnStep", TurnStep.Placement));
                    deathsAnim.clear();
                    movesAnim.clear();
                    createsAnim.clear();
                    break;        
            }
        }
    }       
 
    /**
     * View of one piece entity. The node sits at the board cell and holds the sprite icon and an
     * attachments node for stat labels, which stay hidden while the piece is not visible to this
     * player.
     */
    private class Piece {
        Entity entity;
        Node node; // the master node
        Spatial icon;
        /**
         * Starts false, so the first update that finds the piece visible swaps in the
         * army-specific sprite.
         */
        boolean visible;
        Node attachments;
     
        public Piece( Entity e ) {
            this.entity = e;
            node = new Node("piece:" + e.getId());
            attachments = new Node("attachments:" + e.getId());
            node.attachChild(attachments);
         
            ModelInfo info = e.get(ModelInfo.class);
            Spatial template = getTemplate(info.getType());
            icon = template.clone();
         
            node.attachChild(icon);
            
            // Tag the spatials with the entity id
            icon.setUserData("entityId", e.getId().getId());
            node.setUserData("entityId", e.getId().getId());
            
            // Position the node 
            BoardPosition pos = e.get(BoardPosition.class);
            // Board cells are 100 units apart, with an 18-unit inset: cell (2, 3) puts the node at
            // (218, 318, 10).
            float x = pos.getX() * 100 + 18;
            float y = pos.getY() * 100 + 18;
            node.setLocalTranslation(x, y, 10);
            // Starts at scale 0 so that the creation tween grows it from 0 to 1.
            node.setLocalScale(0);      
         
            attachments.setCullHint(Spatial.CullHint.Always);
         
            System.out.println("Attaching piece:" + node); 
            boardRoot.attachChild(node);
        }
     
        public Node getNode() {
            return node;
        }
     
        public Node getAttachmentsNode() {
            return attachments;
        }
     
        /**
         * A piece shown to everyone is visible; otherwise only its owning player sees it.
         */
        protected boolean calculateVisibility() {
            Visibility vis = entity.get(Visibility.class);
            if( vis.isVisible() ) {
                return true;
            } 
         
            // Otherwise the piece is only visible to its owning player
            return isPlayerPiece(entity.getId());
        }
     
        /**
         * On a change of visibility the icon is rebuilt. A visible piece uses the "type_army"
         * sprite, for example "archer_green", and shows its stat labels; a hidden piece falls back
         * to its ModelInfo sprite and hides them. A move tween toward the current cell is queued
         * on every update, even if the position has not changed.
         */
        public void update() {
            boolean isVisible = calculateVisibility();
            System.out.println("Piece is visible?" + isVisible);
            if( isVisible != visible ) {
                visible = isVisible;
     
                icon.removeFromParent();
                final Spatial template;
                if( visible ) {
                    ArmyType army = entity.get(ArmyType.class);
                    PieceType type = entity.get(PieceType.class);
                    template = getTemplate(type.getType() + "_" + army.getType());
                    attachments.setCullHint(Spatial.CullHint.Inherit);
                } else {
                    template = getTemplate(entity.get(ModelInfo.class).getType());
                    attachments.setCullHint(Spatial.CullHint.Always);
                }
                icon = template.clone(); 
                node.attachChild(icon); 
                 
                // Tag the new icon with the entity id
                icon.setUserData("entityId", entity.getId().getId());
            }
         
            BoardPosition pos = entity.get(BoardPosition.class);
            float x = pos.getX() * 100 + 18;
            float y = pos.getY() * 100 + 18;
            // A null start lets the tween begin from wherever the node is when it runs.
            movesAnim.add(SpatialTweens.move(node, null, new Vector3f(x, y, 10), 0.5));
        }
     
        public boolean isVisible() {
            return visible; 
        }
     
        public void detach() {
            node.removeFromParent();
        }
    }

    /**
     * Tracks entities that have all five components. Losing any one of them removes the piece node
     * from the board.
     */
    private class PieceContainer extends EntityContainer<Piece> {
        public PieceContainer( EntityData ed ) {
            super(ed, BoardPosition.class, ModelInfo.class, PieceType.class, ArmyType.class, Visibility.class);
        }
     
        @Override
        protected Piece addObject( Entity e ) {
            Piece piece = new Piece(e);
            // Running update right away sets the icon for the current visibility and queues a move
            // tween to its cell.
            updateObject(piece, e);
         
            // Create a little scaling animation
            System.out.println("Adding scaling animation for entity:" + e + "  spatial:" + piece.node);
            createsAnim.add(SpatialTweens.scale(piece.node, 0f, 1f, 0.5));
         
            return piece;
        }
     
        @Override
        protected void updateObject( Piece piece, Entity e ) {
            piece.update();
        }
     
        @Override
        protected void removeObject( Piece piece, Entity e ) {
            piece.detach();
        }
    }

    /**
     * Shows a floating number over the target piece for each Effect entity. It keeps its own
     * IconSet for damage-type icons.
     */
    private class EffectContainer extends EntityContainer<Label> {
        private IconSet icons = new IconSet();
     
        public EffectContainer( EntityData ed ) {
            super(ed, Effect.class);
        }
     
        @Override
        protected Label addObject( Entity e ) {
            System.out.println("New effect entity:" + e);
         
            Effect effect = e.get(Effect.class);
         
            String s;
            // A zero amount shows the fixed text "Fzt" instead of "0".
            if( effect.getAmount() != 0 ) {
                s = String.valueOf(effect.getAmount());  
            } else {
                s = "Fzt";
            }
            Label result = new Label(s);
         
            // Health is red, Armor cyan and Mana purple. Other types keep the label's default
            // color.
            switch( effect.getType() ) {
                case Health:
                    result.setColor(ColorRGBA.Red);
                    break;
                case Armor:
                    result.setColor(ColorRGBA.Cyan);
                    break;
                case Mana:
                    result.setColor(new ColorRGBA(0.7f, 0.3f, 0.7f, 1));
                    break;
            }
            // (64, 64) is the top-right corner of the 64-unit sprite.
            result.setLocalTranslation(64, 64, 1);

            // Damage types pick a column in icon row 1; Slash and Puncture share column 4. A type
            // with no case leaves the label without an icon.
            if( effect.getDamageType() != null ) {
                Geometry icon = null; 
                switch( effect.getDamageType() ) {
                    case Slash:
                    case Puncture:
                        icon = icons.getIconTemplate(4, 1);
                        break;
                    case Spear:
                        icon = icons.getIconTemplate(1, 1);
                        break;
                    case Arrow:
                        icon = icons.getIconTemplate(0, 1);
                        break;
                    case Magic:
                        icon = icons.getIconTemplate(2, 1);
                        break;
                   case Fire:
                       icon = icons.getIconTemplate(3, 1);
                       break;
                }
                 
                if( icon != null ) {
                    icon = icon.clone();
                    icon.setLocalScale(0.5f);
                    result.setIcon(new SpatialComponent(icon, HAlignment.Left, VAlignment.Center));
                }
            } 
         
            // Attached straight to the piece node rather than to attachments, so effects show even
            // when the stat labels are hidden.
            Node parent = getPieceNode(effect.getTarget());
            if( parent != null ) {
                parent.attachChild(result);
            }
         
            updateObject(result, e);
         
            return result;
        }
     
        @Override
        protected void updateObject( Label l, Entity e ) {
         
            // Every call, including later changes to the same effect entity, queues another
            // animation for this label.
            moveDelay = effectTime;
            Tween fade = PanelTweens.fade(l, 1f, 0f, effectTime);
            Tween scale = SpatialTweens.scale(l, 1f, 2f, effectTime);
            Vector3f originalOffset = new Vector3f(64, 64, 10);
            // Drifts from (64, 64, 10) to (74, 84, 10) while the label fades to zero and doubles
            // in scale.
            Vector3f endOffset = originalOffset.add(new Vector3f(10, 20, 0));
            Tween move = SpatialTweens.move(l, originalOffset, endOffset, effectTime);
         
            System.out.println("Adding effect animation for:" + e);
         
            // Animate the label and detach it at the end
            effectsAnim.add(Tweens.sequence(
                Tweens.smoothStep(Tweens.parallel(fade, scale, move)),
                SpatialTweens.detach(l)
            ));
        }
     
        @Override
        protected void removeObject( Label l, Entity e ) {
            System.out.println("Removing effect label:" + l);
            l.removeFromParent();
        }
    }
 
    /**
     * Shows hit points at (0, 20) under the piece's attachments. A piece entry must already exist
     * for the entity, since getPiece throws otherwise.
     */
    private class HitPointContainer extends EntityContainer<Label> {
        public HitPointContainer( EntityData ed ) {
            super(ed, HitPoints.class, BoardPosition.class, ModelInfo.class);
        }
     
        @Override
        protected Label addObject( Entity e ) {
            System.out.println("New health entity:" + e);
            HitPoints health = e.get(HitPoints.class);
         
            Label result = new Label(String.valueOf(health.getHealth()));
            result.setLocalTranslation(0, 20, 1);
            result.setShadowColor(ColorRGBA.Black);
         
            // Run before attaching, so a piece that arrives with zero or less health also queues
            // its death tween.
            updateObject(result, e);
         
            Node parent = getPiece(e.getId()).getAttachmentsNode();
            System.out.println("Health entity parent:" + parent);
            if( parent != null ) {
                parent.attachChild(result);
            }
         
            return result;
        }
     
        @Override
        protected void updateObject( Label l, Entity e ) {
            HitPoints health = e.get(HitPoints.class);
            l.setText(String.valueOf(health.getHealth()));    
         
            // Zero or negative health queues a half-second tween that shrinks the whole piece node
            // to scale 0, in the same stage as moves and creations.
            if( health.getHealth() <= 0 ) {
                // Collapse the piece into nothing over some period of time
                Node piece = getPieceNode(e.getId());
             
                // Animate the end
                float targetScale = 0;
                deathsAnim.add(SpatialTweens.scale(piece, null, new Vector3f(targetScale, targetScale, targetScale), 0.5));
            }       
        }
     
        @Override
        protected void removeObject( Label l, Entity e ) {
            l.removeFromParent();
        }
    }
 
    /**
     * Shows armor hits at (54, 20) in the attachments node and refreshes the text whenever
     * ArmorPoints changes.
     */
    private class ArmorContainer extends EntityContainer<Label> {
        public ArmorContainer( EntityData ed ) {
            super(ed, ArmorPoints.class, BoardPosition.class, ModelInfo.class);
        }
     
        @Override
        protected Label addObject( Entity e ) {
            System.out.println("New ArmorPoints entity:" + e);
            ArmorPoints ap = e.get(ArmorPoints.class);
         
            Label result = new Label(String.valueOf(ap.getHits()));
            result.setShadowColor(ColorRGBA.Black);
            result.setLocalTranslation(54, 20, 1);
         
            updateObject(result, e);
         
            Node parent = getPiece(e.getId()).getAttachmentsNode();
            if( parent != null ) {
                parent.attachChild(result);
            }
         
            return result;
        }
     
        @Override
        protected void updateObject( Label l, Entity e ) {
            ArmorPoints ap = e.get(ArmorPoints.class);
            l.setText(String.valueOf(ap.getHits()));
        }
     
        @Override
        protected void removeObject( Label l, Entity e ) {
            l.removeFromParent();
        }
    }

    /**
     * Shows mana in purple at (54, 20), the same offset the armor label uses, and refreshes the
     * text whenever ManaPoints changes.
     */
    private class ManaContainer extends EntityContainer<Label> {
        public ManaContainer( EntityData ed ) {
            super(ed, ManaPoints.class, BoardPosition.class, ModelInfo.class);
        }
     
        @Override
        protected Label addObject( Entity e ) {
            System.out.println("New ManaPoints entity:" + e);
            ManaPoints mp = e.get(ManaPoints.class);
         
            Label result = new Label(String.valueOf(mp.getMana()));
            result.setColor(new ColorRGBA(0.7f, 0.3f, 0.7f, 1));
            result.setShadowColor(ColorRGBA.Black);
            result.setLocalTranslation(54, 20, 1);
         
            updateObject(result, e);
         
            Node parent = getPiece(e.getId()).getAttachmentsNode();
            if( parent != null ) {
                parent.attachChild(result);
            }
         
            return result;
        }
     
        @Override
        protected void updateObject( Label l, Entity e ) {
            ManaPoints mp = e.get(ManaPoints.class);
            l.setText(String.valueOf(mp.getMana()));
        }
         
        @Override
        protected void removeObject( Label l, Entity e ) {
            l.removeFromParent();
        }
    }

    /**
     * Shows remaining ammo as "x" plus the count; a count of 3 reads "x3".
     */
    private class AmmoContainer extends EntityContainer<Label> {
     
        public AmmoContainer( EntityData ed ) {
            super(ed, Ammo.class, BoardPosition.class, ModelInfo.class);
        }

        @Override
        protected Label addObject( Entity e ) {
            System.out.println("New Ammo entity:" + e);
            Ammo ammo = e.get(Ammo.class);

            Label result = new Label("x" + ammo.getCount());
            result.setColor(new ColorRGBA(0.8f, 0.8f, 0.3f, 1));
            result.setShadowColor(ColorRGBA.Black);
            result.setLocalTranslation(25, 23, 1);

            // Create an icon for the type of ammo
            Spatial icon = null; 
            // Arrows and Spears use columns 0 and 1 of icon row 1 from this state's shared
            // IconSet; other ammo types get no icon.
            switch( ammo.getType() ) { 
                case Arrows:
                    icon = icons.getIconTemplate(0, 1).clone();
                    break;
                case Spears:
                    icon = icons.getIconTemplate(1, 1).clone();
                    break;
            }
            if( icon != null ) {
                icon.setLocalScale(0.75f);
                SpatialComponent sc = new SpatialComponent(icon, HAlignment.Left, VAlignment.Center);
                result.setIcon(sc);
                // Centers the text vertically to line it up with the icon.
                result.setTextVAlignment(VAlignment.Center);
            }
            updateObject(result, e);
         
            Node parent = getPiece(e.getId()).getAttachmentsNode();
            if( parent != null ) {
                parent.attachChild(result);
            } 
            return result;
        }
     
        @Override
        protected void updateObject( Label l, Entity e ) {
            Ammo ammo = e.get(Ammo.class);
            l.setText("x" + ammo.getCount());
        }
         
        @Override
        protected void removeObject( Label l, Entity e ) {
            l.removeFromParent();
        }
    }
}
