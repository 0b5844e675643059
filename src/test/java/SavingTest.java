/*
 * Checks that career data and a best time survive Host.destroy and Host.start. Keys pressed in the
 * challenge menu leave the money at 50, and a time of 31230 is saved for bob. After the restart
 * the painted screen shows bob with 00:31:23, the career still holds 50, and isOwned(0, 1) is
 * true.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SavingTest
{
    @Test
    public void careerAndBestLapsOutliveARestart() throws Exception
    {
        Host.toMainMenu(false);
        Object screen = Host.toChallengeMenu();
        Host.keys(Host.LEFT_SOFT, Host.LEFT_SOFT, Host.RIGHT, Host.LEFT_SOFT);
        assertEquals(50, Host.ask(Host.get(screen, "gameData"), "getMoney"));
        Host.call(Host.midlet(), "saveTime", 1, 0, 31230, "bob");
        Host.destroy();

        Host.start();
        screen = Host.answerSound(false);
        Host.keys(Host.DOWN, Host.LEFT_SOFT, Host.RIGHT);
        // 31230 ms is shown as 00:31:23.
        assertTrue(Host.painted().containsAll(Arrays.asList("坎贝尔山", "bob", "00:31:23")));
        Host.keys(Host.RIGHT_SOFT);
        Host.toChallengeMenu();
        Object data = Host.get(screen, "gameData");
        assertEquals(50, Host.ask(data, "getMoney"));
        assertEquals(Boolean.TRUE, Host.call(data, "isOwned", 0, 1));
    }
}
