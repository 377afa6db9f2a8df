/*
 * Builds RowFunction implementations that each produce an eight-column array of piece-type names,
 * with null meaning an empty column. Static rows return a fresh copy of a fixed row, and random
 * rows shuffle a template. RandomColumn and RandomSparse take a base row and overwrite some of its
 * columns. RandomSparse also uses the previous row to keep its type out of the columns that row
 * used for that type.
 */
package march.sim.ai;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 *  Builds functions for generating rows of pieces for an AI
 *  player.
 *
 */
public class RowFunctions {

    public static RowFunction staticRow( String... row ) {
        return new StaticRow(row);
    }

    /**
     * Fills all eight columns with the same type.
     */
    public static RowFunction constantRow( String type ) {
        return new StaticRow(type, type, type, type, type, type, type, type);
    }

    public static RowFunction randomRow( String... template ) {
        return new RandomRow(template);
    }

    /**
     * The result is the base row with one random column replaced by sparseType.
     */
    public static RowFunction randomColumn( String sparseType, RowFunction base ) {
        return new RandomColumn(sparseType, base);
    }

    /**
     * Overlays four copies of halfType onto the base row in shuffled columns.
     */
    public static RowFunction randomHalf( String halfType, RowFunction base ) {
        return new RandomSparse(halfType, base);
    }

    protected static class StaticRow implements RowFunction {
        private String[] row;

        public StaticRow( String... row ) {
            this.row = row;
        }

        @Override
        public String[] getRowTypes( String[] lastRow ) {
            // Returns a copy because RandomColumn and RandomSparse write into the array they get.
            // Without the copy, those writes would change the stored row for every later turn.
            return row.clone();
        }
    }

    protected static class RandomRow implements RowFunction {

        private String[] template;

        public RandomRow( String... template ) {
            this.template = template;
        }

        @Override
        public String[] getRowTypes( String[] lastRow ) {
            // Arrays.asList writes through to the cloned array, so the shuffle reorders the clone
            // and leaves the template in order.
            String[] result = template.clone();
            Collections.shuffle(Arrays.asList(result));
            return result;
        }
    } 

    protected static class RandomColumn implements RowFunction {
        private String sparseType;
        private RowFunction base;

        public RandomColumn( String sparseType, RowFunction base ) {
            this.sparseType = sparseType;
            this.base = base;
        }

        @Override
        public String[] getRowTypes( String[] lastRow ) {
            String[] result = base.getRowTypes(lastRow);
            // The index is 0..7, so the base row must have at least eight columns.
            int index = (int)(Math.random() * 8);
            result[index] = sparseType;
            return result;
        }
    }

    protected static class RandomSparse implements RowFunction {
        private String sparseType;
        private RowFunction base;
        /**
         * Every overlay from this template has exactly four sparseType entries and four nulls.
         */
        private RandomRow shuffle;

        public RandomSparse( String sparseType, RowFunction base ) {
            this.sparseType = sparseType;
            this.base = base;
            shuffle = new RandomRow(sparseType, sparseType, sparseType, sparseType, null, null, null, null);
        }

        @Override
        public String[] getRowTypes( String[] lastRow ) {
            String[] result = base.getRowTypes(lastRow);
            String[] overlay = shuffle.getRowTypes(lastRow);
            // Entries that land where the previous row had sparseType are moved elsewhere. For
            // example, with last-row archers at 0, 2, 4 and 6 and overlay archers at 0, 1, 3 and
            // 5, column 0 is blocked. The open columns are then [7], so the archers end up at 1,
            // 3, 5 and 7.
            if( lastRow != null ) {
                // Check to see where these can be placed
                List<Integer> unplaced = new ArrayList<>();
                List<Integer> open = new ArrayList<>();
                for( int i = 0; i < result.length; i++ ) {
                    // Calling equals on sparseType keeps null entries in lastRow from failing.
                    boolean canPlace = !sparseType.equals(lastRow[i]);
                    if( overlay[i] != null ) {
                        if( canPlace ) {
                            result[i] = overlay[i];
                        } else {
                            unplaced.add(i);
                        }
                    } else if( canPlace ) {
                        open.add(i);
                    }
                }
                Random rand = new Random();
                for( Integer u : unplaced ) {
                    if( open.isEmpty() ) {
                        // Something wasn't configured to leave enough room 
                        throw new RuntimeException("No open entries for sparse shuffle.");
                    }
                    // Move the blocked entry to a random open column
                    int i = rand.nextInt(open.size());
                    // This removes by list position, so each open column is used at most once.
                    int index = open.remove(i);
                    result[index] = overlay[u];
                }
            } else {
                // With no previous row, the overlay is applied as is.
                for( int i = 0; i < result.length; i++ ) {
                    if( overlay[i] != null ) {
                        result[i] = overlay[i];
                    }
                }
            }
            return result;
        }
    }
}
