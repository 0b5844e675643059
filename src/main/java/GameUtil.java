/*
 * Static helpers for a game built on the lcdui API. They cover 20.12 fixed-point arithmetic with a
 * table-driven sine, a digit font drawn by clipping one shared image, resource and image loading,
 * placeholder formatting and string tables chosen by section number. Most methods are stateless.
 * The shared state is the Random, the images and fonts loaded at class initialization, and
 * currentStrings. loadMenuStrings fills currentStrings from help section 4 and releaseStrings
 * clears it, so getString, getModeName and getLabel work only between those two calls. The
 * fixed-point helpers build on one another: toRadians uses fixedDiv and fixedMul, sine and cosine
 * go through interpolateSine, and the angle step constants are computed with them at load time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Declared abstract with only static members, so it cannot be instantiated directly and acts as a
 * namespace.
 */
public abstract class GameUtil {
   /**
    * isFlagSet masks with lowMask below level 9 and with highMask from level 9 up; both masks are
    * public and mutable, so a change affects every later call.
    */
   public static int lowMask = 63;
   public static int highMask = 0xFF;
   // sine of 0..90 degrees in 20.12 fixed point
   private static final short[] sineTable = new short[]{0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096};
   // x offsets of the glyphs in the font image: digits, then ':' and '/'
   private static final byte[] glyphOffsets = new byte[]{0, 8, 13, 21, 29, 37, 45, 53, 61, 69, 77, 81, 89};
   public static final int[] thresholdTable = new int[]{0, 977, 2214, 3265, 4506};
   /**
    * Traced through the helpers: the first fixedDiv has a whole-number denominator, so it does
    * integer division 25776 / 360 = 71, and fixedMul by the whole value 23 gives 71 * 23 = 1633;
    * angleStepB likewise comes to 71 * 300 = 21300.
    */
   public static final int angleStepA = fixedMul(fixedDiv(25776, toFixed(360)), toFixed(23));
   public static final int angleStepB = fixedMul(fixedDiv(25776, toFixed(360)), toFixed(300));
   public static final Object[] objectCache = new Object[3];
   /**
    * Field initializers run in textual order before the static block, so the font image is loaded
    * first; if loading fails it stays null and drawText throws on getHeight.
    */
   private static final Image fontImage = loadImage("/font.png");
   public static final Font plainFont;
   public static final Font boldFont;
   public static final String[][] localeStrings = new String[][]{{"English", "Select", "Exit"}, {"Fran?ais", "S?lect.", "Quitter"}, {"Italiano", "Sel.", "Esci"}, {"Deutsch", "Ausw.", "Beenden"}, {"Espa?ol", "Selec.", "Salir"}};
   /**
    * Null until loadMenuStrings runs and again after releaseStrings; getString dereferences it
    * directly.
    */
   private static String[] currentStrings;
   private static final Random random;
   public static final Image loaderImage;
   public static final Image logoImage;

   /**
    * The argument is ignored; section 4 of getHelpText is always the table loaded.
    */
   public static void loadMenuStrings(int unused) {
      currentStrings = getHelpText(4);
   }

   public static void releaseStrings() {
      currentStrings = null;
      Runtime.getRuntime().gc();
   }

   // replaces {n} placeholders with the n-th argument
   public static String format(String pattern, Object[] args) {
      StringBuffer out = new StringBuffer();
      int pos = 0;

      int open;
      // Scanning resumes after each closing brace, so text is copied in order. For example, "{0}
      // of {1}" with arguments 3 and 5 gives "3 of 5".
      for(open = pattern.indexOf("{", pos); open != -1; open = pattern.indexOf("{", pos)) {
         int close = pattern.indexOf("}", open);
         // With an unclosed brace, the rest of the pattern, brace included, is copied verbatim.
         if (close == -1) {
            out.append(pattern.substring(pos));
            pos = pattern.length();
            open = -1;
            break;
         }

         out.append(pattern.substring(pos, open));

         try {
            out.append(String.valueOf(args[Integer.parseInt(pattern.substring(open + 1, close))]));
            pos = close + 1;
         } catch (Exception e) {
            // A non-numeric or out-of-range index lands here, and the placeholder is dropped from
            // the output.
            pos = close + 1;
         }
      }

      if (pos < pattern.length()) {
         out.append(pattern.substring(pos, pattern.length()));
      }

      return out.toString();
   }

   public static String getString(int index) {
      // Indices are 1-based, so getString(1) returns entry 0 of the loaded table.
      return currentStrings[index - 1];
   }

   public static String getModeName(int mode) {
      switch(mode) {
      case 0:
         return getString(33);
      case 1:
         return getString(34);
      case 2:
         return getString(62);
      default:
         return getString(93);
      }
   }

   // reads the block after skipCount blocks; the last two entries hold width and height
   public static short[] loadShortResource(Object source, String path, int skipCount) {
      short[] data = (short[])null;
      // Without a source object, the resource is looked up through the Object class.
      if (source == null) {
         source = new Object();
      }

      try {
         InputStream in = source.getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(in);

         for(int i = 0; i < skipCount; ++i) {
            // Each skipped block starts with a width and a height and then holds width * height
            // shorts, which is two bytes each.
            skipFully(stream, (long)(stream.readShort() * stream.readShort() * 2));
         }

         short width = stream.readShort();
         short height = stream.readShort();
         // For a 3 by 2 block the array has 8 entries, with the width at index 6 and the height at
         // index 7.
         data = new short[width * height + 2];
         data[data.length - 2] = width;
         data[data.length - 1] = height;

         for(int i = 0; i < width * height; ++i) {
            data[i] = stream.readShort();
         }

         in.close();
      } catch (Exception e) {
         ;
      }

      return data;
   }

   public static final int randomInt(int bound) {
      // The bound must be nonzero, or the remainder throws ArithmeticException.
      return Math.abs(random.nextInt()) % bound;
   }

   public static int toFixed(int value) {
      // With 12 fraction bits, 1 becomes 4096 and 1.5 is 6144.
      return value << 12;
   }

   public static int parseFixed(String text) {
      boolean negative = false;
      int result;
      // A leading minus sign is recorded so that the whole part can be parsed unsigned and the
      // sign applied at the end. An empty string throws here.
      if (text.charAt(0) == '-') {
         negative = true;
      }

      int dot = text.indexOf('.');
      if (dot == -1) {
         return toFixed(Integer.parseInt(text));
      } else {
         // The fraction is padded and cut to four digits, so extra digits are truncated. "1.5"
         // gives "5000", and 1 * 4096 + 5000 * 4096 / 10000 = 6144.
         String fraction = new StringBuffer(String.valueOf(text.substring(dot + 1, text.length()))).append("0000").toString();
         if (fraction.length() > 4) {
            fraction = fraction.substring(0, 4);
         }

         int whole = Integer.parseInt(text.substring(negative ? 1 : 0, dot));
         int fractionValue = Integer.parseInt(fraction);
         result = toFixed(whole) + toFixed(fractionValue) / 10000;
         return negative ? -result : result;
      }
   }

   public static int fixedToInt(int value) {
      // The arithmetic shift rounds toward negative infinity, so -6144 (-1.5) becomes -2.
      return value >> 12;
   }

   public static int fixedMul(int a, int b) {
      // If either factor has no fraction bits, it is used as a plain integer multiplier and the
      // split below is not needed.
      if ((a & 4095) == 0) {
         return (a >> 12) * b;
      } else if ((b & 4095) == 0) {
         return a * (b >> 12);
      } else {
         boolean negative = false;
         if (a < 0 && b > 0 || a > 0 && b < 0) {
            negative = true;
         }

         if (a < 0) {
            a = -a;
         }

         if (b < 0) {
            b = -b;
         }

         // The operands are split into 16-bit halves. The high product is worth 2^32 and shifts
         // left by 20 to cancel the 12 fraction bits; the cross terms shift left by 4 for the same
         // reason.
         int high = (a >> 16) * (b >> 16);
         if (high < 0) {
            throw new ArithmeticException("overflow");
         } else {
            int mid = (a >> 16) * (b & '\uffff') + (b >> 16) * (a & '\uffff');
            if (mid < 0) {
               throw new ArithmeticException("overflow");
            } else {
               int result = high << 20;
               result += mid << 4;
               // The low halves' product has 12 fraction bits too many. Shifting by 11, adding one
               // and shifting once more rounds half up. 1.5 * 2.5 is 6144 * 10240, which gives
               // 30720, then 15360, which is 3.75. The product may pass 2^31, so the shift is
               // unsigned.
               result += ((a & '\uffff') * (b & '\uffff') >>> 11) + 1 >> 1;
               if (result < 0) {
                  throw new ArithmeticException("overflow");
               } else {
                  return negative ? -result : result;
               }
            }
         }
      }
   }

   public static int fixedDiv(int num, int den) {
      // A denominator of 4096 is 1.0, and other whole denominators divide as integers; a zero
      // denominator takes that path and throws ArithmeticException.
      if (den == 4096) {
         return num;
      } else if ((den & 4095) == 0) {
         return num / (den >> 12);
      } else {
         boolean negative = false;
         if (num < 0) {
            num = -num;
            negative = true;
         }

         if (den < 0) {
            den = -den;
            if (negative) {
               negative = false;
            } else {
               negative = true;
            }
         }

         // larger numerators are shifted down to keep the dividend in range
         int shift = 0;
         if (num > 413695) {
            shift = 3;
         }

         if (num > 4100095) {
            shift = 4;
         }

         if (num > 8257535) {
            shift = 6;
         }

         if (num > 32833535) {
            shift = 8;
         }

         if (num > 132120575) {
            shift = 10;
         }

         if (shift > 0) {
            // The rounding value is 2 to the power of shift, 8 for a shift of 3, added to both
            // operands before the denominator loses its low bits.
            int round = 2 << shift - 1;
            num += round;
            den += round;
         }

         // With no shift, 1.5 / 2.5 is (6144 << 12) / 10240 = 2457, just under 0.6. A denominator
         // that shifts down to zero throws.
         int result = (num << 12 - shift) / (den >> shift);
         return negative ? -result : result;
      }
   }

   /**
    * This works on plain integers, not fixed point. It runs a fixed 16 Newton steps from (value +
    * 1) / 2. For 100 the steps are 50, 26, 14, 10, 10.
    */
   public static int isqrt(int value) {
      if (value <= 0) {
         return 0;
      } else {
         int guess = value + 1 >> 1;

         for(int i = 16; i > 0; --i) {
            guess += value / guess;
            guess >>= 1;
         }

         return guess;
      }
   }

   // angle is in fixed-point radians, 25736 being a full turn
   public static int sinFixed(int angle) {
      int fraction = 0;

      // The angle is folded into 0..25736 first, so angle * 100 below cannot overflow.
      while(angle < 0) {
         angle += 25736;
      }

      if (angle > 25736) {
         angle %= 25736;
      }

      // One degree is about 71.4 fixed-point radians, so this gives whole degrees and the next
      // line gives tenths. Angle 100 gives 1 degree and 4 tenths, and interpolateSine returns 71 +
      // 4 * 7 = 99, about 0.024.
      int degrees = angle * 10 / 714;
      // At multiples of a quarter turn the fraction stays zero, so the table's exact 0 and 4096
      // are returned.
      if (angle != 0 && angle != 6434 && angle != 12868 && angle != 19302 && angle != 25736) {
         fraction = angle * 100 / 714 - degrees * 10;
      }

      if (degrees <= 90) {
         return interpolateSine(degrees, fraction);
      } else if (degrees <= 180) {
         return interpolateSine(180 - degrees, fraction);
      } else if (degrees <= 270) {
         return -interpolateSine(degrees - 180, fraction);
      } else {
         return -interpolateSine(360 - degrees, fraction);
      }
   }

   public static int cosFixed(int angle) {
      // Adding about a quarter turn turns sine into cosine.
      return sinFixed(angle + 6435);
   }

   public static int toRadians(int degrees) {
      int two = toFixed(2);
      // 2.0 has no fraction bits, so this is just 2 * 12868 = 25736, the full turn.
      int twoPi = fixedMul(two, 12868);
      // Input is fixed-point degrees. 90 (368640) divides to 1024, which is 0.25, and fixedMul
      // then gives 6434, a quarter turn.
      degrees = fixedDiv(degrees, toFixed(360));
      return fixedMul(degrees, twoPi);
   }

   private static int charWidth(char c) {
      int index = charIndex(c);
      if (c == ' ') {
         return 4;
      } else {
         // A glyph's width is the gap to the next offset, so '0' is 8 and '1' is 5.
         int negativeWidth = glyphOffsets[index] - glyphOffsets[index + 1];
         return -negativeWidth;
      }
   }

   private static int charIndex(char c) {
      if (c == ':') {
         return glyphOffsets.length - 3;
      } else if (c == '/') {
         return glyphOffsets.length - 2;
      } else {
         // Digits map to 0..9, ':' to 10 and '/' to 11. Any other non-space character gives an
         // index outside glyphOffsets and throws.
         return c - 48;
      }
   }

   public static int textWidth(String text) {
      int width = 0;
      text = text.toLowerCase();

      for(int i = 0; i < text.length(); ++i) {
         // drawText overlaps each glyph with the one before by a pixel; the last one adds it back.
         width += charWidth(text.charAt(i)) - 1;
      }

      // For example, "10" measures (5 - 1) + (8 - 1) + 1 = 12.
      return width + 1;
   }

   public static void drawText(Graphics g, String text, int x, int y) {
      int cursor = x;
      text = text.toLowerCase();

      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if (c != ' ') {
            // The clip limits drawing to one glyph cell, and the whole font image is shifted left
            // by the glyph's offset so that only that glyph shows. Anchor 20 is TOP | LEFT. The
            // caller's clip is replaced and not restored.
            g.setClip(cursor, y, charWidth(c), fontImage.getHeight());
            g.drawImage(fontImage, cursor - glyphOffsets[charIndex(c)], y, 20);
         }

         cursor += charWidth(c) - 1;
      }

   }

   public static String[] splitWords(String text) {
      int count = 0;

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == ' ') {
            ++count;
         }
      }

      // Each space adds one entry. Runs of spaces, or a leading or trailing space, yield empty
      // strings, and an empty input gives one empty string.
      String[] words = new String[count + 1];
      int wordIndex = 0;
      int start = 0;

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == ' ') {
            words[wordIndex++] = text.substring(start, i);
            start = i + 1;
         }
      }

      words[wordIndex] = text.substring(start, text.length());
      return words;
   }

   public static boolean isFlagSet(int value, int variant, int level) {
      // For example, 71 at level 3 masks to 7, and lookupCode returns 1, so the result is true; at
      // level 9 the value stays 71, which falls to the default, so the result is false.
      value &= level < 9 ? lowMask : highMask;
      return lookupCode(value, variant) > 0 ? true : false;
   }

   /**
    * Unlisted codes return 0. Codes 33 to 36 and 56 to 59 are nonzero only for particular
    * variants, while 41 to 43 are nonzero for every variant.
    */
   public static byte lookupCode(int code, int variant) {
      switch(code) {
      case 4:
      case 7:
      case 12:
      case 13:
      case 14:
      case 20:
      case 23:
         return 1;
      case 5:
      case 16:
      case 17:
      case 18:
      case 19:
      case 21:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 37:
      case 38:
      case 39:
      case 44:
      case 45:
      case 46:
      case 47:
      case 52:
      case 53:
      case 54:
      case 55:
      default:
         return 0;
      case 6:
      case 15:
      case 22:
         return 2;
      case 8:
      case 24:
      case 40:
      case 48:
         return 3;
      case 9:
      case 49:
         return 8;
      case 10:
      case 50:
         return 4;
      case 11:
      case 51:
         return 9;
      case 25:
         return 5;
      case 33:
         return (byte)(variant == 2 ? 1 : 0);
      case 34:
         return (byte)(variant == 2 ? 6 : 0);
      case 35:
         return (byte)(variant == 0 ? 1 : 0);
      case 36:
         if (variant == 0) {
            return 1;
         } else {
            return (byte)(variant == 2 ? 7 : 0);
         }
      case 41:
         return (byte)(variant == 3 ? 9 : 8);
      case 42:
         return (byte)(variant == 3 ? 3 : 4);
      case 43:
         return (byte)(variant == 3 ? 4 : 9);
      case 56:
         return (byte)(variant == 3 ? 3 : 0);
      case 57:
         return (byte)(variant == 3 ? 8 : 0);
      case 58:
         return (byte)(variant == 3 ? 4 : 0);
      case 59:
         return (byte)(variant == 3 ? 9 : 0);
      }
   }

   public static final String getLabel(int kind) {
      switch(kind) {
      case 0:
         return getString(11);
      case 2:
         return getString(12);
      default:
         return getString(56);
      }
   }

   public static Image loadImage(String path) {
      Image image = null;
      try {
         image = Image.createImage(path);
      } catch (IOException e) {
         ;
      }

      return image;
   }

   // formats milliseconds as mm:ss:hh
   public static String formatTime(int millis) {
      // The char constant is 60000, the milliseconds in a minute. 83456 ms gives 1 minute, 23
      // seconds and 45 hundredths, so "01:23:45". Minutes of 100 or more print three digits.
      int minutes = millis / '\uea60';
      millis -= minutes * '\uea60';
      int seconds = millis / 1000;
      millis -= seconds * 1000;
      int hundredths = millis / 10;
      return new StringBuffer(String.valueOf(minutes < 10 ? "0" : "")).append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).append(":").append(hundredths < 10 ? "0" : "").append(hundredths).toString();
   }

   private static int interpolateSine(int index, int fraction) {
      // Index 90 has no next entry, so it returns the table value; the fraction counts tenths of a
      // degree.
      if (fraction > 0 && fraction < 10 && index < 90) {
         int low = sineTable[index];
         int high = sineTable[index + 1];
         // The step is divided by ten before the multiply, so up to nine units of the difference
         // are lost.
         return low + fraction * ((high - low) / 10);
      } else {
         return sineTable[index];
      }
   }

   public static void skipFully(DataInputStream stream, long count) throws Exception {
      long skipped = 0L;

      // skip may move fewer bytes than asked, so it repeats until the full count is consumed.
      while(skipped < count) {
         skipped += (long)stream.skip(count - skipped);
      }

   }

   // spreads the four 4-bit channels of a 16-bit colour into the high nibbles of a 32-bit value
   public static int expandNibbles(short value) {
      int result = 0;
      // The short sign-extends, but each mask keeps only its nibble. 0x1234 becomes 0x10203040,
      // with each nibble in the high half of its own byte.
      result = (value & '\uf000') << 16;
      result |= (value & 3840) << 12;
      result |= (value & 240) << 8;
      result |= (value & 15) << 4;
      return result;
   }

   public static String[] getHelpText(int section) {
      String[] lines = (String[])null;
      // Sections run from 0 to 6, and any other number returns null. Section 4 is the table that
      // getString indexes.
      switch(section) {
      case 0:
         lines = new String[]{"赛道模式可以使你的赛车 技巧变得更加熟练.你可 以选择赛道或竞速模式, 使用没有上锁的赛车在任 何没有锁上的跑道上比赛. 对手数量和天气状况也可 以选择."};
         break;
      case 1:
         lines = new String[]{"挑战模式中,你会控制一 个新赛车手和天使城里最 棒的赛道赛车手进行比赛. 打败其他赛车组可以赢得 金钱,赛车和荣誉.并且可 以用你所赢得的在修车厂 里改进你的赛车.更改车 的油漆颜色时,用5键可以 循环可用颜色."};
         break;
      case 2:
         lines = new String[]{"挑战模式中,你会控制一 个新赛车手和天使城里最 棒的赛道赛车手进行比赛. 比赛胜利可以打开更多比 赛地点并赢得金钱.钱可 以用来在修车厂改善车的 外观和性能. 赛道模式里你可以在任何 打开的跑道上提高你的技 巧. 从高分榜菜单可以查看最 好的成绩. 在选项菜单可以开关声音 发行：示例游戏发行商 联系人 010-12345678 "};
         break;
      case 3:
         lines = new String[]{"右转弯:", "6键或右方向键", "", "左转弯:", "4键或左方向键", "", "使用氮气加速:", "5键或中间键", "", "刹车:", "8键或下方向键", "", "换档(只有在", "竞速模式里):", "1键从高到低档,", "3键从低到高档"};
         break;
      case 4:
         lines = new String[]{"继续游戏", "开始游戏", "高分榜", "游戏设置", "游戏帮助", "赛道模式", "挑战模式", "选择", "退出", "返回", "赛道比赛", "竞速比赛", "干燥", "下雨", "改装厂", "挑战赛", "状态", "恭喜!", "赤色火焰", "开路先锋", "金属铁皮", "绿色精灵", "剩下最后一圈", "重设高分", "氮气加速很低", "氮气加速耗尽", "选择赛车", "选择对手数量", "选择天气", "选择游戏模式", "赛道模式", "选择跑道", "圣里卡多", "坎贝尔山", "线路1", "线路2", "线路3", "比赛结果", "排名:", "最好记录:", "改装", "方向错误", "返回菜单", "当前赛车", "载入", "接受", "挑战模式", "对手", "细节", "赛道:", "天气:", "对手数量:", "赛事细节", "类型:", "确定", "车主证", "线路3", "只有在竞速模式", "才有手动档", "金钱:", "荣誉:", "东天使岛", "引擎", "氮气加速", "齿轮", "车身", "费用:", "已经应用", "元", "已经赢得:", "油漆", "提升性能", "提供加速", "增加马力", "减小阻力", "应用", "金钱不足", "修改生效", "发动机", "车身", "车顶", "车箱", "荣誉", "一辆新车!", "声音", "振动", "重设游戏", "确定重设游戏吗?", "所有游戏数", "据会丢失!", "说明", "控制", "天使城中北部", "新的记录!", "输入名字", "确定重设高分吗?", "所有高分榜", "记录会丢失!", "重设高分榜", "", "", "被锁定", "关于", "", "", "", "确定离开?", "挑战比赛结束!", "所有的挑战赛启动", "游戏关于"};
         break;
      case 5:
         lines = new String[]{"我是杰瑞.你是 来这比赛的吗?", "技术不错.佩服.", "伙计,如果我是你会 打消巡回赛念头!", "你能赢得了拳击家 吗?", "不知道你怎么做的, 可能就是开得好点 吧.", "不幸的人呀.总得有 人胜利.", "结局总是这样的.准 备好比赛了吗?", "开的太棒了.很高兴 能看到真正的赛车 手.", "你和杰瑞比赛,你得 接受会失败的现实.", "我是杰克,这是我的 车队欧米加陶.", " 小子,你已经开火 了!", "别伤心.反正都要有 人输.只不过这个人 是你而已.", "小子上次你赢的太 容易了.再比一场!", "看来我很不走运.但 我很快就会有好运 的.", " 伙计,你太慢了.", "你很快,让我们赛一 场,就你和我.", "拿走我的车.我对它 厌烦透了.", "精彩的比赛.找个时 间我们一定要再比 一场.", "欢迎来到这火辣场 面.我是这里的主事 者.", " 从哪学的那样开 车?!", "也许能塞住你的嘴.", " 让我们赛一场吧.", " 你是怎么做的呢?", "又开的那么烂,你会 伤到别人的,猪头.", "直接点,你想向车主 证挑战吗?", " 速度够快,佩服.", " 谢谢参与,失败者.", "哈,跑道上来了几个 新面孔.我是玛利亚 ,准备好比赛了吗?", " 每个人都很幸运, 先生.", "告诉我,失败的滋味 如何?", " 噢,想再比一次. 来吧!", "我疏忽了,但那绝不 会再次发生了, 先生.", "我确实警告过你,对 吧先生?", " 嘿!家伙!咱们再比 一次.你得证明给玛 利亚看你不是侥幸成功.", "嘿,或许你的引擎罩 里有什么秘密?", " 哦,你已经输了,还 不是很难过."};
         break;
      case 6:
         lines = new String[]{"示例游戏发行商 客服电话: 010-12345678 客服邮箱: support@publisher.example"};
      }

      return lines;
   }

   static {
      // The arguments are the system face, plain or bold style, and the small size.
      plainFont = Font.getFont(0, 0, 8);
      boldFont = Font.getFont(0, 1, 8);
      random = new Random();
      loaderImage = loadImage("/loader.png");
      logoImage = loadImage("/logoSmall.png");
   }
}
