/*
 * Checks the MIDlet's record and row helpers. A missing record reads as null, a write replaces the
 * record and returns true, and a null write returns false and keeps the old bytes. The row helpers
 * find, insert and remove rows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuMidletRulesTest {

    static AttackMissionBS midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = GameHarness.start();
    }

    @Test
    public void recordsAreWrittenOverAndReadBack() {
        assertNull(midlet.readRecord("missing"));
        assertTrue(midlet.writeRecord("t", new byte[] {1, 2, 3}));
        assertTrue(midlet.writeRecord("t", new byte[] {4}));
        assertArrayEquals(new byte[] {4}, midlet.readRecord("t"));
        assertTrue(!midlet.writeRecord("t", null));
        assertArrayEquals(new byte[] {4}, midlet.readRecord("t"));
    }

    @Test
    public void itemsAreFoundInsertedAndRemoved() {
        String[] rows = {"a", "b", "c"};
        assertEquals(2, midlet.indexOfItem(rows, "c"));
        assertEquals(-1, midlet.indexOfItem(rows, "d"));
        assertArrayEquals(new String[] {"x", "a", "b", "c"}, midlet.insertItem(rows, "x", 0));
        assertArrayEquals(new String[] {"a", "b", "c", "x"}, midlet.insertItem(rows, "x", 3));
        assertArrayEquals(new String[] {"a", "c"}, midlet.removeItem(rows, "b"));
        // Removing a row that is not there returns the same array; rows is still unchanged after
        // every call, so insertItem and removeItem build new arrays.
        assertSame(rows, midlet.removeItem(rows, "d"));
        assertArrayEquals(new String[] {"a", "b", "c"}, rows);
    }
}
