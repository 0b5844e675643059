/*
 * Checks that a race interrupted mid-drive can be taken up again. A fresh main menu must not offer
 * the resume string. A pause followed by startApp must keep the very same race object. After
 * Host.destroy and Host.start, the resume string heads the menu and the left soft key brings back
 * a race with the same state, cup, opponent count, heading and lap, with the cars close to where
 * they were and no record "2" written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class ResumeTest
{
    @Test
    public void interruptedRaceIsResumedFromTheMainMenu() throws Exception
    {
        // Passing false answers the sound question with no; nothing has been interrupted yet, so
        // the resume string must be absent.
        Object screen = Host.toMainMenu(false);
        String resume = (String) Host.call("GameUtil", "getString", 1);
        assertFalse(Arrays.asList((String[]) Host.get(screen, "menuItems")).contains(resume));

        // Sixty ticks let the cars move off the grid before RIGHT turns the player, so the
        // recorded heading and positions differ from a fresh start.
        Object race = Host.startArcadeRace(0, 2, false);
        for (int i = 0; i < 60; i++)
            Host.tick(race);
        Host.key(Host.RIGHT);
        Object player = Host.get(race, "player");
        int x = Host.ask(player, "getX"), y = Host.ask(player, "getY"), angle = Host.ask(player, "getAngle");
        Object opponent = ((Object[]) Host.get(race, "opponents"))[1];
        int ox = Host.ask(opponent, "getX"), oy = Host.ask(opponent, "getY");
        // pauseApp then startApp go through MIDletAccess, and assertSame checks the race was not
        // rebuilt.
        MIDletAccess access = MIDletBridge.getMIDletAccess(Host.midlet());
        access.pauseApp();
        access.startApp();
        assertSame("a resume after a pause keeps the running race", race, Host.get(Host.midlet(), "race"));
        Host.destroy();

        Host.start();
        screen = Host.answerSound(false);
        String[] items = (String[]) Host.get(screen, "menuItems");
        assertEquals(resume, items[0]);
        Host.key(Host.LEFT_SOFT);
        race = Host.takeOverRace();
        player = Host.get(race, "player");
        opponent = ((Object[]) Host.get(race, "opponents"))[1];
        assertEquals(2, Host.num(race, "state"));
        assertEquals(0, Host.num(race, "cupIndex"));
        assertEquals(2, Host.num(race, "opponentCount"));
        assertEquals(angle, Host.ask(player, "getAngle"));
        // Positions are compared by Manhattan distance under 25 rather than exactly, while heading
        // and lap must match exactly.
        assertTrue(Math.abs(Host.ask(player, "getX") - x) + Math.abs(Host.ask(player, "getY") - y) < 25);
        assertTrue(Math.abs(Host.ask(opponent, "getX") - ox) + Math.abs(Host.ask(opponent, "getY") - oy) < 25);
        assertEquals(0, Host.ask(player, "getLapIndex"));
        // The interrupted race never finished, so no record "2" may exist.
        assertEquals(Boolean.FALSE, Host.call(Host.midlet(), "hasRecord", "2"));
    }
}
