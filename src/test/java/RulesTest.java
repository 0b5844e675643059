/*
 * Exercises the game's helper routines and record formats through reflection, on one MIDlet
 * brought to the main menu once before all tests. It covers fixed-point arithmetic and
 * trigonometry, text and time formatting, the byte layouts of saved times, settings and career
 * data, the career's opponent sequence, wall and car collisions, and lap counting, placing and
 * surface probing. Fields and methods are named as strings to Host.call, Host.ask, Host.num,
 * Host.get and Host.set. Race tests reuse the player car of a freshly built race screen, which
 * car() resets before each case.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on the game's own classes inside the started MIDlet. */
public class RulesTest
{
    /**
     * Filled once by startGame and shared by every test in the class; recordLayouts changes the
     * career data held by screen.
     */
    private static Object midlet, screen;

    @BeforeClass
    public static void startGame() throws Exception
    {
        screen = Host.toMainMenu(false);
        midlet = Host.midlet();
    }

    /**
     * Calls a static GameUtil method whose result is a Number and narrows it to int.
     */
    private static int util(String name, Object... args) throws Exception
    {
        return ((Number) Host.call("GameUtil", name, args)).intValue();
    }

    private static Object newGame(String type, Object... args) throws Exception
    {
        // Takes the first constructor reflection reports, so the arguments must fit it;
        // getConstructors gives no defined order if there are several.
        return Host.gameClass(type).getConstructors()[0].newInstance(args);
    }

    /** A race screen of its own, with its cars, for the race rules. */
    private static Object newRace() throws Exception
    {
        return newGame("RaceScreen", midlet, Host.get(midlet, "canvas"));
    }

    /** The player's car on a race screen, reset at x, y heading up at the given speed. */
    private static Object car(Object race, int x, int y, int speed) throws Exception
    {
        Object car = Host.get(race, "player");
        // The car is reset at x, y with heading 0. Speed and gear are then written directly, with
        // the speed in fixed point, so 30 becomes 30 << 12 = 122880.
        Host.call(car, "reset", (byte) 0, x, y, 0, (byte) 1, false, 0, true);
        Host.set(car, "speed", util("toFixed", speed));
        Host.set(car, "gear", (byte) 5);
        return car;
    }

    @Test
    public void fixedPointMaths() throws Exception
    {
        // Fixed point keeps 12 fraction bits, so 1.0 is 4096: 89.25 × 4096 = 365568 and -1.5 ×
        // 4096 = -6144.
        assertEquals(365568, util("parseFixed", "89.25"));
        assertEquals(-6144, util("parseFixed", "-1.5"));
        assertEquals(12288, util("parseFixed", "3"));
        // Only four decimals are read: 0.1234 × 4096 = 505.4, truncated to 505.
        assertEquals("digits past four are dropped", 505, util("parseFixed", "0.12349"));
        // fixedMul is a × b / 4096: 1.5 × 2.5 = 3.75 gives 15360, and 12.5 × 12.5 = 156.25 gives
        // 640000.
        assertEquals(15360, util("fixedMul", 6144, 10240));
        assertEquals(-15360, util("fixedMul", -6144, 10240));
        assertEquals(18432, util("fixedMul", 12288, 6144));
        assertEquals("both low halves past 0x8000", 640000, util("fixedMul", 51200, 51200));
        try
        {
            // Each operand is about 40000.0, so the product, about 1.6 × 10^9, cannot fit a fixed
            // value, whose int holds at most about 524288. The expected ArithmeticException
            // arrives wrapped in InvocationTargetException by reflection.
            Host.call("GameUtil", "fixedMul", 40000 << 12 | 1, 40000 << 12 | 1);
            fail("overflow");
        }
        catch (InvocationTargetException e)
        {
            assertTrue(e.getCause() instanceof ArithmeticException);
        }
        // Division truncates toward zero: 1.5 / 2.5 = 0.6 is 2457.6 units, giving 2457, or -2457
        // when either operand is negative.
        assertEquals(2457, util("fixedDiv", 6144, 10240));
        assertEquals(-2457, util("fixedDiv", 6144, -10240));
        assertEquals(-2457, util("fixedDiv", -6144, 10240));
        assertEquals(12288, util("fixedDiv", 36864, 12288));
        // 200 << 12 is 819200, and scaling that by another 4096 would leave the int range, so the
        // expected 80.0 need only match within 80 << 4 = 1280 units.
        assertEquals("a large numerator keeps its range", 80 << 12, util("fixedDiv", 200 << 12, 10240), 80 << 4);
        // isqrt truncates, so 99 gives 9, and a negative input gives 0.
        assertEquals(10, util("isqrt", 100));
        assertEquals(9, util("isqrt", 99));
        assertEquals(0, util("isqrt", -4));

        // 90 degrees in fixed point converts to π/2 × 4096 ≈ 6434, used as the quarter turn for
        // the sine checks.
        int quarter = util("toRadians", 90 << 12);
        assertEquals(6434, quarter);
        assertEquals(4096, util("sinFixed", quarter));
        assertEquals(0, util("sinFixed", 2 * quarter));
        assertEquals(-4096, util("sinFixed", 3 * quarter));
        assertEquals("negative angles wrap", -4096, util("sinFixed", -quarter));
        assertEquals(4096, util("cosFixed", 0));
        // 92160 is 22.5 << 12; its true sine, 0.3827 × 4096 ≈ 1567, must fall strictly between the
        // whole-degree values near 1534 and 1600.
        int step = util("sinFixed", util("toRadians", 92160));
        assertTrue("22.5 degrees lies between the table's 22 and 23: " + step, step > 1534 && step < 1600);
    }

    @Test
    public void stringsAndTimes() throws Exception
    {
        // {n} takes the n-th argument; in the second case {a} and {7} name no argument and vanish,
        // leaving the text around them.
        assertEquals("3/5", Host.call("GameUtil", "format", "{0}/{1}", new Object[] { "3", "5" }));
        assertEquals("a placeholder with no argument is dropped", "x-y", Host.call("GameUtil", "format", "x{a}-{7}y", new Object[] { "3" }));
        // Splitting on each single space keeps the empty word between two spaces, and an empty
        // input gives one empty word rather than none.
        assertEquals(Arrays.asList("a", "", "b"), Arrays.asList((String[]) Host.call("GameUtil", "splitWords", "a  b")));
        assertEquals(Arrays.asList(""), Arrays.asList((String[]) Host.call("GameUtil", "splitWords", "")));
        // Times are milliseconds shown as minutes, seconds and hundredths: 61234 is 1 min, 1 s and
        // 234 ms, giving 01:01:23.
        assertEquals("01:01:23", Host.call("GameUtil", "formatTime", 61234));
        assertEquals("00:00:00", Host.call("GameUtil", "formatTime", 0));
        assertEquals("继续游戏", Host.call("GameUtil", "getString", 1));
        assertEquals("游戏关于", Host.call("GameUtil", "getString", 110));
        // Each nibble of the short becomes a byte with that nibble in its high half: F, 0, 0, F
        // gives F0, 00, 00, F0.
        assertEquals(0xF00000F0, util("expandNibbles", (short) 0xF00F));
        assertEquals("the width drawText covers: glyphs from the font strip, each overlapping the last by a pixel", 4 + 3 + 1, util("textWidth", "1:"));
    }

    @Test
    public void recordLayouts() throws Exception
    {
        // The record named "3" holds an int, an int, the time as an int (61234 = 0xEF32), then the
        // name as a two-byte length and its bytes.
        Host.call(midlet, "saveTime", 3, 1, 61234, "ab");
        assertArrayEquals(new byte[] { 0, 0, 0, 3, 0, 0, 0, 1, 0, 0, (byte) 0xEF, 0x32, 0, 2, 'a', 'b' }, (byte[]) Host.call(midlet, "loadRecord", "3"));
        // Only a strictly shorter time counts as better; an equal time does not.
        assertEquals(Boolean.TRUE, Host.call(midlet, "isBetterTime", 3, 1, 61233));
        assertEquals(Boolean.FALSE, Host.call(midlet, "isBetterTime", 3, 1, 61234));
        assertEquals("no time stored yet", Boolean.TRUE, Host.call(midlet, "isBetterTime", 3, 2, 99999));
        // Saving again to the same slot replaces both time and name, read back as 00:50:00 and cd.
        Host.call(midlet, "saveTime", 3, 1, 50000, "cd");
        assertEquals(Arrays.asList("00:50:00", "cd"), Arrays.asList((String[]) Host.call(midlet, "loadTime", 3, 1)));
        // A slot with no stored time reads back as --:-- with an empty name.
        assertEquals(Arrays.asList("--:--", ""), Arrays.asList((String[]) Host.call(midlet, "loadTime", 3, 2)));
        Host.call(midlet, "setSoundOn", true);
        assertArrayEquals(new byte[] { 1, 0 }, (byte[]) Host.call(midlet, "serializeState"));

        Object data = Host.get(screen, "gameData");
        Host.call(data, "setMoney", 1234);
        // After select and advance the money reads back as 1234 + 150.
        Host.call(data, "select", 1, true);
        Host.call(data, "advance", 2);
        byte[] bytes = (byte[]) Host.call(data, "getData");
        // The career record is read as int, short, byte, int, byte, byte, int and int, 21 bytes in
        // all; available() of 0 proves nothing follows.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        assertEquals(1234 + 150, in.readInt());
        assertEquals(9, in.readShort());
        assertEquals(1, in.readByte());
        assertEquals(2, in.readInt());
        assertEquals(0, in.readByte());
        assertEquals(2, in.readByte());
        assertEquals(0, in.readInt());
        assertEquals("a new slot holds its threshold", 9360, in.readInt());
        assertEquals(0, in.available());
        // A fresh Character loaded by fromBytes must write identical bytes, so reading and writing
        // cover the same fields in the same order.
        Object copy = newGame("Character", midlet, screen, 0);
        Host.call(copy, "fromBytes", bytes);
        assertArrayEquals(bytes, (byte[]) Host.call(copy, "getData"));

        int[] text = new int[9];
        for (int i = 0; i < 9; i++)
            text[i] = "123456789".charAt(i);
        // 0xCBF43926 is the standard CRC-32 check value for "123456789"; characters are passed one
        // per int, with the count.
        assertEquals(0xCBF43926L, Host.call(midlet, "computeCrc", text, 9));
        Object car = car(newRace(), 100, 100, 0);
        Host.call(car, "setFlag", 4, 2);
        // The car sprite comes back as PNG bytes; the search finds the PLTE chunk type, and the
        // three bytes after it are the first palette entry.
        byte[] png = (byte[]) Host.call(car, "loadSpriteBytes");
        int plte = new String(png, "ISO-8859-1").indexOf("PLTE");
        assertArrayEquals("the palette takes the paint colour", new byte[] { (byte) 0xF0, (byte) 0xF0, 0 }, Arrays.copyOfRange(png, plte + 4, plte + 7));
        // The CRC over the four type bytes and three palette bytes must equal the big-endian int
        // right after them, read unsigned by masking; that placement means the palette holds one
        // colour.
        CRC32 crc = new CRC32();
        crc.update(png, plte, 7);
        assertEquals(crc.getValue(), new DataInputStream(new ByteArrayInputStream(png, plte + 7, 4)).readInt() & 0xFFFFFFFFL);
    }

    @Test
    public void careerRules() throws Exception
    {
        Object data = newGame("Character", midlet, screen, 0);
        assertEquals(1, Host.ask(data, "maxSlots"));
        Host.set(data, "unlockedMask", 2 | 16);
        assertEquals("bits 1 and 4 open two more maps", 3, Host.ask(data, "maxSlots"));
        Host.set(data, "unlockedMask", 16);
        assertEquals("a later bit alone opens none", 1, Host.ask(data, "maxSlots"));
        assertEquals(450, Host.ask(data, "getPrice", 2, 0));
        assertEquals(150, Host.ask(data, "getPrice", 2, 1));
        assertEquals("paint", 50, Host.ask(data, "getPrice", 2, 4));
        // 28080 is three times the 9360 threshold a new slot holds.
        assertEquals("a car not won yet reports its threshold", 28080, Host.ask(data, "getCarSetup", 3));
        Host.set(data, "progress", (short) 100);
        assertEquals("no respect past 100", 0, Host.ask(data, "progressGain", 2));

        Host.set(data, "unlockedMask", 3);
        // reset picks the opponent sequence from unlockedMask; with mask 3 it holds opponents 2
        // and 3, and step wraps around it in both directions.
        Host.call(data, "reset");
        assertEquals("two wins open opponents 2 and 3", 2, Host.num(data, "state"));
        Host.call(data, "step", true);
        assertEquals("left wraps to the last", 3, Host.num(data, "state"));
        Host.call(data, "step", false);
        assertEquals("right wraps to the first", 2, Host.num(data, "state"));
        Host.call(data, "select", 4, false);
        assertEquals("a loss opens nothing", 3, Host.num(data, "unlockedMask"));
        // 12345 matches no known mask, so all twelve opponents, states 0 to 11, are offered.
        Host.set(data, "unlockedMask", 12345);
        Host.call(data, "reset");
        assertEquals("an unknown mask offers every opponent", 12, Host.ask(data, "sequenceLength"));
        int[] kinds = new int[12], ranks = new int[12];
        // Kind cycles 0, 2, 1 with s mod 3, and the map is s / 3; state 7, for example, is kind 2
        // on map 2.
        for (int s = 0; s < 12; s++)
        {
            Host.set(data, "state", (byte) s);
            kinds[s] = Host.ask(data, "getKind");
            ranks[s] = Host.ask(data, "getRank");
        }
        assertArrayEquals("lap races and speed races (2)", new int[] { 0, 2, 1, 0, 2, 1, 0, 2, 1, 0, 2, 1 }, kinds);
        assertArrayEquals("the map", new int[] { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3 }, ranks);
    }

    @Test
    public void wallsAndCarsPushBack() throws Exception
    {
        Object race = newRace();
        Object car = car(race, 83, 100, 30);
        // Tile code 4 pushes the car 12 to the right, from 83 to 95, and cuts the speed by a
        // quarter: 30 × 0.75 = 22.5, that is 22 << 12 | 2048.
        assertEquals(8, Host.ask(car, "collideTile", 4, 83, 100));
        assertEquals("pushed right", 95, Host.ask(car, "getX"));
        assertEquals("a wall costs a quarter of the speed", 22 << 12 | 2048, Host.num(car, "speed"));
        assertEquals("and caps the gear", 3, Host.ask(car, "getGear"));
        assertEquals("and turns the car off the wall", 1, Host.ask(car, "getAngle"));
        car = car(race, 83, 100, 30);
        // With 2 << 6 added to the code, the point at x 83 hits nothing, while x 90 hits and is
        // pushed left to 71.
        assertEquals("the right-hand wall of a tile starts past x 5", 0, Host.ask(car, "collideTile", 4 | 2 << 6, 83, 100));
        assertEquals(2, Host.ask(car, "collideTile", 4 | 2 << 6, 90, 100));
        assertEquals(71, Host.ask(car, "getX"));
        car = car(race, 100, 100, 30);
        // Codes 8 and 10 | 1 << 6 push diagonally by 12 each way: 100, 100 becomes 112, 112 and
        // 88, 88 respectively.
        assertEquals(9, Host.ask(car, "collideTile", 8, 100, 100));
        assertEquals(Arrays.asList(112, 112, 0), Arrays.asList(Host.ask(car, "getX"), Host.ask(car, "getY"), Host.ask(car, "getAngle")));
        car = car(race, 100, 100, 30);
        assertEquals(6, Host.ask(car, "collideTile", 10 | 1 << 6, 100, 100));
        assertEquals(Arrays.asList(88, 88), Arrays.asList(Host.ask(car, "getX"), Host.ask(car, "getY")));

        assertEquals(Boolean.TRUE, Host.call("GameUtil", "isFlagSet", 4 | 1 << 6, 0, 3));
        assertEquals(Boolean.FALSE, Host.call("GameUtil", "isFlagSet", 5, 0, 3));
        assertEquals("16-bit cells keep eight code bits", Boolean.FALSE, Host.call("GameUtil", "isFlagSet", 68 | 1 << 8, 0, 9));
        assertEquals(1, util("lookupCode", 33, 2));
        assertEquals(0, util("lookupCode", 33, 0));
        assertEquals(7, util("lookupCode", 36, 2));

        car = car(race, 100, 100, 30);
        // The other car's 10 × 10 box 40 below the player does not overlap; at 100, 90 it does.
        assertEquals("boxes apart", Boolean.FALSE, Host.call(car, "checkCollision", 100, 140, 10, 10, (byte) 3));
        assertEquals(Boolean.TRUE, Host.call(car, "checkCollision", 100, 90, 10, 10, (byte) 3));
        // parseFixed("0.15") is 614, so speed falls from 122880 to 122880 − 30 × 614 = 104460. The
        // same hit moves the player to 88, 112 with heading 3.
        assertEquals("driving into a car costs 15 %", (30 << 12) - 30 * util("parseFixed", "0.15"), Host.num(car, "speed"));
        assertEquals(Arrays.asList(88, 112, 3), Arrays.asList(Host.ask(car, "getX"), Host.ask(car, "getY"), Host.ask(car, "getAngle")));
        car = car(race, 100, 100, 30);
        // With 0 as the last argument instead of 3, the car at 100, 110 counts as hitting from
        // behind: the player is marked crashed but keeps speed 30 << 12.
        assertEquals(Boolean.TRUE, Host.call(car, "checkCollision", 100, 110, 10, 10, (byte) 0));
        assertEquals("hit from behind", Boolean.TRUE, Host.call(car, "isCrashed"));
        assertEquals(30 << 12, Host.num(car, "speed"));
    }

    @Test
    public void lapsAndPlacing() throws Exception
    {
        Object race = newRace();
        Object car = car(race, 100, 100, 0);
        // Each countLap adds a lap using the lapTime written just before it, and the smallest of
        // the three, 4000, stays as the best lap.
        for (int lap : new int[] { 5000, 4000, 6000 })
        {
            Host.set(car, "lapTime", lap);
            Host.call(car, "countLap");
        }
        assertEquals(3, Host.ask(car, "getLapIndex"));
        assertEquals("the best lap is kept", 4000, Host.ask(car, "getBestLap"));

        Object[] cars = { Host.get(race, "player"), ((Object[]) Host.get(race, "opponents"))[0], ((Object[]) Host.get(race, "opponents"))[1] };
        // The race counts two opponents, matching the three cars set in each case below.
        Host.set(race, "opponentCount", (byte) 2);
        int[][] cases = {
            // laps, phases and distances of player, opponent 0, opponent 1, then the player's place
            { 1, 2, 0, 2, 2, 2, 0, 0, 0, 2 },
            { 1, 1, 1, 0, 3, 1, 50, 50, 50, 1 },
            { 1, 1, 1, 3, 0, 3, 50, 50, 50, 2 },
            { 1, 1, 1, 2, 2, 2, 60, 40, 80, 2 },
        };
        // A car one lap ahead beats any phase, so in case 1 the player is second. On equal laps
        // phase 0 places ahead of phases 3 and 1 (cases 2 and 3). An opponent tied on lap, phase
        // and distance is not counted ahead (case 3), and case 4 separates equal phases by
        // distance.
        for (int[] c : cases)
        {
            for (int i = 0; i < 3; i++)
            {
                Host.set(cars[i], "lapsDone", (byte) c[i]);
                Host.set(cars[i], "phase", (byte) c[3 + i]);
                Host.set(cars[i], "lastDist", c[6 + i]);
            }
            assertEquals(Arrays.toString(c), c[9], Host.ask(race, "computePlacement"));
        }

        // One row of five tiles, probed at x = 8 + 16i and y = 8; the sixth probe lies outside the
        // map.
        Host.set(race, "collisionMap", new short[] { 0x00F, 0xF00, 0x0F0, 0xF0F, 0 });
        Host.set(race, "mapPixelWidth", (short) 5);
        Host.set(race, "mapPixelHeight", (short) 1);
        Host.set(race, "mapWidthTiles", 5);
        Host.set(race, "mapHeightTiles", 1);
        int[] found = new int[6];
        for (int i = 0; i < 6; i++)
            found[i] = ((Number) Host.call(race, "probeSurface", 8 + 16 * i, 8, false)).intValue();
        assertArrayEquals("lap line 4, right turn 1, left turn 2, mixed and empty 0, outside 0", new int[] { 4, 1, 2, 0, 0, 0 }, found);
    }
}
