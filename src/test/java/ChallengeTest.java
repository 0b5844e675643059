/*
 * Plays the challenge career through the menus: an opponent's intro, the race, the reply and the
 * reward screen. Money, respect and unlocked cars are read from the screen's gameData after each
 * step. Races are either driven to the finish or cut short by setting the race's state to 3 and
 * the player's lane to 1, which the reply screen treats as a win. The garage tests buy parts and
 * paint against the starting money of 100. words and line rebuild the text chunks the screens are
 * expected to draw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ChallengeTest
{
    private static List<String> words(String text) throws Exception
    {
        // splitWords gives the chunks the intro and reply screens draw, so each chunk can be
        // looked up among the painted strings.
        return Arrays.asList((String[]) Host.call("GameUtil", "splitWords", text));
    }

    /** What an opponent says: part 0 the intro, 1 the reply to a win, 2 to a loss. */
    private static String line(int opponent, int part) throws Exception
    {
        // For example, opponent 2's reply to a loss is entry 2 * 3 + 2 = 8 of help text 5.
        return ((String[]) Host.call("GameUtil", "getHelpText", 5))[opponent * 3 + part];
    }

    @Test
    public void raceAnOpponentAndHearTheReply() throws Exception
    {
        Host.toMainMenu(false);
        // An unbeatable stored time for slot 0, so the finish goes back to the challenge screens
        // without a name form.
        Host.call(Host.midlet(), "saveTime", 0, 0, 1, "x");
        Object screen = Host.toChallengeMenu();
        Object data = Host.get(screen, "gameData");
        // DOWN and LEFT_SOFT from the challenge menu open the next opponent's intro (state 12);
        // LEFT_SOFT then shows the race details (state 13).
        Host.keys(Host.DOWN, Host.LEFT_SOFT);
        assertEquals(12, Host.num(screen, "state"));
        assertTrue(Host.painted().containsAll(words(line(0, 0))));
        Host.key(Host.LEFT_SOFT);
        assertEquals(13, Host.num(screen, "state"));
        assertTrue(Host.painted().containsAll(Arrays.asList("圣里卡多", "3", "干燥", "赛道比赛")));
        Host.key(Host.LEFT_SOFT);

        Object race = Host.takeOverRace();
        assertEquals(3, Host.num(race, "opponentCount"));
        // Challenge races have three opponents and no boost.
        assertEquals(Boolean.FALSE, Host.get(race, "allowBoost"));
        Host.driveToFinish(race, 3000);
        // Lane 1 at the finish is first place, which counts as a win.
        boolean won = Host.ask(Host.get(race, "player"), "getLane") == 1;
        Host.leaveFinishScreen(race);
        assertEquals(14, Host.num(screen, "state"));
        assertTrue(Host.painted().containsAll(words(line(0, won ? 1 : 2))));
        Host.key(Host.LEFT_SOFT);
        // A win leads to the reward screen (18) and adds 50 to the starting 100. A loss returns to
        // the challenge menu (10) with the money unchanged.
        assertEquals(won ? 18 : 10, Host.num(screen, "state"));
        assertEquals(won ? 150 : 100, Host.ask(data, "getMoney"));
    }

    @Test
    public void winsBringMoneyRespectCarsAndTheFinale() throws Exception
    {
        Object screen = Host.toMainMenu(false);
        Host.toChallengeMenu();
        int[] order = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
        int money = 100, respect = 0;
        for (int n = 0; n < order.length; n++)
        {
            Object data = Host.get(screen, "gameData");
            Host.keys(Host.DOWN, Host.LEFT_SOFT);
            // every chunk of the intro shows, and the arrows whenever two opponents are offered
            Host.Painted opponent = Host.paint();
            assertTrue(opponent.strings.containsAll(words(line(order[n], 0))));
            int arrows = Collections.frequency(opponent.images, Host.call(screen, "getArrowImage"));
            // Two arrow images appear exactly when sequenceLength is more than one.
            assertEquals(Host.ask(data, "sequenceLength") > 1 ? 2 : 0, arrows);
            Host.keys(Host.LEFT_SOFT, Host.LEFT_SOFT);
            Object race = Host.takeOverRace();
            assertEquals(order[n], Host.num(race, "opponentId"));
            // By the fourth race the car picked after beating opponent 2 is the one that races, of
            // kind 1.
            if (n == 3)
                assertEquals("the car picked in the garage races", 1, Host.ask(Host.get(race, "player"), "getKind"));
            // State 3 skips to the finish and lane 1 makes it a win, so no driving is needed.
            Host.set(race, "state", (byte) 3);
            Host.call(Host.get(race, "player"), "setLane", (byte) 1);
            Host.leaveFinishScreen(race);
            assertEquals(14, Host.num(screen, "state"));
            assertTrue(Host.painted().containsAll(words(line(order[n], 1))));
            Host.key(Host.LEFT_SOFT);
            assertEquals(18, Host.num(screen, "state"));
            // Opponent k pays 50 + 50k and gives 9 respect when k % 3 == 2, else 8; for k = 5 that
            // is 300 money and 9 respect. Over all twelve: 4 * 9 + 8 * 8 = 100 respect and 100 +
            // 600 + 50 * 66 = 4000 money.
            int reward = 50 + 50 * order[n], gain = order[n] % 3 == 2 ? 9 : 8;
            // New cars come only with wins over opponents 2, 5 and 8.
            boolean newCar = order[n] == 2 || order[n] == 5 || order[n] == 8;
            List<String> painted = Host.painted();
            assertTrue(painted.containsAll(Arrays.asList(reward + " 元", gain + " 荣誉")));
            assertEquals(newCar, painted.contains("一辆新车!"));
            int cars = Host.ask(data, "getUnlockedCarCount");
            Host.key(Host.LEFT_SOFT);
            money += reward;
            respect += gain;
            assertEquals(money, Host.ask(data, "getMoney"));
            assertEquals(respect, Host.ask(data, "getProgress"));
            assertEquals(cars + (newCar ? 1 : 0), Host.ask(data, "getUnlockedCarCount"));
            if (order[n] == 2)
            {
                // pick the new car in the garage
                Host.keys(Host.LEFT_SOFT, Host.DOWN, Host.LEFT_SOFT);
                assertEquals(17, Host.num(screen, "state"));
                Host.key(Host.RIGHT);
                Host.waitFor(screen, "moveState", 0);
                Host.key(Host.LEFT_SOFT);
                // Picking the car returns to state 11 with mode 1, and RIGHT_SOFT goes back to the
                // challenge menu.
                assertEquals(11, Host.num(screen, "state"));
                assertEquals(1, Host.ask(data, "getMode"));
                Host.key(Host.RIGHT_SOFT);
            }
            // After the twelfth win the finale screen (30) replaces the challenge menu.
            assertEquals(n == order.length - 1 ? 30 : 10, Host.num(screen, "state"));
        }
        assertEquals(100, respect);
        assertTrue(Host.painted().containsAll(Arrays.asList("挑战比赛结束!", "所有的挑战赛启动")));
        Host.key(Host.LEFT_SOFT);
        // The finale leads to the status page, which shows the full 4000 money and 100% respect.
        assertEquals(15, Host.num(screen, "state"));
        assertTrue(Host.painted().containsAll(Arrays.asList(Integer.toString(money), "100%")));
    }

    @Test
    public void garageSellsUpgradesAndPaint() throws Exception
    {
        Host.toMainMenu(false);
        final Object screen = Host.toChallengeMenu();
        Object data = Host.get(screen, "gameData");
        Object car = Host.get(screen, "board");
        // Two LEFT_SOFT presses from the challenge menu open the upgrade shop (state 16) with the
        // first part selected.
        Host.keys(Host.LEFT_SOFT, Host.LEFT_SOFT);
        assertEquals(16, Host.num(screen, "state"));
        // Each purchase attempt shows a popup; the test waits until popupText is null before
        // sending the next key.
        Host.Check popupGone = new Host.Check() { public boolean ok() throws Exception { return Host.get(screen, "popupText") == null; } };
        // The first part costs 150, more than the 100 on hand, so the shop refuses and keeps the
        // money.
        Host.key(Host.LEFT_SOFT);
        assertTrue(Host.painted().containsAll(Arrays.asList("金钱不足", "可参加比赛赢奖金")));
        assertEquals("the engine costs 150", 100, Host.ask(data, "getMoney"));
        Host.waitUntil(popupGone);
        // The next part costs 50; buying it makes isOwned(0, 1) true and sets the low four bits of
        // car setup 0 to 2.
        Host.keys(Host.RIGHT, Host.FIRE);
        assertTrue(Host.painted().contains("修改生效"));
        assertEquals(50, Host.ask(data, "getMoney"));
        assertEquals(Boolean.TRUE, Host.call(data, "isOwned", 0, 1));
        assertEquals(2, Host.ask(data, "getCarSetup", 0) & 15);
        Host.waitUntil(popupGone);
        Host.key(Host.LEFT_SOFT);
        assertEquals("an owned part is not sold again", 50, Host.ask(data, "getMoney"));

        // Three RIGHT and one DOWN reach item 4, the colour.
        Host.keys(Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.DOWN);
        assertEquals(4, Host.num(screen, "selectionIndex"));
        short before = (Short) Host.call(car, "getSprite", (short) 5);
        // Key '5' steps flag 5 of the board through eight colours: one press gives 1, seven more
        // wrap 8 to 0, and two more give 2.
        Host.key('5');
        assertEquals(1, Host.ask(car, "getFlagBit", 5));
        assertTrue("the swatch shows the new colour", before != (Short) Host.call(car, "getSprite", (short) 5));
        for (int i = 0; i < 7; i++)
            Host.key('5');
        assertEquals("colours cycle through 0..7", 0, Host.ask(car, "getFlagBit", 5));
        // Buying the colour costs the last 50 and stores it in bits 7 to 9 of car setup 0, so
        // (setup >> 7) & 7 reads 2.
        Host.keys('5', '5', Host.LEFT_SOFT);
        assertEquals(0, Host.ask(data, "getMoney"));
        assertEquals(2, (Host.ask(data, "getCarSetup", 0) >> 7) & 7);

        Host.waitUntil(popupGone);
        Host.keys(Host.RIGHT_SOFT, Host.DOWN, Host.LEFT_SOFT, Host.RIGHT);
        assertEquals(17, Host.num(screen, "state"));
        Host.waitFor(screen, "moveState", 0);
        Host.key(Host.LEFT_SOFT);
        // Only cars already won can be picked; on a fresh career the second car is locked.
        assertEquals("a car not won yet refuses", 17, Host.num(screen, "state"));
    }

    @Test
    public void statusShowsMoneyAndRespect() throws Exception
    {
        Host.toMainMenu(false);
        Object screen = Host.toChallengeMenu();
        // The status page (state 15) shows money 100 and respect 0% at the start; RIGHT_SOFT
        // returns to the challenge menu.
        Host.keys(Host.DOWN, Host.DOWN, Host.LEFT_SOFT);
        assertEquals(15, Host.num(screen, "state"));
        assertTrue(Host.painted().containsAll(Arrays.asList("金钱:", "100", "荣誉:", "0%")));
        Host.key(Host.RIGHT_SOFT);
        assertEquals(10, Host.num(screen, "state"));
    }
}
