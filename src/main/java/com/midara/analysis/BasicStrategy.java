/*
 * Looks up a blackjack playing decision from three move tables: one for hard totals, one for soft
 * totals and one for pairs. set fills the tables from a comma-separated resource, or builds a
 * simpler built-in set if anything in that load throws, and getName reports which of the two
 * happened. get needs set to have run first, since until then every table cell is null. get picks
 * a table, then resolves compound entries against whether doubling and surrender are allowed.
 */
package com.midara.analysis;

import com.midara.client.DecisionInfo;
import com.midara.client.ParamsProvider;
import com.midara.util.Logger;

import java.io.BufferedReader;
import java.util.Arrays;
import java.util.List;

import res.Resources;

public class BasicStrategy {

    /**
     * Ordinal order matters, because buildStrategy maps each integer in the resource to
     * Move.values()[n], so 0 is STAND, 4 is SURRENDER_STAND and 8 is SURRENDER. Reordering the
     * constants changes how every stored file is read.
     */
    private enum Move {
        STAND, HIT, DOUBLE, SPLIT, 
        SURRENDER_STAND, DOUBLE_STAND, SURRENDER_SPLIT, SURRENDER_HIT,
        SURRENDER
    }
    /**
     * Rows are the player value: hard total 0 to 20, soft total minus 10, or the playerScore
     * passed for a pair. Columns are the dealer score, and the file fills only columns 1 to 10.
     */
    private static final Move[][] basicStrategy = new Move[21][11];
    private static final Move[][] basicStrategySoft = new Move[11][11];
    private static final Move[][] basicStrategyPair = new Move[11][11];
    private static boolean loaded = false;

    public static void set(DecisionInfo decisionInfo) {
        try (BufferedReader reader = Resources.getResource(ParamsProvider.get().basicFile())) {
            // The file holds 21 hard rows, a separator line, 11 soft rows, another separator and
            // 11 pair rows, with ten move ordinals per data row.
            List<String> basicLines = reader.lines().toList();
            String[][] basicTokens = new String[basicLines.size()][];
            for (int i = 0; i < basicLines.size(); i++) {
                basicTokens[i] = basicLines.get(i).split(",");
            }
            // Each call returns the index just past its table's separator, so the three tables
            // must appear in this order.
            int lineIndex = buildStrategy(basicStrategy, basicTokens, 0);
            lineIndex = buildStrategy(basicStrategySoft, basicTokens, lineIndex);
            buildStrategy(basicStrategyPair, basicTokens, lineIndex);        
            loaded = true;
        } catch (Exception e) {
            Logger.get().warn("Could not load Basic Strategy: using Simple Strategy");
            loaded = false;
            for (Move[][] strategy : new Move[][][] {basicStrategy, basicStrategySoft, basicStrategyPair}) {
                for (Move[] row : strategy) {
                    Arrays.fill(row, Move.STAND);
                }
            }
            for (int i = 4; i < 17; i++) {
                Arrays.fill(basicStrategy[i], Move.HIT);
            }
            for (int i = 2; i < 7; i++) {
                basicStrategy[9][i] = Move.DOUBLE;
            }
            // Because j < i, total 10 doubles in columns 0 to 9 and total 11 doubles in columns 0
            // to 10.
            for (int i = 10; i < 12; i++) {
                for (int j = 0; j < i; j++) {
                    basicStrategy[i][j] = Move.DOUBLE;
                }
            }
            for (int i = 12; i < 17; i++) {
                for (int j = 2; j < 7; j++) {
                    basicStrategy[i][j] = Move.STAND;
                }
            }
            // Hard 16 against dealer 10 becomes SURRENDER when surrender is allowed, otherwise
            // HIT.
            basicStrategy[16][10] = Move.SURRENDER_HIT;
            // Soft rows 3 to 8 are soft 13 to 18; soft 16 and 17 double against 2 to 6, and soft
            // 18 doubles there or stands.
            for (int i = 3; i < 9; i++) {
                Arrays.fill(basicStrategySoft[i], Move.HIT);
            }
            for (int i = 2; i < 7; i++) {
                for (int j = 6; j < 8; j++) {
                    basicStrategySoft[j][i] = Move.DOUBLE;
                }
                basicStrategySoft[8][i] = Move.DOUBLE_STAND;
            }
            // For each pair value except 8, column 1 and columns 7 to 10 copy hard total 2i. For
            // example, 7s copy hard 14 and hit there.
            for (int i = 1; i < 10; i++) {
                Arrays.fill(basicStrategyPair[i], Move.SPLIT);
            }
            for (int i = 2; i < 10; i++) {
                if (i == 8) {
                    continue;
                }
                basicStrategyPair[i][1] = basicStrategy[i * 2][1];
                for (int j = 7; j < 11; j++) {
                    basicStrategyPair[i][j] = basicStrategy[i * 2][j];
                }
            }
            // Cloning gives pair rows their own arrays, so a later load writing pair rows leaves
            // the hard rows intact.
            for (int i = 4; i < 6; i++) {
                basicStrategyPair[i] = basicStrategy[i * 2].clone();
            }
            basicStrategyPair[10] = basicStrategy[20].clone();
        }
    }

    public static String getName() {
        return (loaded ? "Basic" : "Simple") + " strategy";
    }

    public static String get(int playerScore, int dealerScore, boolean soft, boolean canSplit, boolean canDouble, boolean surrender) {
        Move result = canSplit ? basicStrategyPair[playerScore][dealerScore] : 
                soft ? basicStrategySoft[playerScore - 10][dealerScore] : basicStrategy[playerScore][dealerScore];
        if (canDouble) {
            if (result.equals(Move.DOUBLE_STAND)) {
                result = Move.DOUBLE;
            }
        } else {
            switch (result) {
                case DOUBLE_STAND:
                    result = Move.STAND;
                    break;
                case DOUBLE:
                    result = Move.HIT;
                    break;
            }
        }
        // For example, fallback hard 16 against 10 yields SURRENDER or HIT. A plain SURRENDER from
        // the file passes through unchanged.
        if (surrender) {
            if (result.equals(Move.SURRENDER_HIT) ||
                    result.equals(Move.SURRENDER_STAND) ||
                    result.equals(Move.SURRENDER_SPLIT)) {
                result = Move.SURRENDER;
            }
        } else {
            switch (result) {
                case SURRENDER_HIT:
                    result = Move.HIT;
                    break;
                case SURRENDER_STAND:
                    result = Move.STAND;
                    break;
                case SURRENDER_SPLIT:
                    result = Move.SPLIT;
                    break;
            }
        }
        // Only STAND, HIT, DOUBLE, SPLIT or SURRENDER can come out, since both kinds of compound
        // move are resolved above.
        return result.name();
    }

    /**
     * Fills columns 1 to 10 of every row from consecutive token rows, then requires the next line
     * to be absent or to hold at most one token, and returns the index after it.
     */
    private static int buildStrategy(Move[][] strategy, String[][] tokens, int lineIndex) {
        Move[] values = Move.values();
        for (int i = 0; i < strategy.length; i++, lineIndex++) {
            for (int j = 0, k = 1; j < 10; j++, k++) {
                strategy[i][k] = values[Integer.parseInt(tokens[lineIndex][j])];
            }
        }
        if (tokens.length != lineIndex && tokens[lineIndex].length > 1) {
            throw new IllegalStateException("Wrong number of lines in basic strategy");
        }
        return lineIndex + 1;        
    }
}
