/*
 * Simulates and draws one car on a 16-pixel tile map: engine revolutions and gears, speed and
 * heading, wall and object collisions, a scripted driver for AI cars, and saving to a data stream.
 * reset must run first, since it fills the per-car gear tables, sets the position and builds the
 * recoloured sprite; startAccel then lets update move the car each frame. update reads the key
 * code in RaceScreen for the player or runs updatePhysics for AI cars, integrates speed into a
 * fixed-point position and keeps the previous pixel position, which updateSteering then sweeps for
 * wall tiles. Wall and object hits both end in handleHit, which pushes the car 12 pixels, cuts
 * speed and may turn it. The packed flags field holds option bits and four 3-bit colour fields
 * that drive tuning in reset and palette tinting in loadSpriteBytes.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Car {
    private GameMidlet gameMidlet;
    /**
     * Holds the key code read each frame (lastKeyAction), the tile map, surface probes, images,
     * sound, messages and ranking; update, updatePhysics and the collision code call it directly,
     * while reset and draw test it for null first.
     */
    private RaceScreen track;
    /**
     * Recoloured sprite strip from loadImage; it stays null until reset or readState has called
     * refreshFrame, and draw dereferences it.
     */
    private Image sprite;
    /**
     * Values of controlMode: idleMode lets key code 1 raise revolutions without moving, activeMode
     * runs steering, speed and movement in update.
     */
    private final static byte idleMode = 0, activeMode = 1;
    /**
     * Fixed-point tuning constants. topSpeed caps speed; brakeRate and gripFactor, each divided by
     * accelLimit, give the linear and quadratic drag in computeSpeed; rollDrag and airDrag turn
     * speed into revolutions (fuel) and enter the drive force; turnDrag is the share of speed lost
     * on a wall hit, decayRate on a soft hit or in slowAfterHit; steerStep is 22.5 degrees in
     * radians, so 16 steps make a full turn.
     */
    private final static int topSpeed = GameUtil.parseFixed("89.25"), brakeRate = GameUtil.parseFixed("12.8"),
            airDrag = GameUtil.parseFixed("3.42"), rollDrag = GameUtil.parseFixed("0.34"),
            accelLimit = GameUtil.parseFixed("1500.0"), turnDrag = GameUtil.parseFixed("0.25"), decayRate = GameUtil.parseFixed("0.15"), steerStep = GameUtil.toRadians(GameUtil.parseFixed("22.5"));
    /**
     * Gear ratio indexed by gear; entry 0 is zero, so in gear 0 both the revolutions from speed
     * and the drive force in computeSpeed are zero, and topGear comes out as 5.
     */
    private final static int[] gearRatios = new int[]{
            GameUtil.parseFixed("0"),
            GameUtil.parseFixed("2.66"),
            GameUtil.parseFixed("1.78"),
            GameUtil.parseFixed("1.30"),
            GameUtil.parseFixed("1.0"),
            GameUtil.parseFixed("0.74")
    };
    private final static int topGear = gearRatios.length - 1;
    /**
     * Drive values per gear: the row is the gear, the column is revolutions divided by 1000 (see
     * lookupGrip), and rows differ in length, so a column past a row's end gives no force. reset
     * copies and scales them into gearSpeeds.
     */
    private final static int[][] speedTable = new int[][]{{0, 0}, {0, 800, 1000, 800, 0, 0, 0}, {0, 600, 800, 600, 0, 0, 0}, {0, 500, 650, 500, 0, 0, 0}, {0, 450, 500, 450, 0, 0}, {0, 400, 420, 440, 480, 460, 0}};
    /**
     * Per car type, five x boundaries of the four frames in the horizontal sprite strip: frame k
     * spans entries k to k+1.
     */
    private final static byte[][] spriteOffsets = new byte[][]{{0, 15, 37, 61, 88}, {0, 15, 39, 66, 96}, {0, 15, 37, 64, 93}, {0, 16, 39, 69, 102}};
    /**
     * Per car type, the other side of each of the four frames, paired with the boundary widths by
     * getSpriteWidth and getSpriteHeight.
     */
    private final static byte[][] spriteSizes = new byte[][]{{25, 25, 24, 22}, {30, 30, 27, 23}, {30, 29, 27, 22}, {33, 33, 30, 23}};
    /**
     * Fixed-point per-car copy of speedTable with the scale factors of reset applied; it is saved
     * and restored with the car state.
     */
    private int[][] gearSpeeds;
    /**
     * Flame tables for drawCar: clipOffsets holds nine boundaries of eight frames in the flame
     * image, clipWidths the other side of each frame, and clipYs with clipHeights each frame's
     * offset from the car centre before quarter-turn rotation.
     */
    private final static byte[] clipOffsets = new byte[]{0, 4, 8, 14, 19, 25, 30, 37, 45}, clipWidths = new byte[]{5, 6, 6, 8, 6, 7, 6, 4}, clipYs = new byte[]{-5, -5, -12, -12, -15, -15, -19, -19}, clipHeights = new byte[]{13, 13, 9, 9, 4, 4, 0, 0};
    /**
     * stepCount divides each frame's movement, so a car moves speed/3 pixels per frame;
     * offsetRange is 130/1000 = 0.13, the share of accel added to speed per frame.
     */
    private final static int trackLength = 275, gateWidth = 130, stepCount = GameUtil.toFixed(3), offsetRange = GameUtil.fixedDiv(GameUtil.toFixed(gateWidth), GameUtil.toFixed(1000)); //Zähler, Nenner
    /**
     * Compared with the current time in turnLeft and turnRight so the player turns at most once
     * per 130 ms.
     */
    private long lastTime; //Zeitstempel der letzten Drehung
    private int posX, posY, screenW, screenH;
    /**
     * fuel holds the revolutions, recomputed from speed and gear each active frame; bestLap 0
     * means no lap finished yet; boostLeft counts the frames of boost still left; lastDist is the
     * pixel distance to the setOffset point.
     */
    private int frameCount, accel, fuel, speed, targetAngle, bestLap, force,
            bonus, drag, rpm, lateral, slip, downforce, slide, boostLeft, dx, dy, prevX, prevY, mapType, offsetX, offsetY, lastDist, trackState, stuckCount;
    /**
     * wallTimer and pitTimer count AI frames while at 0 or above and are stopped at -1; wallDist
     * is the distance in pixels to the edge found by findTrackEdge.
     */
    private int angle, flags, wallDist, wallTimer, trailIndex, pitTimer;
    private short colorA, colorB, colorC, colorD, colorE; //Fahrzeugfarben
    /**
     * angleIndex is the heading in 16 steps (0 moves toward smaller y, 4 toward larger x); turnDir
     * is 0 once the smooth turn is done, 1 for rising and 2 for falling angle; hitState 0 is
     * normal driving, 1 and 2 mark an AI turn-away manoeuvre; skidDir is the heading index
     * isPathClear checks.
     */
    private byte gear, lapsDone, carType, sideFlag, angleIndex, controlMode, phase, stuckFrames, lane, turnDir, hitState, skidDir, hitFrames;
    /**
     * rightSide records which surface bit findTrackEdge met (bit 2 sets it); onEdge is set while
     * an AI car has turned toward a wall to follow it; held, set through setHold, allows that wall
     * following.
     */
    private boolean isAi, boosting, racing, crashed, held, onEdge, rightSide, finished;
    /**
     * Direction bits built by checkCollision and collideTile and read by handleHit; modeBrake, 12,
     * is only used as the push distance in pixels.
     */
    private final static byte modeStraight = 0x01, modeLeft = 0x02, modeRight = 0x04, modeBack = 0x08, modeBrake = 12; //Stossrichtungen
    /**
     * Boundaries of four slices in the smoke image, one slice drawn per trail point in draw.
     */
    private final static byte[] bodyOffsets = new byte[]{0, 4, 11, 23, 34};
    /**
     * Defaults, replaced by reset when flag bits 2 and 3 are set; lapTime grows by the update step
     * and is cleared by countLap and stopAccel.
     */
    private int gripFactor = GameUtil.parseFixed("0.4257"), driftFactor = GameUtil.parseFixed("0.7"), lapTime;
    /**
     * Ring of four pixel points 10 pixels behind the car; trailIndex is the next slot to write, so
     * it also marks the oldest point.
     */
    private int[][] trailPoints = new int[4][2];

    /**
     * Only stores the collaborators and allocates gearSpeeds rows with the lengths of the
     * speedTable rows, which the copy in reset and the loops in readState and writeState rely on;
     * table values, position and sprite are filled by reset.
     */
    public Car(GameMidlet gameMidlet, RaceScreen track, boolean isAi, int screenW, int screenH) {
        this.gameMidlet = gameMidlet;
        this.track = track;
        this.isAi = isAi;
        this.screenW = screenW;
        this.screenH = screenH;
        mapType = mapType;
        lapsDone = 0;
        frameCount = 0;
        boosting = false; //Turbo = false
        controlMode = 0;
        angleIndex = 0;
        angle = targetAngle = computeAngleSpeed(angleIndex); //Ausgangswinkel
        gearSpeeds = new int[speedTable.length][];
        for (int i = 0; i < gearSpeeds.length; i++) {
            gearSpeeds[i] = new int[speedTable[i].length];
        }
    }

    /**
     * Prepares the car for a race; carType must be 0 to 3, the row count of the sprite tables.
     * carType and flags are stored first because refreshFrame, called further down, reads both.
     * gearSpeeds is rebuilt from speedTable on each call, so scale factors do not pile up across
     * resets; within one call they multiply, e.g. carType 1 with flag bit 0 as player turns 800 in
     * gear 2 into 800 × 1.25 × 1.1 × 0.9 = 990.
     */
    public void reset(byte carType, int posX, int posY, int flags, byte laneNumber, boolean isRacing, int mapType, boolean angleReset) { //Fahrzeug neu definieren
        this.carType = carType; //Art
        this.lane = laneNumber; //Fahrbahn
        this.racing = isRacing;
        this.flags = flags;
        this.mapType = mapType;
        // The conversion to fixed point has to precede scaleRows, since fixedMul works on
        // fixed-point operands.
        for (int i = 0; i < gearSpeeds.length; i++) {
            System.arraycopy(speedTable[i], 0, gearSpeeds[i], 0, speedTable[i].length);
        }
        for (int i = 0; i < gearSpeeds.length; i++) {
            for (int j = 0; j < gearSpeeds[i].length; j++) {
                gearSpeeds[i][j] = GameUtil.toFixed(gearSpeeds[i][j]);
            }
        }
        // E.g. carType 2 multiplies every row by 1 + 2 × 0.25 = 1.5.
        scaleRows(0, topGear, computeStartSpeed(carType));
        rightSide = false;
        onEdge = false;
        held = false;
        wallDist = 0;
        wallTimer = -1;
        lastTime = 0;
        lateral = 0;
        rpm = 0; //Umdrehungen p. M.
        drag = 0;
        force = 0; //Krafteinwirkung
        speed = 0; //Geschwindigkeit
        fuel = 0;
        accel = 0;
        bestLap = 0; //beste Rundenzeit
        lapTime = 0; //Rundenzeit
        prevY = 0;
        prevX = 0;
        dy = 0;
        dx = 0;
        boostLeft = 0;
        slide = 0;
        downforce = 0;
        slip = 0;
        angle = 0; //Winkel
        stuckCount = 0;
        trackState = 0;
        gear = 0; //Gang
        stuckFrames = 0;
        phase = 0; //Phase
        skidDir = 0;
        hitState = 0; //Zustand
        turnDir = 0; //Winkelrichtung
        trailIndex = 0;
        hitFrames = 0;
        lapsDone = 0; //Runde
        frameCount = 0; //Frames
        boosting = false; //Turbo = false
        controlMode = 0; //Steuermodus
        // With angleReset false the previous heading index is kept and only angle and targetAngle
        // are recomputed from it.
        if (angleReset)
            angleIndex = 0; //Winkelindex
        angle = targetAngle = computeAngleSpeed(angleIndex);
        refreshFrame();
        // Flag bit 1, or a track that allows boost, grants 200 frames of boost.
        if ((flags & 2) > 0 || track != null && track.allowsBoost())
            boostLeft = 200; //Füllung Turbo
        else
            boostLeft = 0;
        if ((flags & 1) > 0)
            scaleRows(0, topGear, GameUtil.parseFixed("1.1"));
        // Flag bits 2 and 3 only ever set driftFactor and gripFactor; when a bit is clear, the
        // value from the field initialiser or an earlier reset or readState stays.
        if ((flags & 4) > 0)
            driftFactor = GameUtil.parseFixed("0.77");
        if ((flags & 8) > 0)
            gripFactor = GameUtil.parseFixed("0.1");
        // Positions arrive in pixels and are stored in fixed point.
        setX(posX);
        setY(posY); //Position setzen
        speed = 0; //Geschwindigkeit
        phase = 1; //Phase
        // AI cars outside a race scale gears 0 to 4 by 1.5 − (lane − 1) × 0.07, e.g. lane 3 gives
        // 1.36; the player's gears 0 to 4 get 0.9; topGear is left out in both cases.
        if (isAi && !isRacing)
            scaleRows(0, topGear - 1, computeDrag(this.lane));
        if (!isAi)
            scaleRows(0, topGear - 1, GameUtil.parseFixed("0.9"));
    }

    /**
     * Advances one frame. Active mode adds stepsize to lapTime, swings angle toward targetAngle,
     * applies keys or the AI driver to get accel, integrates speed and position, recomputes
     * revolutions, and updates the distance tracking and the trail ring.
     */
    public void update(int stepsize) {
        frameCount++;
        switch (controlMode) {
            case idleMode:
                // In idle mode key code 1 adds 250 revolutions per frame for the player; nothing
                // moves.
                if (track.lastKeyAction == 1 && !isAi) {
                    fuel += GameUtil.toFixed(250);
                }
                break;
            case activeMode:
                lapTime += stepsize;
                // Once angle has reached targetAngle the smooth turn is over.
                if (angle == targetAngle) {
                    turnDir = 0; //Richtung
                    finished = false;
                } else if (frameCount % (track.hasTrail() ? 5 : 4) % 2 == 1) {
                    // Reached only on frames where frameCount modulo 5 (with a trail) or 4
                    // (without) is odd, i.e. 2 of 5 or 2 of 4 frames, each moving angle one
                    // steerStep in turnDir's direction.
                    if (turnDir == 1) {
                        angle += steerStep;
                        // Wraps at 16 steerSteps, the full circle: step 15 plus one becomes 0.
                        if (angle >= GameUtil.fixedMul(GameUtil.toFixed(16), steerStep)) {
                            angle -= GameUtil.fixedMul(GameUtil.toFixed(16), steerStep);
                        }
                    } else if (turnDir == 2) {
                        angle -= steerStep;
                        if (angle < 0) {
                            angle = GameUtil.fixedMul(GameUtil.toFixed(16), steerStep) + angle;
                        }
                    }
                }
                // Player key codes: 2 turns left, 5 turns right, 6 sets a fixed braking accel of
                // −20, 8 requests boost, and anything else ends boost. Turn frames skip
                // computeSpeed, so accel keeps its last value on them.
                trackState = track.lastKeyAction;
                if (!isAi) {
                    if (trackState == 2) {
                        turnLeft(1, true); //dreht sich nach links
                    } else if (trackState == 5) {
                        turnRight(1, true); //dreht sich nach rechts
                    } else if (track.lastKeyAction == 6) {
                        accel = -GameUtil.toFixed(20);
                    } else if (track.lastKeyAction == 8) {
                        // setBoost may refuse when boostLeft is used up; computeSpeed then works
                        // with the resulting boosting state.
                        setBoost(true); //Turbo gedrückt
                        computeSpeed();
                    } else {
                        if (isBoosting())
                            setBoost(false); //Turbo = false
                        computeSpeed();
                    }
                } else {
                    // AI cars get accel, turns and gear changes from updatePhysics instead of
                    // keys.
                    updatePhysics();
                }
                // E.g. accel 10 raises speed by 1.3 in one frame; speed is then held within 0 and
                // topSpeed.
                speed += GameUtil.fixedMul(accel, offsetRange); //Beschleunigung
                if (speed < 0) {
                    speed = 0;
                }
                speed = Math.min(topSpeed, speed);
                // Revolutions follow speed: speed / rollDrag × gear ratio × airDrag × 60, divided
                // by the raw fixed value 25776, with a floor of 1000; in gear 0 the ratio is 0, so
                // revolutions sit at the floor. The floor keeps the lookupGrip column at 1 or
                // more.
                rpm = GameUtil.fixedDiv(speed, rollDrag);
                fuel = GameUtil.fixedMul(rpm, gearRatios[gear]);
                fuel = GameUtil.fixedMul(fuel, airDrag);
                fuel = GameUtil.fixedMul(fuel, GameUtil.toFixed(60));
                fuel = GameUtil.fixedDiv(fuel, 25776);
                fuel = Math.max(GameUtil.toFixed(1000), fuel);
                // Outside a race, gears change automatically: up at 3700 revolutions or more, down
                // at 2500 or less, both only while accel is nonzero; for racing AI cars
                // updatePhysics makes these choices.
                if (shouldCorrectRight() && !racing) {
                    steerDirection();
                } else if (shouldCorrectLeft() && !racing) {
                    decelerate();
                }
                // Pixel position before the move; updateSteering sweeps from here to the new
                // position.
                prevX = GameUtil.fixedToInt(posX);
                prevY = GameUtil.fixedToInt(posY); //Position
                // Heading 0 moves toward smaller y and index 4 toward larger x; speed 30 covers 10
                // pixels per frame.
                posX += GameUtil.fixedDiv(GameUtil.fixedMul(speed, GameUtil.sinFixed(angle)), stepCount); //Position
                posY -= GameUtil.fixedDiv(GameUtil.fixedMul(speed, GameUtil.cosFixed(angle)), stepCount);
                // Distance in pixels to the point given to setOffset, compared with the previous
                // frame's value to drive stuckFrames.
                dx = GameUtil.fixedToInt(posX) - offsetX;
                dy = GameUtil.fixedToInt(posY) - offsetY; //Abstand
                int dist = GameUtil.isqrt(dx * dx + dy * dy);
                // stuckFrames counts consecutive frames in which the distance to the offset point
                // grows. isMoving turns false at 15, where the count then stays.
                if (dist > lastDist) {
                    if (stuckFrames < 15) stuckFrames++;
                } else
                    stuckFrames = 0;
                lastDist = dist;
                // Trail point 10 pixels behind the car along targetAngle, written into slot
                // trailIndex, which then advances and wraps after 3.
                trailPoints[trailIndex][0] = GameUtil.fixedToInt(posX - GameUtil.fixedMul(GameUtil.toFixed(10), GameUtil.sinFixed(targetAngle)));
                trailPoints[trailIndex][1] = GameUtil.fixedToInt(posY + GameUtil.fixedMul(GameUtil.toFixed(10), GameUtil.cosFixed(targetAngle)));
                trailIndex++;
                if (trailIndex == 4) {
                    trailIndex = 0;
                }
                break;
            default:
                break;
        }
    }

    public void setHold(boolean holdState) {
        held = holdState;
    }

    public int getLastDelta() {
        return lastDist; //Abstand
    }

    public boolean isMoving() {
        return stuckFrames < 15;
    }

    /**
     * True while the car is within 127 pixels of the setOffset point.
     */
    public boolean isSlow() {
        return lastDist < 128;
    }

    public void setLane(byte laneNumber) //Fahrbahn
    {
        lane = laneNumber;
    }

    public byte getLane() //Fahrbahn
    {
        return lane;
    }

    /**
     * Needs at least two entries, x then y in pixels, the same units as getX and getY.
     */
    public void setOffset(short[] offsets) {
        offsetX = offsets[0];
        offsetY = offsets[1];
    }

    public void setPhase(byte phase) //Phase
    {
        this.phase = phase;
    }

    public byte getPhase() {
        return phase; //Phase
    }

    /**
     * Enters active mode in first gear; update then steers and moves the car.
     */
    public void startAccel() {
        controlMode = 1;
        gear = 1; //Gang
    }

    /**
     * Back to idle: gear 0, standing still, current lap time cleared.
     */
    public void stopAccel() {
        controlMode = 0;
        gear = 0; //Gang
        speed = 0;
        lapTime = 0;
    }

    /**
     * Counts a finished lap and keeps the shortest lap time; bestLap 0 stands for none yet, so the
     * first lap always becomes best.
     */
    public void countLap() {
        lapsDone++;
        if (lapTime < bestLap || bestLap == 0) {
            bestLap = lapTime; //beste Rundenzeit
        }
        lapTime = 0;
    }

    /**
     * Draws the car relative to the view origin vX,vY; cars whose box misses the screen return
     * early. With setClip, the car is limited horizontally to clipX..clipWidth. Boost flame and,
     * while a turn is in progress, smoke are drawn too, and the clip is reset to the full track
     * size at the end when track is set.
     */
    public void draw(Graphics g, DirectGraphics dg, int vX, int vY, boolean setClip, int clipX, int clipWidth) {
        int carIndex = getSpriteIndex(); //Index Sprite
        if (!isInside(vX, vY, carIndex))
            return;
        // The flame is drawn before the car so the car sprite covers it.
        if (boosting)
            drawCar(g, dg, carIndex, vX, vY);
        // Top-left corner of the car box on screen, centred on the car position.
        int tX = GameUtil.fixedToInt(posX) - vX - (getSpriteWidth(carIndex, false) >> 1); //horizontal
        int tY = GameUtil.fixedToInt(posY) - vY - (getSpriteHeight(carIndex, false) >> 1); //vertikal
        int spriteWidth = getSpriteWidth(carIndex, false);
        int drawX;
        int drawY;
        // Positions the whole sprite strip so that frame carIndex lands at tX,tY after rotation:
        // quarter 0 shifts left by the frame's start boundary, and the rotated quarters measure
        // from the other edges of the strip.
        switch (angleIndex / 4) {
            case 1:
                drawX = tX - (sprite.getHeight() - getSpriteWidth(carIndex, false));
                drawY = tY - spriteOffsets[carType][carIndex];
                break;
            case 2:
                drawX = tX - (sprite.getWidth() - spriteOffsets[carType][carIndex + 1]);
                drawY = tY - (sprite.getHeight() - getSpriteHeight(carIndex, false));
                break;
            case 3:
                drawX = tX;
                drawY = tY - (sprite.getWidth() - spriteOffsets[carType][carIndex + 1]);
                break;
            default:
                drawX = tX - spriteOffsets[carType][carIndex];
                drawY = tY;
                break;
        }
        // Horizontal clipping: a box fully outside gets width 0, one crossing the left limit
        // starts at clipX, one crossing the right limit is trimmed, e.g. clipWidth 100, tX 90 and
        // width 22 leave width 10.
        if (setClip) {
            if (tX + spriteWidth < clipX) {
                spriteWidth = 0;
            } else if (tX < clipX)
                tX = clipX;
            else if (tX > clipWidth) {
                tX = clipWidth;
                spriteWidth = 0;
            } else if (tX + spriteWidth > clipWidth)
                spriteWidth -= (tX + spriteWidth) - clipWidth;
        }
        // Rauchspur beim Drehen
        if (track != null && Math.abs(angle - targetAngle) > GameUtil.angleStepA && Math.abs(angle - targetAngle) < GameUtil.angleStepB) {
            // Smoke, shown only while angle differs from targetAngle by more than angleStepA and
            // less than angleStepB, walks the trail ring from the oldest point (slot trailIndex)
            // to the newest.
            for (int i = 0; i < trailPoints.length; i++) {
                int vIndex = trailIndex + i;
                if (vIndex > 3) {
                    vIndex -= 4;
                }
                // Each point shows one slice of the smoke image: widths 11, 12, 7 and 4 from
                // oldest to newest, with the image shifted left by 23, 11, 4 and 0 so the matching
                // slice falls inside the clip; anchor 20 is TOP|LEFT.
                g.setClip(trailPoints[vIndex][0] - vX, trailPoints[vIndex][1] - vY, bodyOffsets[trailPoints.length - i] - bodyOffsets[trailPoints.length - 1 - i], track.getSmokeImage().getHeight());
                g.clipRect(trailPoints[vIndex][0] - vX, trailPoints[vIndex][1] - vY, bodyOffsets[trailPoints.length - i] - bodyOffsets[trailPoints.length - 1 - i], track.getSmokeImage().getHeight());
                g.drawImage(track.getSmokeImage(), trailPoints[vIndex][0] - vX - bodyOffsets[3 - i], trailPoints[vIndex][1] - vY, 20);
            }
        }
        // Clips to the car box so only the chosen frame of the strip shows, then draws it with the
        // rotation from getRotation.
        g.setClip(tX, tY, spriteWidth, getSpriteHeight(carIndex, false)); //Höhe
        g.clipRect(tX, tY, spriteWidth, getSpriteHeight(carIndex, false));
        dg.drawImage(sprite, drawX, drawY, 20, getRotation());
        if (track != null) {
            // Restores a full-track clip for later drawing, only when track is set.
            g.setClip(0, 0, track.getWidth(), track.getHeight());
            g.clipRect(0, 0, track.getWidth(), track.getHeight());
        }
    }

    public int getWidth() {
        return getSpriteWidth(getSpriteIndex(), false);
    }

    public int getHeight() {
        return getSpriteHeight(getSpriteIndex(), false);
    }

    public byte getKind() {
        return carType; //Art
    }

    /**
     * Box test with edges included: the car box, centred at getX,getY, must overlap the rectangle
     * vX..vX+screenW by vY..vY+screenH.
     */
    public boolean isInside(int vX, int vY, int carIndex) {
        return getX() + (getSpriteWidth(carIndex, false) >> 1) >= vX && getY() + (getSpriteHeight(carIndex, false) >> 1) >= vY && getX() - (getSpriteWidth(carIndex, false) >> 1) <= vX + screenW && getY() - (getSpriteHeight(carIndex, false) >> 1) <= vY + screenH;
    }

    public int getX() {
        return GameUtil.fixedToInt(posX); //Position
    }

    public void setX(int posX) {
        this.posX = GameUtil.toFixed(posX);
    } //Position

    public void setY(int posY) {
        this.posY = GameUtil.toFixed(posY); //Position
    }

    public int getY() {
        return GameUtil.fixedToInt(posY); //Position
    }

    /**
     * Steps the heading index down by one, 0 wrapping to 15, and does nothing while speed is 0.
     * The player may turn once per 130 ms; AI cars and curState 3, used by handleHit, skip that
     * limit. With smooth true, angle is left for update to swing toward targetAngle; with false it
     * jumps there at once.
     */
    public void turnLeft(int curState, boolean smooth) //nach links drehen
    {
        if (speed == 0) {
            return; //drehe nicht, falls inaktiv
        }
        stuckCount = 0;
        long currentTime = System.currentTimeMillis();
        if (isAi || curState == 3 || currentTime - lastTime > 130L) {
            if (--angleIndex < 0) {
                angleIndex = 15; //Winkel
            }
            turnDir = 2; //Richtung
            targetAngle = computeAngleSpeed(angleIndex);
            lastTime = currentTime;
            if (!smooth) {
                angle = targetAngle; //Winkel
            }
        }
    }

    /**
     * Mirror of turnLeft: steps the index up, 15 wrapping to 0, and sets turnDir to 1.
     */
    public void turnRight(int curState, boolean smooth) {
        if (speed == 0) {
            return;
        } //drehe nicht, falls inaktiv
        stuckCount = 0;
        long currentTime = System.currentTimeMillis();
        if (isAi || curState == 3 || currentTime - lastTime > 130L) {
            angleIndex++; //Winkel
            if (angleIndex > 15) {
                angleIndex = 0; //Winkel
            }
            turnDir = 1; //Richtung
            targetAngle = computeAngleSpeed(angleIndex);
            lastTime = currentTime;
            if (!smooth) {
                angle = targetAngle; //Winkel
            }
        }
    }

    /**
     * Advances the heading index with wrap and sets targetAngle, while angle and turnDir stay as
     * they are.
     */
    public void stepAngle() {
        if (++angleIndex > 15) {
            angleIndex = 0;
        } //Winkel
        targetAngle = computeAngleSpeed(angleIndex);
    }

    public boolean canAccelerate() {
        return gear < topGear;
    } //Gang

    /**
     * Raises the gear by one up to 5 and reports how revolutions stand against 3700 with a dead
     * band of 50: 3800 gives 1, 3720 gives 0, 3600 gives −1. Revolutions are read as they were
     * before the shift, since they are only recomputed in the next update.
     */
    public byte steerDirection() {
        if (gear < 5) {
            gear++;
        } //Gang
        int currentFuel = GameUtil.fixedToInt(fuel) - 3700;
        if (Math.abs(currentFuel) <= 50) {
            return 0;
        }
        if (currentFuel > 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Lowers the gear by one while above −1; callers in this class only reach it when gear is
     * above 1, so they keep it at 1 or more.
     */
    public void decelerate() {
        if (gear > -1) {
            gear--;
        } //Gang
    }

    /**
     * Revolutions in steps of 720, e.g. 3700 gives 5.
     */
    public int getSpeedLevel() {
        return GameUtil.fixedToInt(fuel) / 720;
    }

    /**
     * Speed times 2.24 as a whole number, so topSpeed 89.25 shows about 200.
     */
    public int getProgress() {
        return GameUtil.fixedToInt(GameUtil.fixedMul(speed, GameUtil.parseFixed("2.24")));
    } //Geschwindigkeitsanzeige

    public int getGear() {
        return gear;
    } //Gang

    /**
     * Turns boost on or off. With boostLeft at 0 or below it shows message 26 and forces off. Only
     * a change from off to on vibrates for 200 and plays sound 2, so holding the boost key does
     * not repeat them.
     */
    public void setBoost(boolean boostState) //Turbo
    {
        if (boostLeft <= 0) //Turbo leer
        {
            track.showMessage(GameUtil.getString(26));
            boostState = false; //Turbo = false
        }
        if (!boosting && boostState) //Turbo eingeschaltet
        {
            track.vibrate(200);
            track.playSound(2);
        }
        boosting = boostState; //Turbo
    }

    public boolean isBoosting() {
        return boosting; //Turbo
    }

    /**
     * Below 20 frames of boost; while this holds, computeSpeed shows message 25 to the player.
     */
    public boolean isFuelLow() {
        return boostLeft < 20; //Turbo fast leer
    }

    public int getFuel() {
        return boostLeft; //Turbo
    }

    /**
     * E.g. index 4 gives 4 × 22.5° = 90° in radians.
     */
    public int computeAngleSpeed(int angleIndex) {
        return GameUtil.fixedMul(GameUtil.toFixed(angleIndex), steerStep); //je Index 22.5°
    }

    public byte getAngle() {
        return angleIndex; //Winkel
    }

    /**
     * Colours come first, since loadImage tints the sprite palette with them; each call reloads
     * and recolours the image resource.
     */
    public void refreshFrame() //Frame
    {
        loadColors(); //Farben
        loadImage();
    }

    /**
     * Maps a 3-bit colour field from flags to one of eight 16-bit colour codes; tintColor keeps
     * the top nibble and treats the three lower nibbles as channels; 7 and above get the default.
     */
    public short paletteFor(int flagBit) //Farbpalette
    {
        switch (flagBit) {
            case 0:
                return -256;
            case 1:
                return -368;
            case 2:
                return -16;
            case 3:
                return -3949;
            case 4:
                return -4004;
            case 5:
                return -1366;
            case 6:
                return -1;
            default:
                return -4096;
        }
    }

    public String getTimeText() {
        return GameUtil.formatTime(lapTime);
    } //Rundenzeit

    public String getBestText() {
        return GameUtil.formatTime(bestLap);
    } //beste Rundenzeit

    public boolean isCrashed() {
        return crashed;
    } //Zustand

    public int getBestLap() {
        return bestLap; //beste Rundenzeit
    }

    public byte getLapIndex() {
        return lapsDone; //Runde
    }

    public byte getCarType() {
        return carType;
    }

    /**
     * Car names are strings 19 to 22 for car types 0 to 3; other types get an empty name.
     */
    public String getCarName() {
        switch (carType) {
            case 0:
                return GameUtil.getString(19);
            case 1:
                return GameUtil.getString(20);
            case 2:
                return GameUtil.getString(21);
            case 3:
                return GameUtil.getString(22);
            default:
                return "";
        }
    }

    /**
     * Tests an object box of width × height centred at x,y against the car box and, on overlap,
     * pushes the car 12 pixels away with a soft hit and returns true. For the player, objectIndex
     * becomes the new heading index through handleHit.
     */
    public boolean checkCollision(int x, int y, int width, int height, byte objectIndex) {
        crashed = false; //Zustand
        int direction = 0; //Richtung
        int left = x - (width >> 1);
        int top = y - (height >> 1);
        int carWidth = getWidth();
        int carHeight = getHeight();
        int carX = getX() - (carWidth >> 1), carY = getY() - (carHeight >> 1);
        // Overlap with strict edges, so boxes that only touch do not collide.
        if (left < carX + carWidth && left + width > carX && top < carY + carHeight && top + height > carY) {
            if (!isAi) {
                // Player only: a point one distance ahead along the heading is compared with the
                // object corner; crashed is set when that point lies farther away, meaning the
                // heading points away from the object, and resetStep then skips the speed cut.
                int distX = getX() - left;
                int distY = getY() - top;
                int distance = GameUtil.isqrt(distX * distX + distY * distY);
                int effectX = getX() + GameUtil.fixedToInt(GameUtil.fixedMul(GameUtil.toFixed(distance), GameUtil.sinFixed(angle)));
                int effectY = getY() - GameUtil.fixedToInt(GameUtil.fixedMul(GameUtil.toFixed(distance), GameUtil.cosFixed(angle)));
                int effectDX = effectX - left;
                int effectDY = effectY - top;
                // fährt auf das Hindernis zu?
                if (GameUtil.isqrt(effectDX * effectDX + effectDY * effectDY) > distance) {
                    crashed = true;
                }
            }
            // Push bits from where the object's corner lies: right of the car's left edge sets
            // modeLeft, moving the car left; below its top edge sets modeRight, moving it up; e.g.
            // right and below gives 6 and a push of (−12, −12).
            dx = left - carX;
            dy = top - carY;
            if (dx > 0) {
                direction = modeLeft;
            } else if (dx < 0) {
                direction = modeBack;
            }
            if (dy > 0) {
                direction |= modeRight;
            } else if (dy < 0) {
                direction |= modeStraight;
            }
            handleHit(direction, modeBrake, true, false, objectIndex); //Stoss
            return true; //Stoss
        }
        return false;
    }

    /**
     * Sweeps the pixels between the previous and the current position for wall tiles of the
     * current cup and reacts to the first hit through collideTile; it has to follow update, which
     * sets prevX and prevY. Straight vertical or horizontal moves walk one axis; diagonal moves
     * walk two lines, 2 pixels either side of the heading, each stopping at its first hit.
     */
    public void updateSteering() {
        // Kollision mit Wänden entlang des zurückgelegten Weges
        byte walls = track.getCupIndex();
        int fromX = prevX;
        int fromY = prevY;
        int toX = getX();
        int toY = getY();
        short b;
        int dirStep;
        // Vertical move: walks every pixel row from fromY to toY in the tile column of fromX.
        if (toX - fromX == 0) {
            if (toY - fromY == 0) {
                return;
            }
            dirStep = toY > fromY ? 1 : -1;
            for (int j = 0; j <= Math.abs(toY - fromY); j++) {
                int py = fromY + j * dirStep;
                b = track.getTile(fromX / 16, py / 16);
                if (GameUtil.isFlagSet(b, walls, mapType) && collideTile(b, fromX, py) > 0) {
                    return; //Stoss
                }
            }
            return;
        }
        // Horizontal move: the same along x in the tile row of fromY.
        if (toY - fromY == 0) {
            if (toX - fromX == 0) {
                return;
            }
            dirStep = toX > fromX ? 1 : -1;
            for (int j = 0; j <= Math.abs(toX - fromX); j++) {
                int px = fromX + j * dirStep;
                b = track.getTile(px / 16, fromY / 16);
                if (GameUtil.isFlagSet(b, walls, mapType) && collideTile(b, px, fromY) > 0) {
                    return; //Stoss
                }
            }
            return;
        }
        // seitlicher Versatz quer zur Fahrtrichtung
        int sideX = GameUtil.fixedToInt(GameUtil.fixedMul(GameUtil.cosFixed(angle + GameUtil.toRadians(GameUtil.toFixed(90))), GameUtil.toFixed(2)));
        int sideY = GameUtil.fixedToInt(GameUtil.fixedMul(GameUtil.sinFixed(angle + GameUtil.toRadians(GameUtil.toFixed(90))), GameUtil.toFixed(2)));
        int startX = fromX + sideX;
        int endX = toX + sideX;
        int startY = fromY - sideY;
        int endY = toY - sideY;
        // Shifting both ends by the same offset keeps the x span, nonzero in this branch, so the
        // slope division is defined; y for each x follows from slope and intercept.
        int slope = GameUtil.fixedDiv(GameUtil.toFixed(endY - startY), GameUtil.toFixed(endX - startX));
        int intercept = GameUtil.toFixed(startY) - GameUtil.fixedMul(slope, GameUtil.toFixed(startX));
        dirStep = endX > startX ? 1 : -1;
        for (int j = 0; j <= Math.abs(endX - startX); j++) {
            int px = startX + j * dirStep;
            int py = GameUtil.fixedToInt(GameUtil.fixedMul(slope, GameUtil.toFixed(px)) + intercept);
            b = track.getTile(px / 16, py / 16);
            if (GameUtil.isFlagSet(b, walls, mapType) && collideTile(b, px, py) > 0) {
                break; //Stoss
            }
        }
        // Mirrors the line to the other side by removing twice the offset.
        startX = startX - sideX * 2;
        endX = endX - sideX * 2;
        startY = startY + sideY * 2;
        endY = endY + sideY * 2;
        slope = GameUtil.fixedDiv(GameUtil.toFixed(endY - startY), GameUtil.toFixed(endX - startX));
        intercept = GameUtil.toFixed(startY) - GameUtil.fixedMul(slope, GameUtil.toFixed(startX));
        dirStep = endX > startX ? 1 : -1;
        for (int j = 0; j <= Math.abs(endX - startX); j++) {
            int px = startX + j * dirStep;
            int py = GameUtil.fixedToInt(GameUtil.fixedMul(slope, GameUtil.toFixed(px)) + intercept);
            b = track.getTile(px / 16, py / 16);
            if (GameUtil.isFlagSet(b, walls, mapType) && collideTile(b, px, py) > 0) {
                break; //Stoss
            }
        }
    }

    /**
     * Takes 15% off speed and caps the gear at 3.
     */
    public void slowAfterHit() {
        speed -= GameUtil.fixedMul(speed, decayRate);
        if (gear > 3) {
            gear = 3;
        } //Gang
    }

    public boolean isRacing() {
        return racing;
    }

    public boolean isIdle() {
        return controlMode == 0;
    }

    /**
     * Writes one field of flags and rebuilds colours and sprite. Indices 0 to 3 are single bits 0
     * to 3; 4 to 7 are 3-bit fields at bits 4–6, 7–9, 10–12 and 13–15. flagState is not masked, so
     * it must fit its field. Each mask also clears every bit above bit 19.
     */
    public void setFlag(int flagIndex, int flagState) {
        switch (flagIndex) {
            case 0:
                flags = (flags & 0xFFFFE) | flagState;
                break;
            case 1:
                flags = (flags & 0xFFFFD) | (flagState << 1);
                break;
            case 2:
                flags = (flags & 0xFFFFB) | (flagState << 2);
                break;
            case 3:
                flags = (flags & 0xFFFF7) | (flagState << 3);
                break;
            case 4:
                flags = (flags & 0xFFF8F) | (flagState << 4);
                break;
            case 5:
                flags = (flags & 0xFFC7F) | (flagState << 7);
                break;
            case 6:
                flags = (flags & 0xFE3FF) | (flagState << 10);
                break;
            case 7:
                flags = (flags & 0xF1FFF) | (flagState << 13);
                break;
            default:
                break;
        }
        refreshFrame(); //Frame
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Returns the colour loaded from flag field idx: 4 gives colorA, 5 colorD, 6 colorB, and any
     * other idx colorC, which comes from field 7.
     */
    public short getSprite(short idx) //Farben
    {
        short colorValue = colorC;
        switch (idx) {
            case 4:
                colorValue = colorA;
                break;
            case 5:
                colorValue = colorD;
                break;
            case 6:
                colorValue = colorB;
                break;
            default:
                break;
        }

        return colorValue;
    }

    /**
     * Sets heading index, angle and targetAngle together, so no smooth turn follows.
     */
    public void setAngleIndex(byte angleTarget) {
        angleIndex = angleTarget;
        targetAngle = angle = computeAngleSpeed(angleIndex);
    }

    /**
     * Reads a 3-bit field for flagIndex 4 to 7, at shifts 4, 7, 10 and 13; e.g. flags 0x0280 with
     * index 5 gives 5.
     */
    public byte getFlagBit(int flagIndex) {
        int shift = 4 + 3 * (flagIndex - 4);
        return (byte) ((flags & (0x7 << shift)) >> shift);
    }

    /**
     * Draws again until the result differs from the old flags above the low four bits. The low four
     * bits of the result are always zero.
     */
    public static int pickPaint(int oldFlags)
    {
        int randomIndex = GameUtil.randomInt(7);
        int val = 0;
        switch (randomIndex) {
            case 0:
                val = 0x24F0;
                break;
            case 1:
                val = 0x0060;
                break;
            case 2:
                val = 0xDB30;
                break;
            case 3:
                val = 0xB6D0;
                break;
            case 4:
                val = 0x4970;
                break;
            case 5:
                val = 0x9240;
                break;
            default:
                val = 0xB6F0;
                break;
        }
        // The comparison covers bits 4 to 15, the span of the four fields getFlagBit reads; on a
        // match the draw recurses until a different value comes up.
        if (val == (oldFlags & 0xfff0)) {
            val = pickPaint(oldFlags);
        }
        return val;
    }

    /**
     * Restores state in exactly the order writeState writes it, so a field added to one method has
     * to be added to the other at the same place. wallDist, wallTimer, pitTimer, hitFrames, the
     * trail ring, onEdge, rightSide and held are not in the stream and keep their current values.
     * refreshFrame at the end recomputes colorA to colorD from the restored flags and rebuilds the
     * sprite for the restored carType.
     */
    public void readState(DataInputStream input) throws IOException {
        lastTime = input.readLong();
        posX = input.readInt();
        posY = input.readInt();
        frameCount = input.readInt();
        accel = input.readInt();
        fuel = input.readInt();
        speed = input.readInt();
        targetAngle = input.readInt();
        lapTime = input.readInt();
        bestLap = input.readInt();
        force = input.readInt();
        bonus = input.readInt();
        drag = input.readInt();
        rpm = input.readInt();
        lateral = input.readInt();
        slip = input.readInt();
        downforce = input.readInt();
        slide = input.readInt();
        boostLeft = input.readInt();
        dx = input.readInt();
        dy = input.readInt();
        offsetX = input.readInt();
        offsetY = input.readInt();
        lastDist = input.readInt();
        trackState = input.readInt();
        stuckCount = input.readInt();
        angle = input.readInt();
        flags = input.readInt();
        gripFactor = input.readInt();
        driftFactor = input.readInt();
        // gearSpeeds values are stored already scaled and in fixed point, so the tuning from reset
        // survives; the row lengths come from the constructor.
        for (int i = 0; i < gearSpeeds.length; i++) {
            for (int j = 0; j < gearSpeeds[i].length; j++) {
                gearSpeeds[i][j] = input.readInt();
            }
        }
        colorA = input.readShort();
        colorB = input.readShort();
        colorC = input.readShort();
        colorD = input.readShort();
        colorE = input.readShort();
        gear = input.readByte();
        lapsDone = input.readByte();
        carType = input.readByte();
        sideFlag = input.readByte();
        angleIndex = input.readByte();
        controlMode = input.readByte();
        phase = input.readByte();
        stuckFrames = input.readByte();
        lane = input.readByte();
        turnDir = input.readByte();
        hitState = input.readByte();
        skidDir = input.readByte();
        isAi = input.readBoolean();
        boosting = input.readBoolean();
        racing = input.readBoolean();
        refreshFrame();
    }

    /**
     * Writes the fields readState expects, in the same order: a long, ints, the gear table,
     * shorts, bytes and booleans.
     */
    public void writeState(DataOutputStream output) throws IOException {
        output.writeLong(lastTime);
        output.writeInt(posX);
        output.writeInt(posY);
        output.writeInt(frameCount);
        output.writeInt(accel);
        output.writeInt(fuel);
        output.writeInt(speed);
        output.writeInt(targetAngle);
        output.writeInt(lapTime);
        output.writeInt(bestLap);
        output.writeInt(force);
        output.writeInt(bonus);
        output.writeInt(drag);
        output.writeInt(rpm);
        output.writeInt(lateral);
        output.writeInt(slip);
        output.writeInt(downforce);
        output.writeInt(slide);
        output.writeInt(boostLeft);
        output.writeInt(dx);
        output.writeInt(dy);
        output.writeInt(offsetX);
        output.writeInt(offsetY);
        output.writeInt(lastDist);
        output.writeInt(trackState);
        output.writeInt(stuckCount);
        output.writeInt(angle);
        output.writeInt(flags);
        output.writeInt(gripFactor);
        output.writeInt(driftFactor);
        for (int i = 0; i < gearSpeeds.length; i++) {
            for (int j = 0; j < gearSpeeds[i].length; j++) {
                output.writeInt(gearSpeeds[i][j]);
            }
        }
        output.writeShort(colorA);
        output.writeShort(colorB);
        output.writeShort(colorC);
        output.writeShort(colorD);
        output.writeShort(colorE);
        output.writeByte(gear);
        output.writeByte(lapsDone);
        output.writeByte(carType);
        output.writeByte(sideFlag);
        output.writeByte(angleIndex);
        output.writeByte(controlMode);
        output.writeByte(phase);
        output.writeByte(stuckFrames);
        output.writeByte(lane);
        output.writeByte(turnDir);
        output.writeByte(hitState);
        output.writeByte(skidDir);
        output.writeBoolean(isAi);
        output.writeBoolean(boosting);
        output.writeBoolean(racing);
    }

    /**
     * 1.5 minus 0.07 per lane above 1: lane 1 gives 1.5, lane 4 gives 1.29.
     */
    private int computeDrag(int gearIndex) {
        return GameUtil.parseFixed("1.5") - GameUtil.fixedMul(GameUtil.toFixed(gearIndex - 1), GameUtil.parseFixed("0.07"));
    }

    /**
     * 1 plus 0.25 per car type: type 0 gives 1, type 3 gives 1.75.
     */
    private int computeStartSpeed(int gearIndex) {
        return GameUtil.toFixed(1) + GameUtil.fixedMul(GameUtil.toFixed(gearIndex), GameUtil.parseFixed("0.25"));
    }

    /**
     * Multiplies every entry of rows startIndex through endIndex, both included.
     */
    private void scaleRows(int startIndex, int endIndex, int scale) {
        for (int i = startIndex; i <= endIndex; i++) {
            for (int j = 0; j < gearSpeeds[i].length; j++) {
                gearSpeeds[i][j] = GameUtil.fixedMul(gearSpeeds[i][j], scale);
            }
        }
    }

    /**
     * Drives an AI car for one frame. Surface bits 1 and 2 under the car start a turn-away
     * manoeuvre (hitState 1 or 2), which turns one step per frame while the path in skidDir is
     * clear and ends at the next axis-aligned heading. Without a manoeuvre the car may follow a
     * wall when held is set. It then picks accel and, in a race, adjusts gears and speed against
     * its rank and gap.
     */
    private void updatePhysics() {
        byte surfaceIndex = track.probeSurfaceAround(getX(), getY(), false);
        // Running timers count frames; −1 keeps them stopped.
        if (wallTimer >= 0) {
            wallTimer++;
        }
        if (pitTimer >= 0) {
            pitTimer++;
        }
        // Marked surfaces are ignored for 3 frames after pitTimer restarts, so a car that just
        // ended a manoeuvre on one does not start another at once.
        boolean grip = pitTimer < 0 || pitTimer > 3;
        // Surface bit 1 undoes any wall-following turn and starts manoeuvre 1 with skidDir four
        // steps up from the heading.
        if (grip && hitState == 0 && (surfaceIndex & 1) > 0) {
            if (onEdge) {
                turnRight(0, false);
                onEdge = false;
                wallTimer = -1;
            }
            hitState = 1;
            pitTimer = -1;
            updateDirection();
        } else if (grip && hitState == 0 && (surfaceIndex & 2) > 0) {
            if (onEdge) {
                turnLeft(0, false);
                onEdge = false;
                wallTimer = -1;
            }
            hitState = 2;
            pitTimer = -1;
            updateDirection();
        } else if (hitState == 0 && onEdge) {
            if (!rightSide) {
                if (probeWall(true) <= 8) {
                    turnRight(0, false);
                    onEdge = false;
                    wallTimer = -1;
                }
            } else if (probeWall(false) <= 8) {
                turnLeft(0, false);
                onEdge = false;
                wallTimer = -1;
            }
        } else if (hitState == 0 && held && wallTimer > 5) {
            if (!rightSide) {
                if (probeWall(true) >= 16) {
                    turnLeft(0, false);
                    onEdge = true;
                } else
                    wallTimer = -1;
            } else {
                if (probeWall(false) >= 16) {
                    turnRight(0, false);
                    onEdge = true;
                } else
                    wallTimer = -1;
            }
        } else if (hitState > 0 && isPathClear()) {
            if (hitState == 1) {
                turnRight(2, false);
            } else if (hitState == 2) {
                turnLeft(2, false);
            }
            // The manoeuvre ends at a multiple of 4, an axis-aligned heading; wallTimer restarts,
            // findTrackEdge picks the side and distance to watch, and pitTimer starts if the car
            // is still on a marked surface.
            if ((angleIndex % 4) == 0) {
                hitState = 0;
                wallTimer = 0;
                findTrackEdge();
                hitFrames = 0;
                if ((surfaceIndex & 1) > 0 || (surfaceIndex & 2) > 0) {
                    pitTimer = 0;
                }
            }
        }
        // Taken while a manoeuvre runs and speed is at least 22: above gear 3, accel brakes by
        // speed band, −12 above 53, −5.75 above 44, else −3; in gear 3 or below accel keeps its
        // last value. Otherwise accel comes from computeSpeed.
        if (hitState != 0 && (hitState == 0 || speed >= GameUtil.toFixed(22))) {
            if (gear > 3) {
                if (speed > GameUtil.toFixed(53)) {
                    accel = -GameUtil.toFixed(12);
                } else if (speed > GameUtil.toFixed(44)) {
                    accel = -GameUtil.parseFixed("5.75");
                } else {
                    accel = -GameUtil.parseFixed("3.0");
                }
            }
        } else {
            computeSpeed();
        }
        // In a race the lane becomes the current rank; up-shifts then happen with a 1 in 6 chance.
        if (racing) {
            setLane(track.getRank(this));
            int lapDiff = track.getGapTo(this);
            if (shouldCorrectRight() && GameUtil.randomInt(6) == 0) {
                steerDirection();
            } else if (shouldCorrectLeft()) {
                decelerate();
            } else if (track.getLap() - lane < 0 && lapDiff < -20 - 5 * (3 - track.getCupIndex())) {
                if (shouldCorrectRight()) {
                    steerDirection();
                } else {
                    computeSpeed();
                }
            } else if (gear > 4 && track.getLap() - lane > 0 && lapDiff > -20 + 2 * track.getCupIndex()) {
                // Ease-off case: in gear 5, with track.getLap() minus rank positive and the gap
                // above −20 + 2 × cup, speed loses 5%.
                speed -= GameUtil.fixedMul(speed, GameUtil.parseFixed("0.05"));
            }
        }
    }

    /**
     * skidDir is the heading four steps up for hitState 1 or four down otherwise; results above 15
     * become 0 and below 0 become 12, e.g. index 13 gives 0 and index 2 gives 12.
     */
    private void updateDirection() //Lenkwinkel
    {
        if (hitState == 1) {
            skidDir = (byte) (angleIndex + 4);
            if (skidDir > 15) {
                skidDir = 0;
            }
        } else {
            skidDir = (byte) (angleIndex - 4);
            if (skidDir < 0) {
                skidDir = 12;
            }
        }
    }

    /**
     * Looks ahead along the heading in 16-pixel steps, up to 300, for surface bit 1 or 2; the
     * first found sets wallDist and rightSide (true for bit 2). If neither shows up, both keep
     * their values.
     */
    private void findTrackEdge() {
        int step = 0;
        int edgeX;
        int edgeY;
        while (true) {
            edgeX = getX() + GameUtil.fixedToInt(GameUtil.fixedMul(GameUtil.toFixed(16 * step), GameUtil.sinFixed(computeAngleSpeed(angleIndex)))); //Entfernung mal Sinuskomponente
            edgeY = getY() - GameUtil.fixedToInt(GameUtil.fixedMul(GameUtil.toFixed(16 * step), GameUtil.cosFixed(computeAngleSpeed(angleIndex)))); //Entfernung mal Kosinuskomponente
            byte edge = track.probeSurfaceAround(edgeX, edgeY, false);
            if ((edge & 1) > 0) {
                rightSide = false;
                wallDist = 16 * step;
                break;
            } else if ((edge & 2) > 0) {
                rightSide = true;
                wallDist = 16 * step;
                break;
            }
            if (++step > 300) {
                break;
            }
        }
    }

    /**
     * Measures from the car to the nearest wall tile on one side: left true looks a quarter turn
     * to the left, false to the right, three steps instead of four while onEdge. The scan starts
     * at a point wallDist/2 ahead along checkAngle and steps up to six tiles sideways; the result
     * is 16 per tile stepped plus offDist, or −1 without a wall.
     */
    private int probeWall(boolean left) {
        int unit = track.getMapWidth();
        int dir;
        int checkAngle;
        if (left) {
            dir = angleIndex - ((onEdge) ? 3 : 4);
            if (dir < 0) {
                dir += 16;
            }
            checkAngle = (angleIndex + ((onEdge) ? 1 : 0)) % 16;
        } else {
            dir = (angleIndex + ((onEdge) ? 3 : 4)) % 16;
            checkAngle = angleIndex - ((onEdge) ? 1 : 0);
            if (checkAngle < 0) {
                checkAngle += 16;
            }
        }
        int offRange;
        int offDist;
        // Tile step and pixel distance from the car to the edge of its tile in that direction: 0
        // is up (one map row back), 4 right, 8 down, anything else left.
        switch (dir) {
            case 0:
                offRange = -unit;
                offDist = getY() % 16;
                break;
            case 4:
                offRange = 1;
                offDist = 16 - getX() % 16;
                break;
            case 8:
                offRange = unit;
                offDist = 16 - getY() % 16;
                break;
            default:
                offRange = -1;
                offDist = getX() % 16;
                break;
        }
        int edgeX = getX() + GameUtil.fixedToInt(GameUtil.fixedMul(GameUtil.toFixed(wallDist / 2), GameUtil.sinFixed(computeAngleSpeed(checkAngle)))); //Entfernung mal Sinuskomponente
        // getMapWidth serves as the row stride of the flat tile index: row times width plus
        // column.
        int tileIndex = (getY() - GameUtil.fixedToInt(GameUtil.fixedMul(GameUtil.toFixed(wallDist / 2), GameUtil.cosFixed(computeAngleSpeed(checkAngle))))) / 16 * unit + edgeX / 16;
        for (int i = 0; i < 6; i++) {
            tileIndex += offRange;
            if (GameUtil.isFlagSet(track.getTileAt(tileIndex), track.getCupIndex(), mapType)) {
                return i * 16 + offDist;
            }
        }
        return -1;
    }

    /**
     * True when none of the five tiles beyond the car's tile in direction skidDir is a wall of the
     * current cup; skidDir 0, 4 and 8 step up, right and down, anything else left.
     */
    private boolean isPathClear() {
        int unit = track.getMapWidth();
        int offRange;
        switch (skidDir) {
            case 0:
                offRange = -unit;
                break;
            case 4:
                offRange = 1;
                break;
            case 8:
                offRange = unit;
                break;
            default:
                offRange = -1;
                break;
        }
        int tileIndex = getY() / 16 * unit + getX() / 16;
        for (int i = 0; i < 5; i++) {
            tileIndex += offRange;
            if (GameUtil.isFlagSet(track.getTileAt(tileIndex), track.getCupIndex(), mapType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets accel from drive force minus drag. The drive value for the current gear and
     * revolutions, divided by accelLimit, times gear ratio × airDrag × driftFactor / rollDrag
     * gives force. Boost adds a fifth and uses one frame of boostLeft, switching off at 0; time
     * attack doubles the force. Drag is brakeRate/accelLimit × speed plus gripFactor/accelLimit ×
     * speed², so at speed 0 accel equals force.
     */
    private void computeSpeed() {
        downforce = GameUtil.fixedDiv(lookupGrip(fuel), accelLimit);
        lateral = GameUtil.fixedMul(gearRatios[gear], airDrag);
        lateral = GameUtil.fixedMul(lateral, driftFactor);
        lateral = GameUtil.fixedDiv(lateral, rollDrag);
        force = GameUtil.fixedMul(downforce, lateral);
        if (boosting) {
            force += GameUtil.fixedDiv(force, GameUtil.toFixed(5));
            if (--boostLeft == 0) {
                boosting = false;
            } //Turbo
            else if (!isAi && isFuelLow()) {
                track.showMessage(GameUtil.getString(25));
            }
        }
        if (track.isTimeAttack()) {
            force += force;
        }
        slide = GameUtil.fixedMul(GameUtil.fixedDiv(brakeRate, accelLimit), speed);
        slip = GameUtil.fixedMul(GameUtil.fixedMul(GameUtil.fixedDiv(gripFactor, accelLimit), speed), speed);
        accel = force - slide - slip;
    }

    /**
     * The column is revolutions / 1000, e.g. 2400 in gear 1 reads entry 2; a column past the row's
     * end yields 0, which leaves only drag in computeSpeed.
     */
    private int lookupGrip(int i) {
        int j = GameUtil.fixedToInt(GameUtil.fixedDiv(i, GameUtil.toFixed(1000)));
        try {
            return gearSpeeds[gear][j];
        } catch (ArrayIndexOutOfBoundsException ex) {
            return 0;
        }
    }

    /**
     * Draws the boost flame: one of two flame frames per car frame, placed from the car centre by
     * the clip tables for the current quarter turn, clipped to that frame and rotated like the
     * car.
     */
    private void drawCar(Graphics g, DirectGraphics dg, int carIndex, int viewX, int viewY) //Turboflamme
    {
        int offsetX;
        int offsetY;
        // Alternates between frames 2k and 2k+1 on even and odd frames, so the flame flickers;
        // carIndex 0 to 3 gives indices 0 to 7.
        int clipYIndex = carIndex * 2 + (frameCount % 2 == 0 ? 1 : 0);
        offsetX = getClipWidth(clipYIndex, true);
        offsetY = getClipHeight(clipYIndex, true);
        switch (angleIndex / 4) {
            case 1:
                offsetX = -(clipHeights[clipYIndex] + 5);
                offsetY = clipYs[clipYIndex];
                break;
            case 2:
                offsetX = -(clipYs[clipYIndex] + 5);
                offsetY = -(clipHeights[clipYIndex] + 5);
                break;
            case 3:
                offsetX = clipHeights[clipYIndex];
                offsetY = -(clipYs[clipYIndex] + 6);
                break;
            default:
                offsetX = clipYs[clipYIndex];
                offsetY = clipHeights[clipYIndex];
                break;
        }
        int clipX = GameUtil.fixedToInt(posX) - viewX + offsetX;
        int clipY = GameUtil.fixedToInt(posY) - viewY + offsetY;
        int fetchX;
        int fetchY;
        // Same placement rule as the car strip in draw, applied to the flame image.
        switch (angleIndex / 4) {
            case 1:
                fetchX = clipX - (track.getNosImage().getHeight() - getClipWidth(clipYIndex, false));
                fetchY = clipY - clipOffsets[clipYIndex];
                break;
            case 2:
                fetchX = clipX - (track.getNosImage().getWidth() - clipOffsets[clipYIndex + 1]);
                fetchY = clipY - (track.getNosImage().getHeight() - getClipHeight(clipYIndex, false));
                break;
            case 3:
                fetchX = clipX;
                fetchY = clipY - (track.getNosImage().getWidth() - clipOffsets[clipYIndex + 1]);
                break;
            default:
                fetchX = clipX - clipOffsets[clipYIndex];
                fetchY = clipY;
                break;
        }
        g.setClip(clipX, clipY, getClipWidth(clipYIndex, false), getClipHeight(clipYIndex, false));
        g.clipRect(clipX, clipY, getClipWidth(clipYIndex, false), getClipHeight(clipYIndex, false));
        dg.drawImage(track.getNosImage(), fetchX, fetchY, 20, getRotation());
    }

    /**
     * Quarters 0 and 2 (index 0–3 and 8–11) use the frame's strip width; quarters 1 and 3 swap
     * width and height; vPrimary true forces the unrotated case. E.g. car type 0, frame 1 is 22
     * wide and 25 high at index 1, and 25 wide at index 5.
     */
    private int getSpriteWidth(int spriteIndex, boolean vPrimary) {
        if (angleIndex < 4 || vPrimary || angleIndex >= 8 && angleIndex < 12) {
            return spriteOffsets[carType][spriteIndex + 1] - spriteOffsets[carType][spriteIndex];
        } else {
            return spriteSizes[carType][spriteIndex];
        }
    }

    private int getSpriteHeight(int spriteIndex, boolean vPrimary) {
        if (angleIndex < 4 || vPrimary || angleIndex >= 8 && angleIndex < 12) {
            return spriteSizes[carType][spriteIndex];
        } else {
            return spriteOffsets[carType][spriteIndex + 1] - spriteOffsets[carType][spriteIndex];
        }
    }

    /**
     * Same rule for flame frames, from clipOffsets and clipWidths.
     */
    private int getClipWidth(int clipIndex, boolean vPrimary) {
        if (angleIndex < 4 || vPrimary || angleIndex >= 8 && angleIndex < 12) {
            return clipOffsets[clipIndex + 1] - clipOffsets[clipIndex];
        } else {
            return clipWidths[clipIndex];
        }
    }

    private int getClipHeight(int clipIndex, boolean vPrimary) {
        if (angleIndex < 4 || vPrimary || angleIndex >= 8 && angleIndex < 12) {
            return clipWidths[clipIndex];
        } else {
            return clipOffsets[clipIndex + 1] - clipOffsets[clipIndex];
        }
    }

    /**
     * DirectGraphics rotation per quarter turn of the heading: index 4–7 gives 270, 8–11 gives
     * 180, 12–15 gives 90, otherwise 0.
     */
    private int getRotation() {
        switch (angleIndex / 4) {
            case 1:
                return 270;
            case 2:
                return 180;
            case 3:
                return 90;
            default:
                return 0;
        }
    }

    /**
     * Up-shift test: accel nonzero, revolutions 3700 or more, and below topGear.
     */
    private boolean shouldCorrectRight() {
        return accel != 0 && GameUtil.fixedToInt(fuel) >= 3700 && gear < topGear;
    }

    /**
     * Down-shift test: accel nonzero, revolutions 2500 or less, and above gear 1.
     */
    private boolean shouldCorrectLeft() {
        return accel != 0 && GameUtil.fixedToInt(fuel) <= 2500 && gear > 1;
    }

    /**
     * Frame within the strip: the heading's step inside its quarter turn, 0 to 3.
     */
    private int getSpriteIndex() {
        return angleIndex % 4;
    }

    /**
     * Builds the image from the recoloured bytes; the length is this car type's span in
     * GameUtil.thresholdTable.
     */
    private void loadImage() {
        sprite = Image.createImage(loadSpriteBytes(), 0, GameUtil.thresholdTable[carType + 1] - GameUtil.thresholdTable[carType]);
    }

    /**
     * Reads the car type's PNG resource, recolours selected palette entries with the colours from
     * flags, rewrites the palette chunk's CRC and returns the bytes. Entries left unread after an
     * exception stay 0.
     */
    private byte[] loadSpriteBytes() {
        int dataIndex = 0;
        int colorLength = 0;
        int[] spRaw = new int[GameUtil.thresholdTable[carType + 1] - GameUtil.thresholdTable[carType]];
        int[] areaFull, spAreaSrc;
        try {
            InputStream rawStream = getClass().getResourceAsStream("/car" + carType + ".png");
            DataInputStream dataInput = new DataInputStream(rawStream);
            for (int i = 0; i < spRaw.length; i++) {
                spRaw[i] = dataInput.readUnsignedByte(); //Daten
            }
            rawStream.close();
            rawStream = null;
            Runtime.getRuntime().gc();
        } catch (Exception e) {
        }
        // Palette (PLTE) mit den Fahrzeugfarben umfärben
        for (int i = 0; i < spRaw.length; i++) {
            // At the chunk type PLTE, the byte just before it is taken as the data length and
            // dataIndex marks the type; later bytes inside the data are handled three at a time.
            if (spRaw[i] == 'P' && spRaw[i + 1] == 'L' && spRaw[i + 2] == 'T' && spRaw[i + 3] == 'E') {
                dataIndex = i;
                colorLength = spRaw[i - 1];
            } else {
                if (i >= dataIndex + 4 && i < dataIndex + 4 + colorLength) {
                    // Each palette entry's R, G and B high nibbles form a 12-bit key, e.g. 0x1A,
                    // 0x95 and 0x3C give 0x0193; keys in the four lists are tinted from their
                    // group's reference key toward colorA, colorC, colorB or colorD.
                    short srcPart = (short) ((spRaw[i] & 0xF0) << 4 | (spRaw[i + 1] & 0xF0 | (spRaw[i + 2] & 0xF0) >> 4));
                    int rgb;
                    switch (srcPart) {
                        case 0x0062:
                        case 0x0083:
                        case 0x0093:
                        case 0x00A4:
                        case 0x0152:
                        case 0x0162:
                        case 0x0183:
                        case 0x0193:
                        case 0x01A4:
                        case 0x01C5:
                        case 0x01D6:
                        case 0x04E8:
                            rgb = GameUtil.expandNibbles(tintColor(0x0193, srcPart, colorA));
                            // The result of expandNibbles is split back into R, G and B bytes in
                            // place.
                            spRaw[i + 0] = (rgb & 0xff0000) >> 16;
                            spRaw[i + 1] = (rgb & 0x00ff00) >> 8;
                            spRaw[i + 2] = (rgb & 0x0000ff);
                            break;
                        case 0x007B:
                        case 0x00AF:
                        case 0x00CF:
                        case 0x0147:
                        case 0x0158:
                        case 0x017B:
                        case 0x01AF:
                        case 0x01DF:
                        case 0x04EF:
                        case 0x0CFF:
                            rgb = GameUtil.expandNibbles(tintColor(0x01DF, srcPart, colorC));
                            spRaw[i + 0] = (rgb & 0xff0000) >> 16;
                            spRaw[i + 1] = (rgb & 0x00ff00) >> 8;
                            spRaw[i + 2] = (rgb & 0x0000ff);
                            break;
                        case 0x0911:
                        case 0x0B00:
                        case 0x0B11:
                        case 0x0C00:
                        case 0x0D00:
                        case 0x0D11:
                        case 0x0F00:
                        case 0x0F11:
                        case 0x0F44:
                        case 0x0F77:
                        case 0x0FAA:
                        case 0x0FDD:
                            rgb = GameUtil.expandNibbles(tintColor(0x0F11, srcPart, colorB));
                            spRaw[i + 0] = (rgb & 0xff0000) >> 16;
                            spRaw[i + 1] = (rgb & 0x00ff00) >> 8;
                            spRaw[i + 2] = (rgb & 0x0000ff);
                            break;
                        case 0x0BB0:
                        case 0x0BB1:
                        case 0x0DB0:
                        case 0x0DD0:
                        case 0x0DD1:
                        case 0x0DDB:
                        case 0x0FF0:
                        case 0x0FF1:
                        case 0x0FF6:
                        case 0x0FF9:
                        case 0x0FFC:
                        case 0x0FFE:
                            rgb = GameUtil.expandNibbles(tintColor(0x0FF0, srcPart, colorD));
                            spRaw[i + 0] = (rgb & 0xff0000) >> 16;
                            spRaw[i + 1] = (rgb & 0x00ff00) >> 8;
                            spRaw[i + 2] = (rgb & 0x0000ff);
                            break;
                        default:
                            break;
                    }
                    // Skips G and B; with the loop's own increment the index moves by one full
                    // entry.
                    i += 2;
                }
            }
        }
        // Prüfsumme des PLTE-Blocks neu berechnen
        areaFull = new int[colorLength + 4];
        System.arraycopy(spRaw, dataIndex, areaFull, 0, colorLength + 4);
        long crc = gameMidlet.computeCrc(areaFull, colorLength + 4);
        areaFull = null;
        Runtime.getRuntime().gc();
        // Big-endian split of the CRC into four bytes.
        spAreaSrc = new int[]{(int) ((crc & ~0xffffffL) >> 24), (int) ((crc & 0x00ff0000L) >> 16), (int) ((crc & 0x0000ff00L) >> 8), (int) ((crc & 0x000000ffL))};
        System.arraycopy(spAreaSrc, 0, spRaw, dataIndex + colorLength + 4, 4);
        spAreaSrc = null;
        byte[] imageBytes = new byte[spRaw.length];
        for (int i = 0; i < imageBytes.length; i++) {
            imageBytes[i] = (byte) spRaw[i];
        }
        return imageBytes;
    }

    /**
     * Shifts target colorC by the mean channel difference between reference colorA and source
     * colorB, so shades keep their distance from the reference: reference 0x0193 and source 0x0162
     * give shade (0 + 3 + 1) / 3 = 1, and target 0xF8A4 becomes 0xF793; the top nibble is kept.
     */
    private short tintColor(int colorA, int colorB, short colorC) {
        int shade = ((((colorA & 0x0F00) >> 8) - ((colorB & 0x0F00) >> 8)
                + ((colorA & 0x00F0) >> 4) - ((colorB & 0x00F0) >> 4)
                + (colorA & 0x000F) - (colorB & 0x000F)) / 3);
        return (short) ((colorC & 0xF000)
                + (clamp(((colorC & 0x0F00) >> 8) - shade) << 8)
                + (clamp(((colorC & 0x00F0) >> 4) - shade) << 4)
                + (clamp((colorC & 0x000F) - shade)));
    }

    /**
     * Keeps a channel nibble within 0 to 15.
     */
    private int clamp(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 15) {
            value = 15;
        }
        return value;
    }

    /**
     * Colour fields 4 to 7 of flags feed colorA, colorD, colorB and colorC in that order.
     */
    private void loadColors() //Farben
    {
        colorA = paletteFor(getFlagBit(4));
        colorD = paletteFor(getFlagBit(5));
        colorB = paletteFor(getFlagBit(6));
        colorC = paletteFor(getFlagBit(7));
    }

    /**
     * Works out which way a wall tile pushes the car at pixel x,y. maskAdd is a 2-bit field of the
     * tile value and collideState its lookup code for the cup; codes 1, 2, 5 and 6 push along one
     * axis only when the point lies on the matching part of the tile, while 3, 4, 8 and 9 push on
     * two axes and skip handleHit's rotation. Returns the direction, 0 for no contact.
     */
    private byte collideTile(int b, int x, int y) {
        // Maps below 9 keep the field in bits 6–7, others in bits 8–9.
        byte maskAdd = (byte) ((b & (mapType < 9 ? 192 : 768)) >> (mapType < 9 ? 6 : 8));
        byte collideState = (byte) GameUtil.lookupCode(b & (mapType < 9 ? GameUtil.lowMask : GameUtil.highMask), track.getCupIndex());
        boolean dir_add = true;
        // Codes 3 and 4 become 9 and 8 for some maskAdd values, which selects a different two-axis
        // push.
        if (collideState == 3 && (maskAdd == 2 || maskAdd == 3)) {
            collideState = 9;
        }
        if (collideState == 4 && (maskAdd == 1 || maskAdd == 2)) {
            collideState = 8;
        }
        // Tile-local pixel; the half-size tests reduce to sx < 12, sy < 12, sx > 5 or sy > 5.
        int sx = x % 16;
        int sy = y % 16;
        int softWidth = 16;
        int softHeight = 16;
        int direction = 0;
        switch ((byte) collideState) {
            case 1:
                if (maskAdd == 0 && sx - (softWidth >> 1) < 4) {
                    direction = 8;
                    break;
                }
                if (maskAdd == 1 && sy - (softHeight >> 1) < 4) {
                    direction = 1;
                    break;
                }
                if (maskAdd == 2 && sx + (softWidth >> 1) > 13) {
                    direction = 2;
                    break;
                }
                if (maskAdd == 3 && sy + (softHeight >> 1) > 13) {
                    direction = 4;
                }
                break;
            case 2:
                if (maskAdd == 0 && sy - (softHeight >> 1) < 4) {
                    direction = 1;
                    break;
                }
                if (maskAdd == 1 && sx + (softWidth >> 1) > 13) {
                    direction = 2;
                    break;
                }
                if (maskAdd == 2 && sy + (softHeight >> 1) > 13) {
                    direction = 4;
                    break;
                }
                if (maskAdd == 3 && sx - (softWidth >> 1) < 4) {
                    direction = 8;
                }
                break;
            case 3:
                direction = 9;
                dir_add = false;
                break;
            case 4:
                direction = 3;
                dir_add = false;
                break;
            case 5:
                if (maskAdd == 0 && sy + (softHeight >> 1) > 13) {
                    direction = 4;
                    break;
                }
                if (maskAdd == 1 && sx - (softWidth >> 1) < 4) {
                    direction = 8;
                    break;
                }
                if (maskAdd == 2 && sy - (softHeight >> 1) < 4) {
                    direction = 1;
                    break;
                }
                if (maskAdd == 3 && sx + (softWidth >> 1) > 13) {
                    direction = 2;
                }
                break;
            case 6:
                if (maskAdd == 0 && sx + (softWidth >> 1) > 13) {
                    direction = 2;
                    break;
                }
                if (maskAdd == 1 && sy + (softHeight >> 1) > 13) {
                    direction = 4;
                    break;
                }
                if (maskAdd == 2 && sx - (softWidth >> 1) < 4) {
                    direction = 8;
                    break;
                }
                if (maskAdd == 3 && sy - (softHeight >> 1) < 4) {
                    direction = 1;
                }
                break;
            case 8:
                direction = 6;
                dir_add = false;
                break;
            case 9:
                direction = 12;
                dir_add = false;
                break;
            default:
                break;
        } //Richtung
        // An AI car with more than 15 wall contacts starts manoeuvre 2 when rightSide is set, else
        // 1, and the count restarts.
        if (direction > 0) {
            if (isAi) {
                hitFrames++;
                if (hitFrames > 15) {
                    hitState = (byte) (rightSide ? 2 : 1); //Zustand
                    hitFrames = 0;
                }
            }
            hitTile(direction, dir_add); //Stoss
        }
        return (byte) direction;
    }

    /**
     * Common hit response: snaps angle to targetAngle, gives player feedback only if more than 5
     * frames passed since frameCount was last cleared, cuts speed by 25% for walls or 15% for soft
     * hits (not at all for a soft hit with crashed set), caps gear at 3 and clears frameCount,
     * which also restarts the turn cadence in update.
     */
    private void resetStep(boolean softwall) {
        angle = targetAngle;
        if (!isAi && frameCount > 5) {
            track.vibrate(200);
            track.playSound(1);
        }
        if (!softwall || softwall && !crashed) {
            speed -= GameUtil.fixedMul(speed, softwall ? decayRate : turnDrag);
            if (gear > 3) {
                gear = 3;
            } //Gang
        }
        frameCount = 0; //Frames
    }

    /**
     * Wall hit: clears crashed so the speed cut always applies, then pushes 12 pixels.
     */
    private void hitTile(int soffX, boolean dir_add) {
        crashed = false; //Zustand
        handleHit(soffX, modeBrake, false, dir_add, (byte) 0); //Stoss
    }

    /**
     * Pushes the car by soffX pixels per set axis bit: modeBack right, modeLeft left, modeStraight
     * down, modeRight up. A player hitting a wall with dir_add, which only comes with a single
     * bit, also turns one step, right or left by bit and heading, past the rate limit via curState
     * 3; a player's soft hit instead takes skidDir as the new heading.
     */
    private void handleHit(int direction, int soffX, boolean softWall, boolean dir_add, byte skidDir) {
        resetStep(softWall);
        if ((direction & modeBack) > 0) {
            shiftX(soffX);
        } else if ((direction & modeLeft) > 0) {
            shiftX(-soffX);
        }
        if ((direction & modeStraight) > 0) {
            shiftY(soffX);
        } else if ((direction & modeRight) > 0) {
            shiftY(-soffX);
        }
        if (!isAi && !softWall && dir_add) {
            int rotate = 0;
            switch (direction) {
                case modeStraight:
                    if (angleIndex < 8) {
                        rotate = 1;
                    } else {
                        rotate = 2;
                    }
                    break;
                case modeLeft:
                    if (angleIndex >= 4 && angleIndex < 12) {
                        rotate = 1;
                    } else {
                        rotate = 2;
                    }
                    break;
                case modeRight:
                    if (angleIndex < 8) {
                        rotate = 2;
                    } else {
                        rotate = 1;
                    }
                    break;
                case modeBack:
                    if (angleIndex >= 4 && angleIndex < 12) {
                        rotate = 2;
                    } else {
                        rotate = 1;
                    }
                    break;
                default:
                    break;
            }
            if (rotate == 1) {
                turnRight(3, false); //Winkelrichtung
            } else {
                turnLeft(3, false);
            } //Winkelrichtung
        } else if (softWall && !isAi) {
            setAngleIndex(skidDir);
        }
    }

    /**
     * Moves by whole pixels, converted to fixed point.
     */
    private void shiftX(int pxOff) //Position
    {
        posX += GameUtil.toFixed(pxOff); //Position
    }

    private void shiftY(int pyOff) //Position
    {
        posY += GameUtil.toFixed(pyOff); //Position
    }
}
