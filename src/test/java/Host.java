import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.MIDletTimer;

/**
 * Starts GameMidlet in MicroEmulator's headless host and hands it keys as the host does. The
 * game's classes live in the host's MIDlet class loader, so their state is read by reflection.
 * Record stores are files under user.home, which the build points at target/home.
 */
public class Host
{
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static boolean started;

    /** Starts with empty record stores. */
    public static MIDlet fresh() throws Exception
    {
        // a game left running by an earlier test is closed first, as the host closes it
        if (midlet() != null && midlet().getClass().getName().equals("GameMidlet") && get(midlet(), "screen") != null)
            destroy();
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return start();
    }

    /** Starts the MIDlet on the record stores the last run left. */
    public static MIDlet start() throws Exception
    {
        // A game that quits, by the host or by itself on the event thread, brings up the host's
        // launcher in its place. It is let become current, then its show and the paint that the
        // show queues run, before the next start, so it never takes the next game's place.
        if (started)
        {
            waitUntil(new Check() { public boolean ok() { return midlet() instanceof Launcher; } });
            sync();
            sync();
        }
        started = true;
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--rms", "file", "GameMidlet" });
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == before || get(midlet(), "screen") == null)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("MIDlet did not start");
            Thread.sleep(20);
        }
        return midlet();
    }

    /** Starts fresh and answers the sound question, yes or no, to reach the main menu. */
    public static Object toMainMenu(boolean sound) throws Exception
    {
        fresh();
        return answerSound(sound);
    }

    /** Answers the started MIDlet's sound question and waits for the main menu to slide in. */
    public static Object answerSound(boolean sound) throws Exception
    {
        final Object screen = get(midlet(), "screen");
        waitFor(screen, "state", 2);
        waitUntil(new Check() { public boolean ok() throws Exception { return get("SplashScreen", "awaitingChoice").equals(Boolean.TRUE); } });
        key(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(screen, "state", 3);
        waitUntil(new Check() { public boolean ok() throws Exception { return num(screen, "slideOffset") == num(screen, "slideTarget"); } });
        return screen;
    }

    /** Closes the MIDlet as File > Close MIDlet does, so it saves its record stores. */
    public static void destroy() throws Exception
    {
        MIDletBridge.getMIDletAccess(midlet()).destroyApp(true);
    }

    /** From the main menu: arcade mode, race type (0 lap, 1 speed), car, map, route, opponents, weather. */
    public static Object startArcadeRace(int type, int opponents, boolean rain) throws Exception
    {
        Object screen = get(midlet(), "screen");
        keys(LEFT_SOFT, LEFT_SOFT);
        for (int i = 0; i < type; i++)
            key(DOWN);
        keys(LEFT_SOFT, LEFT_SOFT, LEFT_SOFT);
        waitFor(screen, "state", 8);
        for (int i = 1; i < opponents; i++)
            key(RIGHT);
        key(LEFT_SOFT);
        if (rain)
            key(DOWN);
        key(LEFT_SOFT);
        return takeOverRace();
    }

    /** From the main menu to the challenge menu (state 10). */
    public static Object toChallengeMenu() throws Exception
    {
        Object screen = get(midlet(), "screen");
        keys(LEFT_SOFT, DOWN, LEFT_SOFT);
        waitFor(screen, "state", 10);
        return screen;
    }

    /** Waits until the race has loaded, then stops its timer so the test runs its ticks. */
    public static Object takeOverRace() throws Exception
    {
        Object race = get(midlet(), "race");
        waitUntil(new Check() { public boolean ok() throws Exception { return get(midlet(), "raceDone").equals(Boolean.TRUE); } });
        call(race, "stopTimer");
        return race;
    }

    /** One tick of the race, as its timer runs it; returns the race state after it. */
    public static int tick(Object race) throws Exception
    {
        call("RaceScreen", "runTick", race);
        return num(race, "state");
    }

    /** Runs the finish screen's 21 ticks, after which the race reports its result to the MIDlet. */
    public static void leaveFinishScreen(Object race) throws Exception
    {
        for (int i = 0; i < 21; i++)
            tick(race);
    }

    public static int num(Object target, String field) throws Exception
    {
        return ((Number) get(target, field)).intValue();
    }

    public static int ask(Object target, String method, Object... args) throws Exception
    {
        return ((Number) call(target, method, args)).intValue();
    }

    /**
     * Drives the player round the ring tracks as a player does: a tap of left or right a step,
     * at most one each 130 ms, toward the heading of the side it is on. Returns at the finish.
     */
    public static void driveToFinish(Object race, int maxTicks) throws Exception
    {
        Object player = get(race, "player");
        int c = num(race, "trackOffsetX") / 16, h = num(race, "mapHeightTiles");
        int left = 16 * (c + 5), right = 16 * (c + 15), top = 128, bottom = 16 * (h - 8);
        long lastTap = 0;
        for (int t = 0; t < maxTicks; t++)
        {
            int x = ask(player, "getX"), y = ask(player, "getY"), a = ask(player, "getAngle");
            int want = y < top - 24 && x < right + 24 ? 4 : x >= right + 24 && y < bottom + 24 ? 8 : y >= bottom + 24 && x >= left - 24 ? 12 : 0;
            if (a != want && num(race, "state") == 2)
            {
                Thread.sleep(Math.max(0, lastTap + 135 - System.currentTimeMillis()));
                key((want - a + 16) % 16 <= 8 ? RIGHT : LEFT);
                lastTap = System.currentTimeMillis();
            }
            if (tick(race) == 3)
                return;
        }
        throw new AssertionError("the race did not finish");
    }

    /** Paints the current screen as paint() does and returns every string it drew, in order. */
    public static java.util.List<String> painted() throws Exception
    {
        return paint().strings;
    }

    /**
     * Paints the current screen on the host's event thread, where the host paints too, so no
     * paint of its own runs at the same time, and returns what it drew.
     */
    public static Painted paint() throws Exception
    {
        final Painted g = new Painted();
        final Exception[] failed = new Exception[1];
        javax.microedition.lcdui.Display.getDisplay(midlet()).callSerially(new Runnable()
        {
            public void run()
            {
                try
                {
                    call(current(), "paint", g);
                }
                catch (Exception e)
                {
                    failed[0] = e;
                }
            }
        });
        sync();
        if (failed[0] != null)
            throw failed[0];
        return g;
    }

    /** A Graphics that draws nothing and keeps the strings and images handed to it. */
    public static class Painted extends javax.microedition.lcdui.Graphics
    {
        public final java.util.List<String> strings = new java.util.ArrayList<String>();
        public final java.util.List<javax.microedition.lcdui.Image> images = new java.util.ArrayList<javax.microedition.lcdui.Image>();
        private javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();

        public void drawString(String s, int x, int y, int anchor) { strings.add(s); }
        public javax.microedition.lcdui.Font getFont() { return font; }
        public void setFont(javax.microedition.lcdui.Font f) { font = f; }
        public void setColor(int c) { }
        public void setColor(int r, int g, int b) { }
        public int getClipWidth() { return 240; }
        public int getClipHeight() { return 320; }
        public void setClip(int x, int y, int w, int h) { }
        public void clipRect(int x, int y, int w, int h) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawRect(int x, int y, int w, int h) { }
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
        public void drawLine(int x1, int y1, int x2, int y2) { }
        public void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor) { images.add(img); }
        public void drawRegion(javax.microedition.lcdui.Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { images.add(img); }
    }

    public static MIDlet midlet()
    {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    public static Displayable current()
    {
        return display().getCurrent();
    }

    /** Waits for the host to show a displayable of this type, which setCurrent does later. */
    public static Displayable shown(final Class<?> type) throws Exception
    {
        waitUntil(new Check() { public boolean ok() { return type.isInstance(current()); } });
        return current();
    }

    /** Hands a key press and release to the MIDlet and waits until the host has delivered them. */
    public static void key(int code) throws Exception
    {
        display().keyPressed(code);
        display().keyReleased(code);
        sync();
    }

    /**
     * Waits until the host's event queue has run everything posted before this call, or until the
     * MIDlet has been destroyed, after which its queue runs nothing more.
     */
    public static void sync() throws Exception
    {
        MIDlet m = midlet();
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(m).callSerially(new Runnable() { public void run() { done.countDown(); } });
        long end = System.currentTimeMillis() + 20000;
        while (!done.await(20, java.util.concurrent.TimeUnit.MILLISECONDS))
        {
            if (midlet() != m)
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("host event queue stalled");
        }
    }

    public static void keys(int... codes) throws Exception
    {
        for (int i = 0; i < codes.length; i++)
            key(codes[i]);
    }

    /** Hands the form's command to its listener, as the host's soft button does. */
    public static void command(Displayable form) throws Exception
    {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        display().commandAction((Command) ((java.util.Vector) m.invoke(form)).elementAt(0), form);
        sync();
    }

    public static interface Check
    {
        boolean ok() throws Exception;
    }

    public static void waitUntil(Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            wakeTimers();
            Thread.sleep(20);
        }
    }

    /**
     * The host runs the game's java.util.Timer as its MIDletTimer, which loses the notify of a
     * schedule that falls between its scan of the tasks and its wait, and then waits with no
     * timeout, so the task never runs. While a test waits, the timers that the game holds are
     * handed that wakeup again; a timer that waits rightly only scans again and runs nothing early.
     */
    private static void wakeTimers() throws Exception
    {
        MIDlet m = midlet();
        if (m == null || !m.getClass().getName().equals("GameMidlet"))
            return;
        Object screen = get(m, "screen"), race = get(m, "race");
        Object[] timers = { screen == null ? null : get(screen, "tickTimer"), race == null ? null : get(race, "timer") };
        for (int i = 0; i < timers.length; i++)
            if (timers[i] instanceof MIDletTimer)
            {
                Object tasks = get(timers[i], "tasks");
                synchronized (tasks)
                {
                    tasks.notify();
                }
            }
    }

    public static void waitFor(final Object target, final String field, final int value) throws Exception
    {
        waitUntil(new Check() { public boolean ok() throws Exception { return ((Number) get(target, field)).intValue() == value; } });
    }

    /** An instance field, or a static one when target is a class name. */
    public static Object get(Object target, String name) throws Exception
    {
        Field f = field(target, name);
        return f.get(target instanceof String ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception
    {
        field(target, name).set(target instanceof String ? null : target, value);
    }

    public static Object call(Object target, String name, Object... args) throws Exception
    {
        Class c = target instanceof String ? gameClass((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
        throw new NoSuchMethodException(name);
    }

    public static Class gameClass(String name) throws Exception
    {
        return Class.forName(name, true, midlet().getClass().getClassLoader());
    }

    private static Field field(Object target, String name) throws Exception
    {
        Class c = target instanceof String ? gameClass((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        throw new NoSuchFieldException(name);
    }

    private static void delete(File f)
    {
        File[] children = f.listFiles();
        if (children != null)
            for (int i = 0; i < children.length; i++)
                delete(children[i]);
        f.delete();
    }
}
