/*
 * Checks the start-up sound question. Answering yes reaches the main menu on the MIDlet's canvas
 * with sound on, splash music allowed, state 3 and seven menu entries. After Host.destroy and
 * Host.start the stored yes is read back, then answering no turns sound off.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest
{
    @Test
    public void soundQuestionLeadsToMainMenu() throws Exception
    {
        Object screen = Host.toMainMenu(true);
        assertEquals(Boolean.TRUE, Host.call(Host.midlet(), "isSoundOn"));
        assertEquals("yes lets the splash tune play", Boolean.TRUE, Host.get("SplashScreen", "musicOn"));
        assertEquals(Host.get(Host.midlet(), "canvas"), Host.current());
        assertEquals(3, Host.num(screen, "state"));
        assertEquals(Arrays.asList("开始游戏", "高分榜", "游戏设置", "更多游戏", "游戏帮助", "游戏关于", "退出游戏"), Arrays.asList((String[]) Host.get(screen, "menuItems")));

        Host.destroy();
        Host.start();
        assertEquals("the stored setting is read back", Boolean.TRUE, Host.call(Host.midlet(), "isSoundOn"));
        Host.answerSound(false);
        assertEquals("the right soft key answers no", Boolean.FALSE, Host.call(Host.midlet(), "isSoundOn"));
    }
}
