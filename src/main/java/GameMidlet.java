/*
 * Runs the game: startApp builds the canvas, menu and race screens, loads sounds and persisted
 * settings, and later calls switch the canvas between menu and race. State lives in four record
 * stores: "0" holds the sound and save flags, "1" menu save data, "2" race state kept across an
 * exit, and "3" best lap times keyed by race and track. A race is readied on a worker thread whose
 * run sets raceDone, which destroyApp checks before saving race state. All store helpers share the
 * recordStore and recordEnum fields, opening and closing the store within one call.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet implements Runnable, CommandListener
{
    /**
     * Exact byte counts that readResource reads for each sound resource; a resource must hold at
     * least this many bytes.
     */
    private final int splashLength = 114;       // 0x72
    private final int nosLength = 14276;        // 0x37c4
    private final int collisionLength = 15278;  // 0x3bae

    /**
     * CRC-32 lookup table, null until buildCrcTable runs; crcUpdate indexes it.
     */
    private long[] crcTable;
    private GameCanvas canvas;
    private GameScreen screen;
    private RaceScreen race;
    private Thread worker;
    private int level;
    /**
     * Starts at -1; only setStage changes it.
     */
    private int stage;
    /**
     * Persisted to store "0" together with hasSave through serializeState; defaults to false when
     * store "0" is empty.
     */
    private boolean soundOn;
    private boolean hasSave;
    /**
     * Chooses the path run takes: true restores race state from store "2", false loads a fresh
     * track.
     */
    private boolean newGame;
    /**
     * True once run has readied the race, and false again after onRaceFinished; destroyApp saves
     * race state to store "2" only while it is true.
     */
    private boolean raceDone;
    /**
     * Read once in startApp from the MIDlet-Cheat property; true only when its value is exactly
     * ON.
     */
    private boolean cheatEnabled;

    private Sound splashSound;

    private Sound nosSound;
    private Sound collisionSound;
    private RecordStore recordStore;
    private RecordEnumeration recordEnum;
    private RecordFilter recordFilter;
    /**
     * Race, track and lap of a new best time, held from onRaceFinished until the name form is
     * submitted to commandAction.
     */
    private int bestRaceId;
    private int bestTrack;
    private int bestLap;
    private Form nameForm;
    private TextField nameField;
    private Command saveCommand;

    /**
     * Set when the MIDlet is constructed; commandAction measures its 6 second splash delay from
     * this moment.
     */
    private static long startTime = 0L;

    public GameMidlet()
    {
        this.crcTable = null;
        this.canvas = null;
        this.screen = null;
        this.race = null;
        this.worker = null;
        this.splashSound = null;
        this.nosSound = null;
        this.collisionSound = null;
        this.recordStore = null;
        this.recordEnum = null;
        this.recordFilter = null;
        this.nameForm = null;
        this.nameField = null;
        this.saveCommand = null;
        this.level = 0;
        this.stage = -1;

        startTime = System.currentTimeMillis();
    }

    /**
     * Also reloads the menu strings for the new stage through GameUtil.
     */
    public void setStage(int value)
    {
        this.stage = value;
        GameUtil.loadMenuStrings(this.stage);
    }

    /**
     * Does nothing when store "1" is empty, so the menu keeps its current data.
     */
    public void restoreSavedGame()
    {
        if (this.hasRecord("1"))
            this.screen.loadData(this.loadRecord("1"));
    }

    public void quitGame()
    {
        destroyApp(true);
    }

    /**
     * Unlike startRace, this skips race.start; run then rebuilds the race from the state saved in
     * store "2".
     */
    public void startNewGame()
    {
        prepareForRace();
        canvas.setScreen(race);
        newGame = true;
        worker = new Thread(this);
        worker.start();
    }

    public void commandAction(Command cmd, Displayable d)
    {
        // Reacts only to the name form and only to a non-empty entry; an empty submit leaves the
        // form on screen.
        if (d.equals(nameForm) && nameField.getString().length() > 0)
        {
            String name = nameField.getString();
            
            // remove spaces and line breaks from name before saving
            StringBuffer patchedName = new StringBuffer();
            // Drops newline, space and the two other listed characters, so "A B\nC" is saved as
            // "ABC". The result can be empty even though the entry was not.
            for (int i=0; i<name.length(); i++)
            {
                if (name.charAt(i) != '\n')
                    if (name.charAt(i) != '\u0081')
                        if (name.charAt(i) != '\u2029')
                            if (name.charAt(i) != ' ')
                                patchedName.append(name.charAt(i));
            }
            
            saveTime(bestRaceId, bestTrack, bestLap, patchedName.toString());
            patchedName = null;
            name = null;
            // The listener is detached before switching back, so the form handles no further
            // commands.
            nameForm.setCommandListener(null);
            canvas.setScreen(screen);
            Display.getDisplay(this).setCurrent(canvas);

            // play splash music on return to main screen if more than 6 seconds have passed since start
            if (System.currentTimeMillis() - startTime > 6000)
            {
                playSound(0);				
            }
        }
    }

    public void startRace(byte cupIndex, byte trackSlot, byte playerCar, int playerSetup, byte opponentCount, byte opponentCar, boolean hasWetFilter, boolean nosEnabled, boolean timeAttack, byte opponentId)
    {
        // Order matters: prepareForRace saves the menu data before the race is set up, and the
        // track itself is loaded later on the worker thread.
        prepareForRace();
        this.race.start(cupIndex, trackSlot, playerCar, playerSetup, opponentCount, opponentCar, hasWetFilter, nosEnabled, timeAttack, opponentId);
        canvas.setScreen(race);
        this.newGame = false;
        this.worker = new Thread(this);
        this.worker.start();
    }

    public void run()
    {
        // Clears the reference at once; the thread itself runs on to completion.
        this.worker = null;
        if (this.newGame)
        {
            this.race.loadState(this.loadRecord("2"));
            this.race.restoreState();
            // Deleting the state after restoring it keeps the same race from being resumed twice.
            this.deleteRecords("2");
        }
        else
        {
            this.race.loadTrack();
        }
        // Signals that the race is ready, which also arms the race save in destroyApp.
        this.raceDone = true;
    }
    
    /**
     * Type 0 is the splash tune, 1 is collision, and any other value is nos. A sound is stopped
     * only when getState returns 0. Any exception, such as from a sound that never loaded, is
     * ignored.
     */
    public void stopSound(int type)
    {
        try
        {
            switch(type)
            {
                case 0: if (splashSound.getState() == 0)
                            splashSound.stop(); break;
                case 1: if (collisionSound.getState() == 0)
                            collisionSound.stop(); break;
                default: if (nosSound.getState() == 0)
                            nosSound.stop(); break;
            }
        }
        catch (Exception e)
        {
            // do nothing
        }
    }

    /**
     * Restores the menu data that prepareForRace saved and discards saved race state, then moves
     * the menu on: a non-arcade race records the opponent result, while an arcade race returns to
     * the main menu.
     */
    public void onRaceFinished(int cupIndex, int trackSlot, boolean arcade, boolean won, byte opponentId, boolean newLap, int lap)
    {
        this.raceDone = false;
        if (this.hasRecord("1"))
            this.screen.loadData(this.loadRecord("1"));
        if (this.hasRecord("2"))
            this.deleteRecords("2");
        if (!arcade)
            this.screen.setPendingState(opponentId, won);
        else
            this.screen.showMainMenu(false);
        // A new best lap opens a name form instead of the menu. The form is built once and reused,
        // and its field is cleared each time and limited to 5 characters.
        if (newLap)
        {
            bestRaceId = cupIndex;
            bestTrack = trackSlot;
            bestLap = lap;
            if (this.saveCommand == null)
            {
                this.saveCommand = new Command(GameUtil.getString(55), 4, 0);
                this.nameForm = new Form(GameUtil.getString(94));
                nameField = new TextField(GameUtil.getString(95), "", 5, 0);
                nameForm.append(nameField);
                nameForm.addCommand(this.saveCommand);
            }
            nameField.setString("");
            this.nameForm.setCommandListener(this);
            Display.getDisplay(this).setCurrent(this.nameForm);
        }
        else
        {
            canvas.setScreen(screen);
            playSound(0);
        }
    }

    public int getLevel()
    {
        return this.level;
    }

    public void setLevel(int value)
    {
        this.level = value;
    }

    public void saveState(byte[] data)
    {
        this.saveRecord("1", data);
    }

    /**
     * Returns the first record in enumeration order, or null when the store is empty or any step
     * fails. Opening the store creates it if it does not exist.
     */
    public byte[] loadRecord(String name)
    {
        byte[] result = (byte[]) null;
        try
        {
            this.openStore(name);
            this.recordEnum = recordStore.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement())
                result = recordEnum.nextRecord();
            this.closeStore();
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Each of these stores keeps a single record: the first one found is overwritten, otherwise a
     * new one is added.
     */
    public void saveRecord(String name, byte[] data)
    {
        try
        {
            this.openStore(name);
            this.recordEnum = recordStore.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement())
                recordStore.setRecord(recordEnum.nextRecordId(), data, 0, data.length);
            else
                recordStore.addRecord(data, 0, data.length);
            this.closeStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Deletes, one by one, the records the enumeration lists; any failure is ignored.
     */
    public void deleteRecords(String name)
    {
        try
        {
            this.openStore(name);
            this.recordEnum = recordStore.enumerateRecords(null, null, false);
            for (int i = 0; i < recordEnum.numRecords(); i++)
                this.recordStore.deleteRecord(recordEnum.nextRecordId());
            this.closeStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * False on any failure. Because opening creates a missing store, this check also leaves an
     * empty store behind.
     */
    public boolean hasRecord(String name)
    {
        boolean result = false;
        try
        {
            this.openStore(name);
            if (recordStore.getNumRecords() > 0)
                result = true;
            this.closeStore();
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * True when no time is stored for this race and track, or when the stored lap value is greater
     * than lap; an equal time is not better. False if reading fails.
     */
    public boolean isBetterTime(int carId, int trackId, int lap)
    {
        boolean result = false;
        try
        {
            this.openStore("3");
            // Matches on bytes 3 and 7, the low bytes of the big-endian race and track ints that
            // saveTime writes: race 2 and track 5 give bytes 00 00 00 02 00 00 00 05. Bytes
            // compare as signed values, so matching relies on the ids fitting in a byte.
            recordFilter = new RecordFilter()
            {
                private int wantedRace = carId;
                private int wantedTrack = trackId;

                public boolean matches(byte[] candidate)
                {
                    if (candidate[3] == wantedRace && candidate[7] == wantedTrack)
                        return true;
                    return false;
                }
            };

            this.recordEnum = this.recordStore.enumerateRecords(recordFilter, null, false);
            if (recordEnum.hasNextElement())
            {
                byte[] data = recordEnum.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // Skips the race and track ints to reach the lap.
                GameUtil.skipFully(dis, 8L);
                if (dis.readInt() > lap)
                    result = true;
                bais.close();
                bais = null;
                dis = null;
                data = (byte[]) null;
            }
            else
            {
                result = true;
            }
            recordFilter = null;
            this.closeStore();
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Record layout: race int, track int and lap int, then the name in modified UTF-8 with a
     * 2-byte length prefix. An existing record for the same race and track is replaced; otherwise
     * a new one is added.
     */
    public void saveTime(int carId, int trackId, int lap, String name)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(carId);
            dos.writeInt(trackId);
            dos.writeInt(lap);
            dos.writeUTF(name);
            byte[] data = baos.toByteArray();
            baos.close();
            baos = null;
            dos = null;
            this.openStore("3");
            this.recordFilter = new RecordFilter()
            {
                private int wantedRace = carId;
                private int wantedTrack = trackId;

                public boolean matches(byte[] candidate)
                {
                    if (candidate[3] == wantedRace && candidate[7] == wantedTrack)
                        return true;
                    return false;
                }
            };
            this.recordEnum = this.recordStore.enumerateRecords(recordFilter, null, false);
            if (this.recordEnum.hasNextElement())
                this.recordStore.setRecord(recordEnum.nextRecordId(), data, 0, data.length);
            else
                this.recordStore.addRecord(data, 0, data.length);
            this.recordFilter = null;
            data = (byte[]) null;
            this.closeStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns the formatted time and the name, or "--:--" and an empty name when none is stored.
     * If reading fails, the entries may stay null.
     */
    public String[] loadTime(int carId, int trackId)
    {
        String[] result = new String[2];
        try
        {
            this.openStore("3");
            this.recordFilter = new RecordFilter()
            {
                private int wantedRace = carId;
                private int wantedTrack = trackId;

                public boolean matches(byte[] candidate)
                {
                    if (candidate[3] == wantedRace && candidate[7] == wantedTrack)
                        return true;
                    return false;
                }
            };
            this.recordEnum = this.recordStore.enumerateRecords(recordFilter, null, false);
            if (this.recordEnum.hasNextElement())
            {
                byte[] data = recordEnum.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                GameUtil.skipFully(dis, 8L);
                result[0] = GameUtil.formatTime(dis.readInt());
                result[1] = dis.readUTF();
                data = (byte[]) null;
                bais.close();
                bais = null;
                dis = null;
            }
            else
            {
                result[0] = "--:--";
                result[1] = "";
            }
            this.recordFilter = null;
            this.closeStore();
        }
        catch (Exception e)
        {
        }
        return result;
    }

    public boolean isCheatEnabled()
    {
        return this.cheatEnabled;
    }

    public boolean isSoundOn()
    {
        return this.soundOn;
    }

    public void setSoundOn(boolean value)
    {
        this.soundOn = value;
    }

    /**
     * Also wipes the menu save data in store "1".
     */
    public void resetLevel()
    {
        this.level = 0;
        this.deleteRecords("1");
    }

    public void clearBestTimes()
    {
        this.deleteRecords("3");
    }

    /**
     * Plays nothing while sound is off. The splash tune is given 1000000 repetitions so it keeps
     * going until stopSound; collision and nos play once each.
     */
    public void playSound(int type)
    {
        try
        {
            if(this.soundOn)
            {
                switch(type)
                {
                    case 0: splashSound.play(1000000);
                        break;
       
                    case 1: System.out.println("stop the car drifting before applying collision");
                        collisionSound.play(1);
                        break;
       
                    default: System.out.println("if nos is to be turned on and not already on, vibrate the device");
                        nosSound.play(1);
                        break;
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads the two flags in the order serializeState writes them; a short array leaves the
     * remaining field unchanged.
     */
    public void readState(byte[] data)
    {
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            this.soundOn = dis.readBoolean();
            this.hasSave = dis.readBoolean();
            bais.close();
            bais = null;
            dis = null;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Two bytes: the sound flag, then the save flag. Returns null only if writing fails.
     */
    public byte[] serializeState()
    {
        byte[] result = (byte[]) null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(this.soundOn);
            dos.writeBoolean(this.hasSave);
            result = baos.toByteArray();
            baos.close();
            baos = null;
            dos = null;
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Builds the standard reflected CRC-32 table with polynomial 0xEDB88320. Each entry is its
     * index shifted right eight times, folding in the polynomial whenever the low bit was 1; entry
     * 1 comes out as 0x77073096.
     */
    public void buildCrcTable()
    {
        this.crcTable = new long[256];
        for (int i = 0; i < 256; i++)
        {
            long value = i;
            for (int bit = 0; bit < 8; bit++)
            {
                if ((value & 1L) > 0L)
                    value = (value >> 1) ^ 0xEDB88320L;
                else
                    value >>= 1;
            }
            crcTable[i] = value;
        }
    }

    /**
     * Standard CRC-32: starts from all ones and inverts the result, so the nine characters
     * "123456789" give 0xCBF43926. Only the low 8 bits of each int count, and buildCrcTable must
     * already have run.
     */
    public long computeCrc(int[] data, int length)
    {
        return (crcUpdate(4294967295L, data, length) ^ 0xFFFFFFFFL);
    }

    public void startApp()
    {
        // A resume after pauseApp shows the running game again.
        if (this.canvas != null)
        {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
    	// On first launch the table and canvas are built first, since the screens created below
    	// take the canvas.
    	this.buildCrcTable();
        this.canvas = new GameCanvas(this);
        // Sound load failures are swallowed so the game still starts; later play and stop calls
        // ignore their own errors.
        try
        {            		
            this.splashSound = new Sound(this.readResource("/splash.ott", this.splashLength), 1);
            this.splashSound.setGain(85);
            this.nosSound = new Sound(this.readResource("/nos.wav", this.nosLength), 5);
            this.nosSound.setGain(85);
            this.collisionSound = new Sound(this.readResource("/collision.wav", this.collisionLength), 5);
            this.collisionSound.setGain(85);
        }
        catch (Exception e)
        {
        }
        // Without store "0", sound starts off.
        if (this.hasRecord("0"))
            this.readState(this.loadRecord("0"));
        else
        {
            this.soundOn = false;
            this.hasSave = false;
        }
        try
        {
            // getAppProperty returns null when the attribute is absent; the resulting exception
            // leaves cheats off.
            this.cheatEnabled = getAppProperty("MIDlet-Cheat").equals("ON");
        }
        catch (Exception e)
        {
            this.cheatEnabled = false;
        }

        // The menu is told whether race state from a previous exit is waiting in store "2".
        this.screen = new GameScreen(this, this.canvas, this.hasRecord("2"), true);
        this.race = new RaceScreen(this, this.canvas);
        this.raceDone = false;
        this.canvas.setScreen(screen);
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Empty; GameCanvas.hideNotify calls it when the canvas loses visibility.
     */
    public void pauseApp()
    {
    }

    /**
     * Saves race state only once the worker has readied the race. It then always writes the
     * settings to store "0" before releasing strings, sounds and the store fields, and notifies
     * the platform.
     */
    public void destroyApp(boolean unconditional)
    {
        if (this.screen != null)
        {
            this.screen.destroy();
            this.screen = null;
        }
        if (this.race != null)
        {
            if (this.raceDone)
                this.saveRecord("2", this.race.saveState());
            this.race = null;
        }
        this.saveRecord("0", this.serializeState());
        GameUtil.releaseStrings();
        
        this.stopSound(0);

        this.worker = null;
        this.splashSound = null;
        this.recordStore = null;
        this.recordEnum = null;
        
        this.nosSound = null;
        this.collisionSound = null;
        Runtime.getRuntime().gc();
        notifyDestroyed();
    }

    /**
     * Folds in one value per step: the low byte of value xor data[i] selects the table entry,
     * which is xored with value shifted right by 8.
     */
    private long crcUpdate(long crc, int[] data, int length)
    {
        long value = crc;
        for (int i = 0; i < length; i++)
        {
            value = (value >> 8) ^ crcTable[(int) ((value ^ data[i]) & 255L)];
        }
        return value;
    }

    /**
     * Reads exactly length bytes from a classpath resource into a new array; errors are swallowed.
     */
    private byte[] readResource(String name, int length)
    {
        byte[] data = (byte[]) null;
        try
        {
            InputStream is = this.getClass().getResourceAsStream(name);
            DataInputStream dis = new DataInputStream(is);
            data = new byte[length];
            dis.readFully(data);
            dis.close();
        }
        catch (Exception e)
        {
        }
        return data;
    }

    /**
     * Stops the splash tune and stores the menu data in store "1", where onRaceFinished reloads
     * it.
     */
    private void prepareForRace()
    {
        this.stopSound(0);
        this.saveState(this.screen.getSaveData());
        Runtime.getRuntime().gc();
    }

    /**
     * Creates the store if it does not exist.
     */
    private void openStore(String name) throws Exception
    {
        this.recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Clears both shared fields so no enumeration outlives its store.
     */
    private void closeStore() throws Exception
    {
        this.recordStore.closeRecordStore();
        this.recordEnum = null;
        this.recordStore = null;
    }
}
