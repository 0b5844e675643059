/*
 * Drives arcade races end to end through the running MIDlet. Key presses pick the car, map, route,
 * opponents and weather from the main menu. The test then stops the race timer and runs the ticks
 * itself, so steering, braking, boost, gear shifts and the finish are checked at exact steps. The
 * pause menu and the best-lap name form are walked by keys the same way. Each test starts from
 * fresh record stores, so a lap time stored with saveTime decides whether the finish asks for a
 * name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class ArcadeTest
{
    @Test
    public void lapRaceFromCarPickToFinishAndBack() throws Exception
    {
        Object screen = Host.toMainMenu(false);
        Object midlet = Host.midlet();
        // a stored lap no race can beat, so the finish goes straight back to the menu
        Host.call(midlet, "saveTime", 0, 1, 1, "x");
        // Arcade mode, then lap race, then the car picker (state 6); each LEFT_SOFT confirms the
        // highlighted entry.
        Host.keys(Host.LEFT_SOFT, Host.LEFT_SOFT, Host.LEFT_SOFT);
        assertEquals(6, Host.num(screen, "state"));
        Host.key(Host.RIGHT);
        // The car picker slides between cars and moveState returns to 0 when the slide ends, so
        // the next key is only sent after that.
        Host.waitFor(screen, "moveState", 0);
        Host.key(Host.LEFT_SOFT);
        assertEquals("a locked car refuses", 6, Host.num(screen, "state"));
        Host.key(Host.LEFT);
        Host.waitFor(screen, "moveState", 0);
        Host.key(Host.LEFT_SOFT);
        assertEquals(7, Host.num(screen, "state"));
        Host.keys(Host.RIGHT, Host.LEFT_SOFT);
        assertEquals("a locked map refuses", 7, Host.num(screen, "state"));
        // Back on the first map, DOWN selects the second route, which the race reports below as
        // trackSlot 1.
        Host.keys(Host.LEFT, Host.DOWN, Host.LEFT_SOFT);
        assertEquals(8, Host.num(screen, "state"));
        // One RIGHT raises the opponents to two, and DOWN on the weather page picks rain, which
        // the race reports as hasTrail.
        Host.keys(Host.RIGHT, Host.LEFT_SOFT, Host.DOWN, Host.LEFT_SOFT);

        Object race = Host.takeOverRace();
        assertEquals(0, Host.num(race, "cupIndex"));
        assertEquals(1, Host.num(race, "trackSlot"));
        assertEquals(2, Host.num(race, "opponentCount"));
        assertEquals(Boolean.TRUE, Host.get(race, "hasTrail"));
        assertEquals(1, Host.num(race, "state"));
        // The race stays in state 1 until the start; this loop ticks through it, and the 40
        // further ticks let the car build speed so braking has something to lower.
        while (Host.tick(race) == 1)
            ;
        for (int i = 0; i < 40; i++)
            Host.tick(race);
        Object player = Host.get(race, "player");
        Host.key(Host.RIGHT);
        // One RIGHT tap turns the heading one step of sixteen, from 0 to 1; LEFT turns it back
        // before the speed is read.
        assertEquals("steering", 1, Host.ask(player, "getAngle"));
        Host.key(Host.LEFT);

        int speed = Host.num(player, "speed");
        // key() would release at once, so DOWN is pressed alone and held over five ticks; sync
        // makes sure the press has been delivered before the first tick.
        Host.display().keyPressed(Host.DOWN);
        Host.sync();
        for (int i = 0; i < 5; i++)
            Host.tick(race);
        assertTrue("braking", Host.num(player, "speed") < speed);
        Host.display().keyReleased(Host.DOWN);
        Host.display().keyPressed(Host.FIRE);
        Host.sync();
        Host.tick(race);
        assertEquals("boost", Boolean.TRUE, Host.call(player, "isBoosting"));
        // A single boosting tick has used one unit of fuel.
        assertEquals(199, Host.ask(player, "getFuel"));
        Host.display().keyReleased(Host.FIRE);
        Host.sync();

        // Steers round the ring for up to 3000 ticks; at the finish the lap index reads 2.
        Host.driveToFinish(race, 3000);
        assertEquals(2, Host.ask(player, "getLapIndex"));
        List<String> finish = Host.painted();
        // Two opponents plus the player make three racers, so the rank reads the player's lane out
        // of 3.
        assertTrue(finish.toString(), finish.contains("排名: " + Host.ask(player, "getLane") + "/3"));
        assertTrue(finish.toString(), finish.contains("最好记录: " + Host.call(player, "getBestText")));
        assertTrue(Host.ask(player, "getBestLap") > 0);
        // The stored lap of 1 beats any real lap, so no name form appears and the 21 finish ticks
        // lead straight back to the canvas with the main menu (state 3).
        Host.leaveFinishScreen(race);
        assertEquals(Host.get(midlet, "canvas"), Host.current());
        assertEquals(screen, Host.get(Host.get(midlet, "canvas"), "screen"));
        assertEquals(3, Host.num(screen, "state"));
    }

    @Test
    public void speedRaceShiftsGearsAndFinishesAtTheTop() throws Exception
    {
        Host.toMainMenu(false);
        // An unbeatable time for track slot 2, the slot the speed race uses, so this race also
        // ends without a name form.
        Host.call(Host.midlet(), "saveTime", 0, 2, 1, "x");
        // Speed race (type 1) with one opponent in dry weather.
        Object race = Host.startArcadeRace(1, 1, false);
        assertEquals(Boolean.TRUE, Host.get(race, "isTimeAttack"));
        assertEquals(2, Host.num(race, "trackSlot"));
        while (Host.tick(race) == 1)
            ;
        Object player = Host.get(race, "player");
        assertEquals(1, Host.ask(player, "getGear"));
        // Key '3' shifts up and '1' shifts down, one gear per press.
        Host.key('3');
        assertEquals(2, Host.ask(player, "getGear"));
        Host.key('1');
        assertEquals(1, Host.ask(player, "getGear"));
        Host.key('1');
        assertEquals("no shift below first", 1, Host.ask(player, "getGear"));
        int t = 0;
        // The test shifts up at t = 25, 50 and 75, so the gear must be 1 + t / 25 capped at 4. For
        // example, at t = 60 it is 3, and from t = 75 on it stays 4. Any shift the keys did not
        // make fails the check.
        while (Host.tick(race) == 2)
        {
            assertEquals("no automatic shifting", Math.min(4, 1 + t / 25), Host.ask(player, "getGear"));
            if (++t % 25 == 0 && t < 100)
                Host.key('3');
            assertTrue(t < 1000);
        }
        assertEquals(3, Host.num(race, "state"));
        assertTrue(Host.ask(player, "getY") < 100);
        // One opponent plus the player, so the rank reads out of 2.
        assertTrue(Host.painted().contains("排名: " + Host.ask(player, "getLane") + "/2"));
    }

    @Test
    public void pauseMenuContinuesTogglesSoundShowsHelpAndLeaves() throws Exception
    {
        Object screen = Host.toMainMenu(false);
        Object race = Host.startArcadeRace(1, 1, false);
        while (Host.tick(race) == 1)
            ;
        // RIGHT_SOFT pauses the race (state 4); the pause menu opens on its first item, continue.
        Host.key(Host.RIGHT_SOFT);
        assertEquals(4, Host.num(race, "state"));
        assertTrue(Host.painted().containsAll(java.util.Arrays.asList("继续游戏", "游戏设置", "游戏帮助", "返回菜单")));
        Host.key(Host.LEFT_SOFT);
        assertEquals("continue", 2, Host.num(race, "state"));

        // DOWN moves to settings, where each LEFT_SOFT flips the sound; this test began with sound
        // off.
        Host.keys(Host.RIGHT_SOFT, Host.DOWN, Host.LEFT_SOFT);
        assertEquals(5, Host.num(race, "state"));
        Host.key(Host.LEFT_SOFT);
        assertEquals(Boolean.TRUE, Host.call(Host.midlet(), "isSoundOn"));
        Host.key(Host.LEFT_SOFT);
        assertEquals(Boolean.FALSE, Host.call(Host.midlet(), "isSoundOn"));
        // Back from settings the pause menu is on its first item again, so two DOWN presses reach
        // help.
        Host.keys(Host.RIGHT_SOFT, Host.DOWN, Host.DOWN, Host.LEFT_SOFT);
        assertEquals(6, Host.num(race, "state"));
        assertTrue(Host.painted().contains("右转弯:"));
        // DOWN in help scrolls the text one line, moving the first line off the page.
        Host.key(Host.DOWN);
        assertEquals("scrolls", 1, Host.num(race, "menuIndex"));
        assertTrue(Host.painted().contains("6键或右方向键"));
        assertTrue(!Host.painted().contains("右转弯:"));
        // UP from the first pause item wraps to the last, return to menu, which asks for
        // confirmation (state 7); RIGHT_SOFT cancels it.
        Host.keys(Host.RIGHT_SOFT, Host.UP, Host.LEFT_SOFT);
        assertEquals(7, Host.num(race, "state"));
        assertTrue(Host.painted().contains("是否返回菜单?"));
        Host.key(Host.RIGHT_SOFT);
        assertEquals(4, Host.num(race, "state"));
        Host.keys(Host.UP, Host.LEFT_SOFT, Host.LEFT_SOFT);
        assertEquals(screen, Host.get(Host.get(Host.midlet(), "canvas"), "screen"));
        assertEquals(3, Host.num(screen, "state"));
    }

    @Test
    public void newBestLapIsNamedAndShownInTheHighScores() throws Exception
    {
        Object screen = Host.toMainMenu(false);
        Object race = Host.startArcadeRace(1, 1, false);
        // Fresh stores hold no time, so any finish is a new best; the race is ticked with no
        // steering until state 3.
        while (Host.tick(race) != 3)
            ;
        Object player = Host.get(race, "player");
        String best = (String) Host.call(player, "getBestText");
        assertTrue(Host.painted().contains("新的记录!"));
        Host.leaveFinishScreen(race);
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Host.shown(javax.microedition.lcdui.Form.class);
        // The form's command with an empty field does nothing visible, and the form stays current.
        Host.command(form);
        assertEquals("an empty name leaves the form up", form, Host.current());
        ((javax.microedition.lcdui.TextField) form.get(0)).setString("a b");
        // The name "a b" is saved as "ab", next to the best time, in slot 0, 2.
        Host.command(form);
        assertEquals(Host.get(Host.midlet(), "canvas"), Host.shown(javax.microedition.lcdui.Canvas.class));
        assertEquals(java.util.Arrays.asList(best, "ab"), java.util.Arrays.asList((String[]) Host.call(Host.midlet(), "loadTime", 0, 2)));

        // DOWN then LEFT_SOFT on the main menu opens the high scores (state 26); slots without a
        // time show --:--.
        Host.keys(Host.DOWN, Host.LEFT_SOFT);
        assertEquals(26, Host.num(screen, "state"));
        List<String> scores = Host.painted();
        assertTrue(scores.toString(), scores.containsAll(java.util.Arrays.asList("圣里卡多", "线路3", "ab", best, "--:--")));
        // RIGHT pages to another set of tracks, which does not hold the new name.
        Host.key(Host.RIGHT);
        assertTrue(!Host.painted().contains("ab"));
    }
}
