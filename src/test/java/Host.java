import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless host and hands it keys as the host does. The
 * game's classes live in the host's MIDlet class loader, so their state is read by reflection.
 * Record stores are files under user.home, which the build points at target/home.
 */
public class Host
{
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Starts with empty record stores. */
    public static MIDlet fresh() throws Exception
    {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return start();
    }

    /** Starts the MIDlet on the record stores the last run left. */
    public static MIDlet start() throws Exception
    {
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
        final Object screen = get(midlet(), "screen");
        waitFor(screen, "state", 2);
        waitUntil(new Check() { public boolean ok() throws Exception { return get("SplashScreen", "awaitingChoice").equals(Boolean.TRUE); } });
        key(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(screen, "state", 3);
        waitUntil(new Check() { public boolean ok() throws Exception { return ((Number) get(screen, "slideOffset")).intValue() == ((Number) get(screen, "slideTarget")).intValue(); } });
        return screen;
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

    public static void key(int code) throws Exception
    {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    public static void keys(int... codes) throws Exception
    {
        for (int i = 0; i < codes.length; i++)
            key(codes[i]);
    }

    /** Hands the current form's first command to its listener, as a soft button does. */
    public static void command(Displayable form) throws Exception
    {
        Field f = Displayable.class.getDeclaredField("commands");
        f.setAccessible(true);
        display().commandAction((Command) ((java.util.Vector) f.get(form)).elementAt(0), form);
    }

    public static interface Check
    {
        boolean ok() throws Exception;
    }

    public static void waitUntil(Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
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
