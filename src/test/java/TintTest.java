/*
 * Runs the transition walk with fade type 2.
 */
import org.junit.Test;

public class TintTest {

    @Test
    public void everyScreenTintsInAndTheWayIntoTheGameAndBackWorks() throws Exception {
        TransitionHarness.walk(2);
    }
}
