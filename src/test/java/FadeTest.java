/*
 * Hands over to TransitionHarness.walk(1), where every check is made.
 */
import org.junit.Test;

public class FadeTest {

    @Test
    public void everyScreenFadesInAndTheWayIntoTheGameAndBackWorks() throws Exception {
        TransitionHarness.walk(1);
    }
}
