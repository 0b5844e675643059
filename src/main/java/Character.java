/*
 * Tracks one game character's state: a story state from 0 to 11, a bitmask of unlocked states,
 * money, progress and a skills array holding one int of bit flags per slot. genStages turns the
 * unlock mask into the list of states that step can cycle through, and each state change reloads
 * the words that drawSlots shows beside a portrait frame. advance adds money and progress and
 * grows the skills array when index 2, 5 or 8 is reached. getData and fromBytes write and read the
 * same fields in one fixed order, and report hands values derived from state to the midlet.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Character {
	/**
	 * Each entry is the starting value of a new skills slot in advance, and the fallback in
	 * getCarSetup past the end of skills; the array length of 4 is also the slot count when the
	 * cheat is on.
	 */
	private static final int[] THRESHOLDS = { 0, 9360, 18720, 28080 };
	private final short LEFT_BOX = 90, RIGHT_BOX = 150;
	/**
	 * table holds three entries per state, at state*3, state*3+1 and state*3+2; loadLines and
	 * select index it that way.
	 */
	private String[] table, lines = null;
	private int[] skills = null;
	private GameMidlet midlet = null;
	private GameScreen screen = null;
	private Image portrait = null;
	/**
	 * Bit n is set by select(n, true); genStages and maxSlots read the mask.
	 */
	private int unlockedMask;
	private short progress;
	private short lineLimit;
	private byte slotCount;
	private byte state;
	private byte lineWidth, stageIndex, line, mode = 0;
	private byte textX, wordWidth;
	private int money = 100;
	private byte[] stages;

	public Character(GameMidlet gameMidlet, GameScreen screen, int unlocked) {
		midlet = gameMidlet;
		this.screen = screen;
		unlockedMask = unlocked;
		table = GameUtil.getHelpText(5);
		portrait = GameUtil.loadImage("/character.png");
		progress = 0;
		// With the cheat on there are 4 slots from the start, so canUnlockSlot never matches
		// later; otherwise there is 1 slot and advance adds more.
		slotCount = midlet.isCheatEnabled() ? (byte) THRESHOLDS.length : 1;
		skills = new int[slotCount];
		for (int i = 0; i < skills.length; i++)
			skills[i] = 0;
		// reset must run before loadLines because state is only set from stages[0].
		reset();
		loadLines();
	}

	public void reset() {
		genStages();
		state = stages[0];
	}

	public void drawSlots(Graphics g, DirectGraphics dg, boolean hideArrows, int x, int y) {
		// - Character graphic
		g.setClip(x + 50, 55, 35, 35);
		// The portrait is a row of 35-pixel frames; shifting it left by rank*35 inside the 35x35
		// clip shows one frame, e.g. state 7 has rank 2, so the image starts at x-20.
		g.drawImage(portrait, x + 50 - rankOf(state) * 35, 55, Graphics.LEFT | Graphics.TOP);
		// Restores the full-screen clip so later drawing is not confined to the portrait box.
		g.setClip(0, 0, screen.getScreenWidth(), screen.getScreenHeight());
		g.setColor(0xEBC505);
		g.drawRect(x + 50, 55, 35, 35);
		// - Character message
		textX = (byte) (x + 55);
		lineWidth = 0;
		line = 0;
		lineLimit = LEFT_BOX;
		for (int i = 0; i < lines.length; i++) {
			wordWidth = (byte) g.getFont().stringWidth(lines[i]);
			if (wordWidth + lineWidth > lineLimit) {
				lineWidth = 0;
				line++;
				if (line == 3) {
					lineLimit = RIGHT_BOX;
					textX = 20;
				}
			}
			// Each word goes on its own row, centred at x 120, starting at y 95 and 20 pixels
			// apart.
			g.drawString(lines[i], LEFT_BOX + 30, 95 + i * 20, Graphics.HCENTER | Graphics.TOP);
			lineWidth += wordWidth + 3;
		}
		// Arrows
		if (sequenceLength() > 1 && !hideArrows) {
			dg.drawImage(screen.getArrowImage(), 2, 89, 20, DirectGraphics.FLIP_HORIZONTAL);
			dg.drawImage(screen.getArrowImage(), screen.getScreenWidth() - 2, 89, 24, 0);
		}
	}

	public void paintStats(Graphics g, int x) {
		g.setFont(GameUtil.boldFont);
		g.drawString(GameUtil.getString(50), x + 4, 50, Graphics.LEFT | Graphics.TOP);
		g.setFont(GameUtil.plainFont);
		g.drawString(GameUtil.getModeName(getRank()), x + 4, 68, Graphics.LEFT | Graphics.TOP);
		g.setFont(GameUtil.boldFont);
		g.drawString(GameUtil.getString(52), x + 4, 90, Graphics.LEFT | Graphics.TOP);
		// The gap is measured with the plain font even though the label is drawn in the bold one.
		int valueX = x + 17 + GameUtil.plainFont.stringWidth(GameUtil.getString(52));
		g.setFont(GameUtil.plainFont);
		g.drawString(Integer.toString(iconOf()), valueX, 90, Graphics.LEFT | Graphics.TOP);
		g.setFont(GameUtil.boldFont);
		g.drawString(GameUtil.getString(51), x + 4, 108, Graphics.LEFT | Graphics.TOP);
		valueX = x + 14 + GameUtil.plainFont.stringWidth(GameUtil.getString(51));
		g.setFont(GameUtil.plainFont);
		g.drawString(GameUtil.getString(isSpecial() ? 14 : 13), valueX, 108, Graphics.LEFT | Graphics.TOP);
		g.setFont(GameUtil.boldFont);
		g.drawString(GameUtil.getString(54), x + 4, 126, Graphics.LEFT | Graphics.TOP);
		valueX = x + 14 + GameUtil.plainFont.stringWidth(GameUtil.getString(54));
		g.setFont(GameUtil.plainFont);
		g.drawString(GameUtil.getLabel(getKind()), valueX, 126, Graphics.LEFT | Graphics.TOP);
	}

	public void loadLines() {
		lines = GameUtil.splitWords(table[state * 3]);
	}

	/**
	 * Both branches set state; yes loads that state's second text entry and records bit value in
	 * the mask through midlet.setLevel, while no loads the third entry and leaves the mask
	 * unchanged.
	 */
	public void select(int value, boolean yes) {
		if (yes) {
			state = (byte) value;
			loadLines();
			lines = GameUtil.splitWords(table[1 + state * 3]);
			unlockedMask |= 1 << value;
			midlet.setLevel(unlockedMask);
		} else {
			state = (byte) value;
			loadLines();
			lines = GameUtil.splitWords(table[2 + state * 3]);
		}
	}

	public void advance(int index) {
		// e.g. index 3 adds 50 + 3*50 = 200 money.
		money += costFor(index);
		// progressGain returns 0 only once progress is already 100 or more, so the total can end a
		// few points past 100.
		progress += progressGain(index);
		// The copy keeps existing flags and the new last slot gets its THRESHOLDS value, e.g.
		// index 5 with 2 slots gives 3 slots with skills[2] = 18720.
		if (canUnlockSlot(index)) {
			int[] old = new int[skills.length];
			System.arraycopy(skills, 0, old, 0, old.length);
			skills = new int[++slotCount];
			System.arraycopy(old, 0, skills, 0, old.length);
			skills[slotCount - 1] = THRESHOLDS[slotCount - 1];
		}
	}

	public int costFor(int index) {
		return 50 + index * 50;
	}

	public int progressGain(int index) {
		if (progress >= 100)
			return 0;
		switch (index) {
		case 2:
		case 5:
		case 8:
		case 11:
			// 9 for indices 2, 5, 8 and 11, and 8 for every other index.
			return 12 - 3;
		default:
			return 11 - 3;
		}
	}

	public byte tierOf(int index) {
		switch (index) {
		case 0:
		case 1:
			return 0;
		case 2:
		case 3:
		case 4:
			return 1;
		case 5:
		case 6:
		case 7:
			return 2;
		case 8:
		case 9:
		case 10:
		default:
			return 3;
		}
	}

	/**
	 * Each check needs the matching slot count, so slots are added one at a time and the count
	 * never goes past 4.
	 */
	public boolean canUnlockSlot(int index) {
		if (index == 2 && slotCount == 1)
			return true;
		if (index == 5 && slotCount == 2)
			return true;
		if (index == 8 && slotCount == 3)
			return true;
		return false;
	}

	public int sequenceLength() {
		return stages.length;
	}

	/**
	 * Steps through stages and wraps at both ends. With a single stage, stageIndex stays 0 and state
	 * is simply reloaded.
	 */
	public void step(boolean left) {
		if (sequenceLength() > 1) {
			if (left) {
				stageIndex--;
				if (stageIndex < 0)
					stageIndex = (byte) (stages.length - 1);
			} else {
				stageIndex++;
				if (stageIndex >= stages.length)
					stageIndex = 0;
			}
		}
		state = stages[stageIndex];
		loadLines();
	}

	public void report() {
		// mode indexes skills, so it must be below skills.length; getKind() == 2 is passed as its
		// own flag.
		midlet.startRace(getRank(), getKind(), mode, skills[mode], iconOf(), tierOf(state), isSpecial(), false, getKind() == 2, state);
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public byte getMode() {
		return mode;
	}

	/**
	 * Follows state mod 3: remainder 0 gives 0, remainder 1 gives 2, remainder 2 gives 1.
	 */
	public byte getKind() {
		switch (state) {
		case 0:
		case 3:
		case 6:
		case 9:
			return 0;
		case 1:
		case 4:
		case 7:
		case 10:
			return 2;
		default:
			return 1;
		}
	}

	/**
	 * Equals state / 3 for states 0 to 8; any other state gives 3.
	 */
	public byte getRank() {
		switch (state) {
		case 0:
		case 1:
		case 2:
			return 0;
		case 3:
		case 4:
		case 5:
			return 1;
		case 6:
		case 7:
		case 8:
			return 2;
		default:
			return 3;
		}
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * screen is not cleared; any later call that uses one of the nulled fields fails.
	 */
	public void release() {
		table = null;
		portrait = null;
		midlet = null;
		lines = null;
		skills = null;
		stages = null;
		Runtime.getRuntime().gc();
	}

	public String getLabel(int index) {
		switch (index) {
		case 0:
			return GameUtil.getString(63);
		case 1:
			return GameUtil.getString(64);
		case 2:
			return GameUtil.getString(65);
		case 3:
			return GameUtil.getString(66);
		default:
			return GameUtil.getString(71);
		}
	}

	/**
	 * Skills 0 to 3 use string ids 72 to 75, any other skill uses 1, and an owned pair always uses
	 * 68.
	 */
	public String[] getItemLines(int index, int skill) {
		int num = 1;
		switch (skill) {
		case 0:
			num = 72;
			break;
		case 1:
			num = 73;
			break;
		case 2:
			num = 74;
			break;
		case 3:
			num = 75;
			break;
		default:
			break;
		}
		if (isOwned(index, skill))
			num = 68;
		return GameUtil.splitWords(GameUtil.getString(num));
	}

	public int getPrice(int index, int skill) {
		// e.g. index 2 with skill 0 costs 150 * 3 = 450; an unknown skill costs a flat 50.
		int tens = index + 1;
		switch (skill) {
		case 0:
			return 150 * tens;
		case 1:
			return 50 * tens;
		case 2:
			return 125 * tens;
		case 3:
			return 100 * tens;
		default:
			return 50;
		}
	}

	public void setSlot(int slot, int value) {
		skills[slot] = value;
	}

	public int getCarSetup(int index) {
		return index < skills.length ? skills[index] : THRESHOLDS[index];
	}

	public int getUnlockedCarCount() {
		return midlet.isCheatEnabled() ? 4 : slotCount;
	}

	/**
	 * Checks bits 1, 4, 7 and so on until one is clear, e.g. mask 18 has bits 1 and 4 set but not
	 * bit 7, giving 3.
	 */
	public byte maxSlots() {
		if (midlet.isCheatEnabled())
			return 4;
		byte out = 1;
		int shift = 1;
		// every third unlock bit, starting at bit 1, adds a slot
		while ((1 << shift & unlockedMask) > 0) {
			shift += 3;
			out++;
		}
		return (byte) Math.min(out, 4);
	}

	/**
	 * Skill n tests bit 1 << n of skills[slot], so each slot can hold four owned flags.
	 */
	public boolean isOwned(int slot, int skill) {
		switch (skill) {
		case 0:
			if ((skills[slot] & 1) > 0)
				return true;
			else
				return false;
		case 1:
			if ((skills[slot] & 2) > 0)
				return true;
			else
				return false;
		case 2:
			if ((skills[slot] & 4) > 0)
				return true;
			else
				return false;
		case 3:
			if ((skills[slot] & 8) > 0)
				return true;
			else
				return false;
		default:
			return false;
		}
	}

	/**
	 * Layout: int money, short progress, byte state, int unlockedMask, byte mode, byte slotCount,
	 * then one int per skills entry. fromBytes must read these fields in the same order.
	 */
	public byte[] getData() {
		// Any exception is swallowed and null is returned.
		byte[] out = null;
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(output);
			dataOut.writeInt(money);
			dataOut.writeShort(progress);
			dataOut.writeByte(state);
			dataOut.writeInt(unlockedMask);
			dataOut.writeByte(mode);
			dataOut.writeByte(slotCount);
			for (byte i = 0; i < skills.length; i++)
				dataOut.writeInt(skills[i]);
			out = output.toByteArray();
			output.close();
			output = null;
			dataOut = null;
		} catch (Exception e) {
		}
		return out;
	}

	/**
	 * Neither genStages nor loadLines runs here, so stages and lines keep their earlier values; on
	 * an exception the fields read so far stay changed.
	 */
	public void fromBytes(byte[] b) {
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(b);
			DataInputStream dataIn = new DataInputStream(input);
			money = dataIn.readInt();
			progress = dataIn.readShort();
			state = dataIn.readByte();
			unlockedMask = dataIn.readInt();
			mode = dataIn.readByte();
			slotCount = dataIn.readByte();
			// With the cheat on, the array always has 4 entries, but only slotCount of them are
			// filled from the data.
			skills = new int[midlet.isCheatEnabled() ? (byte) THRESHOLDS.length : slotCount];
			for (byte i = 0; i < slotCount; i++)
				skills[i] = dataIn.readInt();
			input.close();
			input = null;
			dataIn = null;
		} catch (Exception e) {
		}
	}

	private void genStages() {
		// With the cheat on, -1 matches no case, so every state from 0 to 11 becomes selectable.
		int unlockedMask = (midlet.isCheatEnabled() ? -1 : this.unlockedMask);
		stageIndex = 0;
		// The mask must match a case exactly; any other value, e.g. 2, falls to the default of all
		// twelve states.
		switch (unlockedMask) {
		case 0:
			stages = new byte[] { 0 };
			break;
		case 1:
			stages = new byte[] { 1 };
			break;
		case 3:
			stages = new byte[] { 2, 3 };
			break;
		case 7:
			stages = new byte[] { 3 };
			break;
		case 11:
			stages = new byte[] { 2, 4 };
			break;
		case 15:
			stages = new byte[] { 4 };
			break;
		case 27:
			stages = new byte[] { 2 };
			break;
		case 31:
			stages = new byte[] { 5, 6 };
			break;
		case 63:
			stages = new byte[] { 6 };
			break;
		case 95:
			stages = new byte[] { 5, 7 };
			break;
		case 127:
			stages = new byte[] { 7 };
			break;
		case 223:
			stages = new byte[] { 5 };
			break;
		case 255:
			stages = new byte[] { 8, 9 };
			break;
		case 511:
			stages = new byte[] { 9 };
			break;
		case 767:
			stages = new byte[] { 8, 10 };
			break;
		case 1023:
			stages = new byte[] { 10 };
			break;
		case 1791:
			stages = new byte[] { 8 };
			break;
		case 2047:
			stages = new byte[] { 11 };
			break;
		default:
			stages = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
					11 };
			break;
		}
	}

	private byte rankOf(byte state) {
		switch (state) {
		case 0:
		case 1:
		case 2:
			return 0;
		case 3:
		case 4:
		case 5:
			return 1;
		case 6:
		case 7:
		case 8:
			return 2;
		}
		return 3;
	}

	/**
	 * States 0 and 3 give 3, states 6 and 9 give 4, the remainder-1 states give 2, and the rest
	 * give 1.
	 */
	private byte iconOf() {
		switch (state) {
		case 0:
		case 3:
			return 3;
		case 1:
		case 4:
		case 7:
		case 10:
			return 2;
		case 6:
		case 9:
			return 4;
		default:
			return 1;
		}
	}

	/**
	 * True for states 1, 5, 8 and 9 only; paintStats uses it to choose between strings 14 and 13.
	 */
	private boolean isSpecial() {
		switch (state) {
		case 1:
		case 5:
		case 8:
		case 9:
			return true;
		default:
			return false;
		}
	}
}
