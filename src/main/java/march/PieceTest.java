/*
 * Sets up a throwaway entity world with one template entity per piece type, then picks random
 * pieces and asks whether their summed resource cost alone is enough to tell which pieces were
 * bought. The constructor calls reset() to build the world and then builds a map from each
 * resource to the templates that spend it. createRandomPieces() must run before
 * predictPieces(int), because it fills totalCost, which the search starts from. predictPieces
 * searches recursively for every set of exactly count templates whose costs add up to that total,
 * and main() runs 100 rounds and reports when more than one distinct set matches.
 */
package march;

import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Name;
import com.simsilica.es.base.DefaultEntityData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import march.sim.EntityUtil;
import march.sim.MoveDirection;
import march.sim.PieceType;
import march.sim.ResourceCount;

public class PieceTest {

    public static final ResourceFunction F_GOLD = new GetGold(); 
    public static final ResourceFunction F_WOOD = new GetWood(); 
    public static final ResourceFunction F_LEATHER = new GetLeather(); 
    public static final ResourceFunction F_STEEL = new GetSteel(); 
    public static final ResourceFunction F_MANA = new GetMana(); 
           
    private EntityData ed;
    private EntityId player;
 
    private String[] types = new String[] { "peasant", "conscript", "spearman", "archer", "squire", "wizard" }; 
    /**
     * The fixed seed makes every run draw the same sequence of piece types, so a round that finds
     * several matches can be rerun.
     */
    private Random rand = new Random(0);
    private EntitySet pieces;
    private ResourceCount totalCost;       
    private Entity[] templates;
    /**
     * The search branches on resources in this array's order, so mana is the first resource it
     * tries to exhaust.
     */
    private ResourceFunction[] resources = new ResourceFunction[] { F_MANA, F_STEEL, F_LEATHER, F_WOOD, F_GOLD };
    /**
     * Maps each resource to every template with a positive cost in it. A template that costs
     * several resources is listed under each of them.
     */
    private Multimap<ResourceFunction, Entity> consumers = ArrayListMultimap.create(); 
    private Entity[] current;
    
    public PieceTest() {
        reset();

        EntityId[] ids = new EntityId[types.length];
        templates = new Entity[types.length];
        for( int i = 0; i < types.length; i++ ) {
            ids[i] = EntityUtil.createPiece(ed, player, types[i], "brown");
        }
        // The new pieces only show up in the entity set after applyChanges(), so getEntity() would
        // find nothing if this step came later.
        pieces.applyChanges();
        for( int i = 0; i < types.length; i++ ) {
            templates[i] = pieces.getEntity(ids[i]);
            
            ResourceCount cost = templates[i].get(ResourceCount.class);
            for( ResourceFunction f : resources ) {
                int value = f.apply(cost);
                if( value > 0 ) {
                    consumers.put(f, templates[i]);
                }
            }
        }
        for( Object o : consumers.entries() ) {
            System.out.println("consumer:" + o);
        }
    }

    /**
     * Drops the old entity set and starts a new DefaultEntityData with a player entity. The
     * constructor relies on this having run first, because it reads ed, player and pieces.
     */
    public void reset() {
        if( pieces != null ) {
            pieces.release();
        }
        ed = new DefaultEntityData();
        player = ed.createEntity();
        ed.setComponents(player, new MoveDirection(true), new Name("test player"));
        pieces = ed.getEntities(PieceType.class, ResourceCount.class);
    }

    public Entity[] createRandomPieces() {
        // nextInt(8) + 1 gives between 1 and 8 pieces.
        return createRandomPieces( rand.nextInt(8) + 1 );   
    }

    public Entity[] createRandomPieces( int count ) {
        Entity[] results = new Entity[count];
        
        totalCost = new ResourceCount();
        for( int i = 0; i < results.length; i++ ) {
            int type = rand.nextInt(types.length);
            // Each slot holds the shared template entity itself, so two pieces of the same type
            // are the same object.
            results[i] = templates[type];
            
            ResourceCount cost = results[i].get(ResourceCount.class);
            // The running sum is replaced with the value returned by add().
            totalCost = totalCost.add(cost);
        }
        return results;                        
    }
    
    public List<List<Entity>> predictPieces( int count ) {        
        // Searches from the first resource with the totalCost of the last createRandomPieces call.
        // totalCost is null before that call has run.
        return predictPieces("  ", 0, totalCost, count);
    }
    
    /**
     * Returns each combination of count templates whose costs use up remaining exactly, or null
     * when there is none. Lists are built innermost-first, so the same set of pieces can come back
     * in several orders.
     */
    protected List<List<Entity>> predictPieces( String indent, int resourceStart, ResourceCount remaining, int count ) {
        if( count <= 0 ) {
            throw new IllegalArgumentException("We should never get this deep here.");
        }
        // Stays null unless some combination is found. Callers must treat null as "no match", not
        // as an empty list.
        List<List<Entity>> results = null;
        
        for( int i = resourceStart; i < resources.length; i++ ) {
            ResourceFunction resource = resources[i];
            // A resource already used up adds nothing to branch on. For example, with 0 mana but 3
            // steel left, the search moves on to steel.
            if( resource.apply(remaining) <= 0 ) {
                continue;
            }
            
            // There is at least one resource of this type left so
            // let's see if any pieces could use it
            for( Entity e : consumers.get(resource) ) {
                ResourceCount cost = e.get(ResourceCount.class);
                // Only pieces whose whole cost still fits in what is left are tried. This prunes
                // any branch that would overspend some resource.
                if( remaining.contains(cost) ) {
                    // The cost of this piece is available so our remaining
                    // total is reduced
                    ResourceCount reduced = remaining.subtract(cost);
                    // A match needs both conditions: no pieces left to place and nothing left to
                    // spend. A last piece that leaves resources over is dropped, and so is an
                    // earlier piece that spends everything.
                    if( count == 1 && reduced.isEmpty() )  {
                        // This is the last piece and it uses up everything
                        // that is left, so it is a match.
                        // This was the last entity for this result so
                        // we have to add it to whatever array of entities we
                        // are building up.
                        List<Entity> sub = new ArrayList<Entity>();
                        sub.add(e);
                        if( results == null ) {
                            results = new ArrayList<List<Entity>>();
                        }
                        results.add(sub);
                    } else if( count != 1 && !reduced.isEmpty() ) {
                        // Then this piece can possible be part of 
                        // a combination if there is some way that
                        // we can figure out the rest.    
                        List<List<Entity>> nested = predictPieces( indent + "  ", i, reduced, count - 1 );
                        if( nested == null ) {
                            // This piece cannot be finished into a full set, so the loop tries the
                            // next consumer.
                            continue;
                        }
                        for( List<Entity> sub : nested ) {
                            // The current piece goes at the end of each nested result, so the
                            // first piece chosen ends up last in its list.
                            sub.add(e);
                            if( results == null ) {
                                results = new ArrayList<List<Entity>>();
                            }
                            results.add(sub);
                        }
                    }                    
                } 
            }                       
            // Only the first resource with something left is branched on. Any full match has to
            // include a piece that spends it, so trying later resources would only find the same
            // sets again in another order.
            break;
        }
        return results;                
    }

   
    /**
     * Runs 100 rounds of 8 pieces each. Sorting each prediction by type and putting it in a
     * HashSet folds the same set found in different orders into one entry. More than one unique
     * entry means the total cost fits more than one set of pieces.
     */
    public static void main( String... args ) {

        PieceTest test = new PieceTest(); 
        
        System.out.println("\n\n");
        for( int j = 0; j < 100; j++) {
            System.out.println("Iteration " + (j+1) + " of 100" + "-----------------------");
            Entity[] pieces = test.createRandomPieces(8);
            Arrays.sort(pieces, new PieceTypeSorter());
            for( Entity e : pieces ) {
                System.out.println("    Created:" + e.get(PieceType.class));
            }
            System.out.println("Total cost:" + test.totalCost);
            // This can come back null when no combination matches.
            List<List<Entity>> predictions = test.predictPieces(pieces.length);
            Set<List<Entity>> unique = new HashSet<List<Entity>>();
            for( List<Entity> list : predictions ) {
                Collections.sort(list, new PieceTypeSorter());
                unique.add(list);
            }
            System.out.println("Unique predications:" + unique.size());
            if (unique.size() > 1 ){
                System.out.println("*******************************************");
                System.out.println("********* Found one !!! *******************");
                System.out.println("*******************************************");
            }
            for( List<Entity> list : unique ) {
                System.out.println("Prediction:");
                for( Entity e : list ) {
                    System.out.println("    " + e.get(PieceType.class));
                }
                Collections.sort(list, new PieceTypeSorter());         
            }
            System.out.println();
        }
    }

    /**
     * Orders entities by the natural order of their PieceType's getType() value. This gives each
     * set of pieces one canonical order.
     */
    public static class PieceTypeSorter implements Comparator<Entity> {
        @Override
        public int compare( Entity e1, Entity e2 ) {
            PieceType r1 = e1.get(PieceType.class);
            PieceType r2 = e2.get(PieceType.class);
            return r1.getType().compareTo(r2.getType());
        }
    }

    /**
     * Gives the resource getters one shared type, so they can be keys of the consumers map and
     * entries of the resources array.
     */
    public static interface ResourceFunction
                            extends Function<ResourceCount, Integer> {
    }    

    public static class GetGold implements ResourceFunction {
        @Override
        public Integer apply( ResourceCount count ) {
            // A missing count counts as zero of the resource. The other getters follow the same
            // rule.
            return count == null ? 0 : count.getGold();
        }
    }    
    
    public static class GetWood implements ResourceFunction {
        @Override
        public Integer apply( ResourceCount count ) {
            return count == null ? 0 : count.getWood();
        }
    }    

    public static class GetLeather implements ResourceFunction {
        @Override
        public Integer apply( ResourceCount count ) {
            return count == null ? 0 : count.getLeather();
        }
    }    

    public static class GetSteel implements ResourceFunction {
        @Override
        public Integer apply( ResourceCount count ) {
            return count == null ? 0 : count.getSteel();
        }
    }    

    public static class GetMana implements ResourceFunction {
        @Override
        public Integer apply( ResourceCount count ) {
            return count == null ? 0 : count.getMana();
        }
    }    
   
}
