/*
 * Walks the main menu's settings, help, about and exit pages by key presses, checking the state,
 * the painted text and the saved records each page leads to. A static listener on the host's
 * messages collects each URL the MIDlet asks the device to open, so the exit tests can count them.
 * Career and score resets are checked by saving data through the MIDlet first and reading it back
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MenuTest
{
    /**
     * Filled by the listener below and shared by every test, so tests clear it before counting.
     */
    private static final List<String> links = new ArrayList<String>();
    static
    {
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable t)
            {
                // Only the host's notice of a URL request is kept; other messages are ignored.
                if (text != null && text.startsWith("MIDlet requests that the device handle the following URL:"))
                    links.add(text);
            }
        });
    }

    @Test
    public void settingsToggleSoundAndResetTheGameAndTheScores() throws Exception
    {
        Object screen = Host.toMainMenu(true);
        Object midlet = Host.midlet();
        // One advance plus saveState stores a career with 150 money, giving the reset below
        // something to clear.
        Host.call(Host.get(screen, "gameData"), "advance", 0);
        Host.call(midlet, "saveState", Host.call(Host.get(screen, "gameData"), "getData"));
        // A stored time of 5000 under "abc" in slot 0, 0, which the score reset must clear.
        Host.call(midlet, "saveTime", 0, 0, 5000, "abc");
        // The third main menu item opens settings (state 24); this game started with sound on, so
        // the first LEFT_SOFT turns it off.
        Host.keys(Host.DOWN, Host.DOWN, Host.LEFT_SOFT);
        assertEquals(24, Host.num(screen, "state"));
        Host.key(Host.LEFT_SOFT);
        assertEquals(Boolean.FALSE, Host.call(midlet, "isSoundOn"));
        Host.key(Host.LEFT_SOFT);
        assertEquals(Boolean.TRUE, Host.call(midlet, "isSoundOn"));

        Host.keys(Host.DOWN, Host.LEFT_SOFT);
        assertEquals(25, Host.num(screen, "state"));
        assertTrue(Host.painted().contains("确定重设游戏吗?"));
        // RIGHT_SOFT on the confirmation backs out without resetting.
        Host.key(Host.RIGHT_SOFT);
        assertEquals("back keeps the career", 150, Host.ask(Host.get(screen, "gameData"), "getMoney"));
        // This time LEFT_SOFT confirms: money returns to 100, progress to 0, and the record named
        // "1" is gone.
        Host.keys(Host.DOWN, Host.LEFT_SOFT, Host.LEFT_SOFT);
        assertEquals(24, Host.num(screen, "state"));
        Object data = Host.get(screen, "gameData");
        assertEquals(100, Host.ask(data, "getMoney"));
        assertEquals(0, Host.ask(data, "getProgress"));
        assertEquals(Boolean.FALSE, Host.call(midlet, "hasRecord", "1"));

        Host.keys(Host.UP, Host.LEFT_SOFT);
        assertEquals(27, Host.num(screen, "state"));
        assertTrue(Host.painted().contains("确定重设高分吗?"));
        Host.key(Host.LEFT_SOFT);
        // An emptied slot reads as --:-- with an empty name.
        assertEquals(Arrays.asList("--:--", ""), Arrays.asList((String[]) Host.call(midlet, "loadTime", 0, 0)));
        Host.key(Host.RIGHT_SOFT);
        assertEquals(3, Host.num(screen, "state"));
    }

    @Test
    public void helpListsAndAboutScroll() throws Exception
    {
        Object screen = Host.toMainMenu(false);
        // The fifth item opens help (19), whose first entry is the scrolling list (20) held in
        // listItems.
        Host.keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.LEFT_SOFT);
        assertEquals(19, Host.num(screen, "state"));
        Host.key(Host.LEFT_SOFT);
        assertEquals(20, Host.num(screen, "state"));
        String[] lines = (String[]) Host.get(screen, "listItems");
        assertTrue(Host.painted().contains(lines[0]));
        for (int i = 0; i < lines.length; i++)
            Host.key(Host.DOWN);
        // Scrolling stops at length - 6 so six lines still fill the last page; with 10 lines it
        // stops at 4.
        assertEquals("the last screen still shows six lines", lines.length - 6, Host.num(screen, "selectionIndex"));
        List<String> painted = Host.painted();
        assertFalse(painted.contains(lines[0]));
        assertTrue(painted.contains(lines[lines.length - 1]));
        Host.key(Host.UP);
        assertEquals(lines.length - 7, Host.num(screen, "selectionIndex"));
        Host.keys(Host.RIGHT_SOFT, Host.DOWN, Host.LEFT_SOFT);
        assertEquals(21, Host.num(screen, "state"));
        assertTrue(Host.painted().containsAll(Arrays.asList("右转弯:", "6键或右方向键")));
        Host.keys(Host.RIGHT_SOFT, Host.RIGHT_SOFT);
        assertEquals(3, Host.num(screen, "state"));

        Host.keys(Host.UP, Host.UP, Host.LEFT_SOFT);
        assertEquals(28, Host.num(screen, "state"));
        assertTrue(Host.painted().get(Host.painted().indexOf("游戏关于") + 2).startsWith("示例游戏发行商"));
        Host.key(Host.RIGHT_SOFT);
        assertEquals(3, Host.num(screen, "state"));

        Host.keys(Host.LEFT_SOFT, Host.LEFT_SOFT, Host.DOWN, Host.DOWN, Host.LEFT_SOFT);
        // The arcade and challenge menus have their own help pages, 22 and 23; leaving challenge
        // help returns to the challenge menu (10).
        assertEquals("arcade help", 22, Host.num(screen, "state"));
        assertTrue(Host.painted().contains(((String[]) Host.get(screen, "listItems"))[0]));
        Host.keys(Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.DOWN, Host.LEFT_SOFT, Host.UP, Host.LEFT_SOFT);
        assertEquals("challenge help", 23, Host.num(screen, "state"));
        Host.key(Host.RIGHT_SOFT);
        assertEquals(10, Host.num(screen, "state"));
    }

    @Test
    public void exitConfirmAndPromptBackQuit() throws Exception
    {
        Object screen = Host.toMainMenu(false);
        Object midlet = Host.midlet();
        Host.keys(Host.UP, Host.LEFT_SOFT);
        // UP wraps to the last item, which asks to confirm the exit (state 29); RIGHT_SOFT
        // cancels.
        assertEquals(29, Host.num(screen, "state"));
        assertTrue(Host.painted().contains("确定离开?"));
        Host.key(Host.RIGHT_SOFT);
        assertEquals(3, Host.num(screen, "state"));
        Host.keys(Host.UP, Host.LEFT_SOFT, Host.LEFT_SOFT);
        // Confirming leads to the prompt page (127); its RIGHT_SOFT quits without opening a link,
        // which the MIDlet shows by clearing its screen.
        assertEquals(127, Host.num(screen, "state"));
        assertTrue(Host.painted().containsAll(Arrays.asList("确认", "退出")));
        links.clear();
        Host.key(Host.RIGHT_SOFT);
        assertNull("destroyed", Host.get(midlet, "screen"));
        assertTrue(links.isEmpty());
    }

    @Test
    public void portalLinksOpenAndQuit() throws Exception
    {
        Object screen = Host.toMainMenu(false);
        Object midlet = Host.midlet();
        links.clear();
        // Confirming the exit and accepting the prompt quits and opens exactly one link.
        Host.keys(Host.UP, Host.LEFT_SOFT, Host.LEFT_SOFT, Host.LEFT_SOFT);
        assertNull(Host.get(midlet, "screen"));
        assertEquals(1, links.size());
        assertTrue(links.get(0).endsWith("http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel"));

        // Starts again on the stores the last run left; the fourth menu item also quits and opens
        // a second link.
        Host.start();
        Host.answerSound(false);
        midlet = Host.midlet();
        Host.keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.LEFT_SOFT);
        assertNull("更多游戏 quits", Host.get(midlet, "screen"));
        assertEquals(2, links.size());
    }
}
