/*
 * Holds a fixed table of three army layouts, each an ordered sequence of four row functions built
 * with RowFunctions, and picks one at random for each BoardConfiguration reset. The chosen inner
 * array is returned directly rather than copied, so every configuration that picks the same layout
 * shares the same RowFunction instances.
 */
package march.sim.ai;

/**
 *  Holds a set of randomly chosen board configurations.
 */
public class BoardConfigurations {

    /**
     * Each inner array lists rows in placement order. Rows built with randomHalf consult the
     * previous row, so their position in the sequence matters. The randomRow templates list eight
     * entries, with null standing for an empty column.
     */
    private static RowFunction[][] boardConfigs = new RowFunction[][] {
        // 4 row config
        new RowFunction[] { RowFunctions.constantRow("peasant"), RowFunctions.randomHalf("archer", RowFunctions.constantRow("peasant")),
                            RowFunctions.randomHalf("archer", RowFunctions.constantRow("peasant")),
                            RowFunctions.randomRow("wizard", "peasant", "peasant", "peasant", null, null, null, null) },

        // 4 row config
        new RowFunction[] { RowFunctions.constantRow("peasant"),
                            RowFunctions.staticRow("archer", "spearman", "archer", "spearman", "archer", "spearman", "archer", "spearman"),
                            RowFunctions.staticRow("peasant", "peasant", "squire", "peasant", "peasant", "peasant", "squire", "peasant"),
                            RowFunctions.randomRow("wizard", "peasant", "peasant", "peasant", "peasant", "peasant", null, null) },

        // 4 row config
        new RowFunction[] { RowFunctions.randomHalf("spearman", RowFunctions.constantRow("peasant")),
                            RowFunctions.randomHalf("squire", RowFunctions.constantRow("peasant")),
                            new RowFunctions.RandomColumn("wizard", RowFunctions.constantRow("peasant")),
                            RowFunctions.constantRow("peasant") },

    };

    public static RowFunction[] randomBoardConfig() {
        // Math.random() is in [0, 1), so with three layouts the product lies in [0, 3) and
        // truncates to 0, 1 or 2. Each index is equally likely and never out of range.
        int board = (int) (Math.random() * boardConfigs.length);
        System.out.println("Using board:" + board);
        return boardConfigs[board];
    }
}
