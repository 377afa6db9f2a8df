/*
 * JUnit checks for two console programs. One builds random eight-piece lineups with PieceTest and
 * expects each to match one of predictPieces(8)'s lists; the other captures standard output while
 * GameTest.main runs, then looks for the banners of turns 0 to 8 and a row placement line.
 */
package march;

import com.simsilica.es.Entity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import march.sim.GameTest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class ConsoleProgramsTest {

    @Test
    public void pieceTestPredictsTheLineupItBuilt() {
        PieceTest test = new PieceTest();
        for( int i = 0; i < 20; i++ ) {
            List<Entity> lineup = new ArrayList<>(Arrays.asList(test.createRandomPieces(8)));
            lineup.sort(new PieceTest.PieceTypeSorter());
            boolean found = false;
            for( List<Entity> prediction : test.predictPieces(8) ) {
                prediction.sort(new PieceTest.PieceTypeSorter());
                // Both lists are sorted by PieceTypeSorter, so order does not matter; |= keeps
                // found true once any prediction matches.
                found |= prediction.equals(lineup);
            }
            assertTrue(found, "lineup not among the predictions: " + lineup);
        }
    }

    @Test
    public void gameTestRunsItsNineTurns() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(log, true));
            GameTest.main();
        } finally {
            // Restored in finally so a failure inside GameTest cannot leave later code writing
            // into the buffer.
            System.setOut(out);
        }
        for( int turn = 0; turn < 9; turn++ ) {
            assertTrue(log.toString().contains("------------ " + turn + " -----------"));
        }
        // The computer player's rows were placed and marched
        assertTrue(log.toString().contains("Placing row:"));
    }
}
