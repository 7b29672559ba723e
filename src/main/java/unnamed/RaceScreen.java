package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Race stage screen: loading screen, steering rounds, note-lane rounds and
 * the result screens.  Resources are loaded on a background thread via run().
 */
public final class RaceScreen extends BaseScreen implements Runnable {

    // =====================================================================
    // Fields
    // =====================================================================

    /** Current race state. */
    public int state;

    /** Current screen action: 1 while racing. */
    private int game;

    // ---- Loading screen ----
    private BvgAnimation loadingBackground;     // loading background animation
    private Image titleImage;                   // stage title image

    private static long loadDelayMs    = 3000;  // minimum loading screen duration in milliseconds
    private long        loadStartTime;          // System.currentTimeMillis() when loading started (<0 = not yet)

    private boolean     raceLoaded;             // set true once the race resources are loaded

    // ---- State machine ----
    private int savedState;                     // state active before the banner state
    private int pausedState = 0;                // state to return to after a pause
    private boolean outOfCodes;                 // set when the stage has no more codes
    private int frameCount;

    // ---- Timer widget state ----
    private int timerMinutes;
    private int timerSeconds;
    private int timerHundredths;

    // ---- Race progress ----
    private int progress;    // elapsed race time
    private int goal;        // stage goal time

    private StageData stage;
    private String message;
    private String[] messageLines;

    private int resultProgress;
    private int resultGoal;

    private int lastCode;                 // last code read from the stage
    private int speed;                    // current speed (gauge value)
    private Image speedIcon;              // speed icon image
    private Image stageIcon;              // stage icon image
    private boolean blinkPhase;

    private BvgAnimation endBackground;   // end_game_bg.bvg

    // ---- Score accumulation ----
    private int roundScore;
    private int finalScore;

    // ---- Steering round ----
    private int initialOffset;    // signed slider offset for the current curve
    private int distance;         // distance driven in the current steering round
    private int distanceGoal;     // distance at which the steering round ends
    private int direction;        // 0 = left, 1 = right
    private int position;         // current slider position (0..maxPosition)
    private int maxPosition;      // slider travel range
    private int carX;             // steering car X position

    // ---- Lane geometry ----
    private int laneWidth = 0;
    private int laneOriginX = 0;
    private int laneEdge1 = 0;
    private int laneEdge2 = 0;
    private int laneEdge3 = 0;
    private int laneEdge4 = 0;
    private int laneEdge5 = 0;

    // ---- Resources ----
    private Image carImage;               // steering car image
    private Image arrowImage;             // steering arrow image
    private boolean blinkOn;              // steering hint blink toggle
    private long phaseStartTime;          // wall-clock ms at steering round start
    private int phaseTicks;               // tick counter for blink toggle

    private boolean perfectHit;           // car is in the centre lane
    private boolean goodHit;              // car is in an inner side lane
    private boolean fairHit;              // car is in an outer side lane
    private boolean badHit;               // car is off the lanes

    private boolean straightMode;         // still in the centre lane since the round began
    private boolean curveMode;            // never left the inner lanes since the round began
    private int perfectCount;             // ticks spent in the centre lane
    private int goodCount;                // ticks spent in an inner side lane
    private int bestStreak;               // longest lane streak this round
    private int streak;                   // current lane streak

    private int straightPoints;           // rounds finished in straight mode
    private int curvePoints;              // rounds finished in curve mode
    private int accumulatedScore;         // score accumulated from steering rounds

    // ---- Note lane ----
    private int[] noteTypes;              // note type per slot
    private int[] noteY;                  // current Y position per note
    private int currentNote;              // index of the current note to judge (-1 = none visible)
    private int lastVisibleNote;          // index of the most recently spawned note
    private int noteSpeedThreshold;       // note timer value at which a new note spawns
    private int noteTimer;                // spawn timer
    private boolean finished;             // set when the current round is over
    private int noteStep;                 // noteY decrement per tick

    private boolean flawlessRound;        // no non-perfect note in the current round
    private int flawlessRounds;           // number of flawless note rounds
    private int bestCombo;
    private int comboCounter;
    private int perfectNotes;
    private int roundBonus;               // score accumulated from note rounds
    private int goodNotes;

    private Image noteImage;              // note frames (3 columns)
    private Image laneImage;              // lane icons (4 columns)

    private boolean perfectFlash;
    private boolean goodFlash;
    private boolean badFlash;
    private boolean missFlash;
    private int flashTicks;

    // ---- Timeouts ----
    private static int TITLE_TIMEOUT = 30;
    private static int END_TIMEOUT = 20;

    // ---- Current background being played ----
    private int phaseType;                // which track/car animation variant to use

    // ---- Background animations ----
    private BvgAnimation curveCarSprite;              // c_lcurve.bvg
    private BvgAnimation straightCarSprite;           // c_straight.bvg
    private BvgAnimation straightCurveCarSprite;      // c_straight_lcurve.bvg
    private BvgAnimation curveTrackSprite;            // t_lcurve.bvg
    private BvgAnimation straightTrackSprite;         // t_straight.bvg
    private BvgAnimation straightCurveTrackSprite;    // t_straight_lcurve.bvg

    // Currently active animations (point to one of the above)
    private BvgAnimation trackSprite;
    private BvgAnimation carSprite;

    // Banner animation
    private BvgAnimation bannerSprite;                // banner.bvg

    // ---- Sprites ----
    private Sprite mainSprite;    // primary car sprite
    private Sprite frontSprite;   // second car sprite during steering rounds
    private Sprite lightSprite;   // traffic-light sprite
    private Image roadImage;
    private Image logoImage;

    private Sprite straightSprite = null;
    private Sprite leftSprite    = null;
    private Sprite rightSprite   = null;
    private Sprite turnSprite    = null;

    // ---- Ground scroll ----
    private Image groundImage;
    private int scrollX;                      // ground scroll X offset
    private int scrollSpeed = 3;              // scroll speed in px/tick (negative for direction=1)

    // Fixed two-frame sequence used for sprite animation
    private static final int[] twoFrames = { 0, 1 };

    // =====================================================================
    // BaseScreen callback overrides
    // =====================================================================

    /**
     * Dispatches a screen action.
     *
     * @param action  new screen mode
     * @param stageId stage to load for action 0
     */
    public final void onEnter(int action, int stageId) {
        // paused stays true while a background load runs; otherwise it is cleared at the end of
        // this method. run() also clears it once loading finishes.
        paused = true;
        game = action;
        switch (game) {
        case 0:
            loadStage(stageId);
            break;
        case 2:
            MIDletController.getInstance().gameScreen.startOverlay(2);
            break;
        case 3:
            // Action 3 resumes: it restores the state saved by pauseGame() and forces game back to
            // racing mode.
            state = pausedState;
            game = 1;
            break;
        case 4:
            restartStage(getStageId());
            break;
        case 5:
            MIDletController.getInstance().gameScreen.startOverlay(7);
            break;
        case 6:
            MIDletController.getInstance().gameScreen.startOverlay(8);
            break;
        case 7:
            MIDletController.getInstance().gameScreen.startOverlay(9);
            break;
        default:
            break;
        }
        if (!running) {
            paused = false;
        }
    }

    /** Loads the loading-screen and race resources. */
    public final void run() {
        // loadStartTime is set to -1 by beginLoad(), so this block runs once per load.
        // drawLoading() shows the plain loading screen until the title resources exist.
        if (loadStartTime < 0) {
            loadingBackground = new BvgAnimation("loading_bg.bvg", 1);
            titleImage = StageData.getTitleImage(getStageId());
            loadStartTime = System.currentTimeMillis();
        }
        // Only actions 0 (load) and 4 (restart) start the race, and game is set to 1 before
        // startRace() so tick() and paint() treat the screen as racing once raceLoaded is set.
        if (game == 0 || game == 4) {
            game = 1;
            startRace();
        }
        paused = false;
    }

    /** Releases the loading-screen resources. */
    public final void unload() {
        titleImage = null;
        loadingBackground.dispose();
        loadingBackground = null;
    }

    /** Called when the other screen takes over; unloads the stage. */
    public final void onLeave(int nextIndex) {
        unloadStage();
    }

    // =====================================================================
    // Lifecycle hooks
    // =====================================================================

    /** Per-frame input handling; drives update() while racing. */
    public final void tick() {
        if (paused) {
            return;
        }
        int view = MIDletController.getInstance().gameScreen.getInputBits(false);
        // State 5 is the paused state; no keys are processed and update() is not called while
        // paused.
        if (game == 1 && state != 5) {
            // Steering rounds read keys with a different flag so held keys keep moving the slider
            // every tick.
            boolean steering = false;
            if (state == 1) {
                steering = true;
            }
            // 0x1000 / 0x4000 pause the race and open the menu
            if (state != 5
                    && state != 7
                    && state != 4
                    && state != 0
                    && ((view & 0x1000) != 0
                        || (view & 0x4000) != 0)) {
                onPause();
                MIDletController.getInstance().gameScreen.startOverlay(2);
            }
            // update() still runs on the frame the pause menu opens, but then sees state 5 and
            // returns straight away.
            update(MIDletController.getInstance().gameScreen.getInputBits(steering));
        }
    }

    /** Paints the loading screen. */
    public final void drawLoading(Graphics g) {
        if (loadStartTime < 0) {
            super.drawLoading(g);
            return;
        }
        int k = getStageId();
        String stageTitle = StageData.getLabel(k);
        String note;
        // The stage name "1" selects the SUFFIX_YES string; any other name selects SUFFIX_NO.
        if (StageData.getDigitsFor(k).equals("1")) {
            note = GameAssets.messages[GameAssets.slot1] + StageData.getDigitsFor(k) + GameAssets.messages[GameAssets.slot2];
        } else {
            note = GameAssets.messages[GameAssets.slot1] + StageData.getDigitsFor(k) + GameAssets.messages[GameAssets.slot4];
        }
        loadingBackground.draw(g);
        g.drawImage(titleImage, 0, 27, Graphics.TOP | Graphics.LEFT);
        super.drawLoading(g);
        // 88 is the horizontal centre of the 176-pixel-wide screen; the title is centred by
        // subtracting half its width.
        BaseScreen.drawText(0, stageTitle, 88 - BaseScreen.measureWidth(0, stageTitle) / 2, 76, Graphics.TOP | Graphics.LEFT, g);
        // The wrapped note starts one line height plus one spacing below the title, which is at y
        // 76.
        int noteY = 76 + (BaseScreen.getLineHeight(0) + BaseScreen.getSpacing(0));
        String[] wrapped = BaseScreen.wrapText(0, note, 154);
        BaseScreen.drawLines(0, wrapped, 10, noteY, 0, wrapped.length, Graphics.TOP | Graphics.LEFT, g);
    }

    /** Paints the race screen. Only runs when {@code paused == false}. */
    public final void paint(Graphics g) {
        if (paused) {
            return;
        }
        switch (game) {
        case 1:
            if (raceLoaded) {
                paintScene(g);
            }
            break;
        default:
            break;
        }
    }

    // =====================================================================
    // Stage lifecycle
    // =====================================================================

    /** Creates the given stage and starts loading it. */
    private void loadStage(int num) {
        // State 8 marks loading in progress; resumeGame() uses it to reload the stage after a
        // pause during loading.
        state = 8;
        stage = new StageData(num);
        // a.dat stays open only for the duration of beginLoad(); the race resources are loaded
        // later on the background thread, which opens it again.
        GameAssets.openResource("a.dat");
        beginLoad();
        GameAssets.closeResource();
        MIDletController.getInstance().gameScreen.clearInput();
    }

    /** Begins the loading phase. */
    private void beginLoad() {
        loadStartTime = -1;
        startThread();
    }

    /** Restarts the specified stage, unloading the current one first. */
    private void restartStage(int stage) {
        // Resources are disposed only when a race has finished loading; otherwise the BvgAnimation
        // fields may still be null.
        if (raceLoaded) {
            unloadStage();
        }
        this.stage = new StageData(stage);
        GameAssets.openResource("a.dat");
        beginLoad();
        GameAssets.closeResource();
    }

    /** Called when the MIDlet is paused. */
    public final void onPause() {
        pauseGame();
    }

    /** Called when the MIDlet is resumed. */
    public final void onResume() {
        resumeGame();
    }

    /** Unloads all race-specific resources. */
    public final void unloadStage() {
        // Every BvgAnimation field is disposed without a null check, so this must only run after
        // startRace() has loaded them.
        state = 0;
        raceLoaded = false;

        messageLines = null;
        stage = null;
        speedIcon = null;
        stageIcon = null;

        carImage = null;
        arrowImage = null;

        noteTypes = null;
        noteY = null;

        noteImage = null;
        laneImage = null;

        endBackground.dispose();
        bannerSprite.dispose();
        curveCarSprite.dispose();
        straightCarSprite.dispose();
        straightCurveCarSprite.dispose();
        endBackground = null;
        bannerSprite = null;
        curveCarSprite = null;
        straightCarSprite = null;
        straightCurveCarSprite = null;

        curveTrackSprite.dispose();
        straightTrackSprite.dispose();
        straightCurveTrackSprite.dispose();
        curveTrackSprite = null;
        straightTrackSprite = null;
        straightCurveTrackSprite = null;

        // trackSprite and carSprite point to one of the six animations already disposed above, so
        // each of them is disposed a second time here.
        trackSprite.dispose();
        carSprite.dispose();
        trackSprite = null;
        carSprite = null;

        mainSprite = null;
        frontSprite = null;
        lightSprite = null;
        groundImage = null;
        roadImage = null;
        logoImage = null;
        straightSprite = null;
        leftSprite = null;
        rightSprite = null;
        turnSprite = null;

        BaseScreen.unloadFont(2);
        BaseScreen.unloadFont(3);

        GameAssets.clearImageCache();
    }

    /** Returns the id of the currently loaded stage. */
    public final int getStageId() {
        return stage.levelIndex;
    }

    // =====================================================================
    // Resource loading
    // =====================================================================

    /** Loads all race resources, resets the race and enters state 0. */
    public final void startRace() {
        stage.load();
        GameAssets.openResource("a.dat");
        loadTrackSprites();
        loadImages();
        GameAssets.closeResource();
        outOfCodes = false;
        message = null;
        lastCode = 0;
        speed = 0;
        distance = 0;
        progress = 0;
        goal = 0;
        timerMinutes = 0;
        timerSeconds = 0;
        timerHundredths = 0;
        straightPoints = 0;
        curvePoints = 0;
        flawlessRounds = 0;
        accumulatedScore = 0;
        roundBonus = 0;
        roundScore = 0;
        finalScore = 0;
        BaseScreen.ensureFont(2, true);
        BaseScreen.ensureFont(3, true);
        // Keep the loading screen up for at least loadDelayMs
        while (System.currentTimeMillis() - loadStartTime < loadDelayMs) {
            // busy wait
        }
        // setState(0) must come before raceLoaded is set, so paint() never sees the sprites before
        // they are selected.
        setState(0);
        raceLoaded = true;
    }

    /** Enters the given state and configures its animations. */
    private void setState(int nextState) {
        // Every state change restarts the per-state frame counter that timeouts and blinking rely
        // on.
        frameCount = 0;
        blinkPhase = false;
        switch (nextState) {
        case 0:
            MIDletController.getSound().stop();
            resultProgress = 0;
            resultGoal = 0;
            goal = GameAssets.getBestLap(getStageId());
            progress = 0;
            message = null;
            phaseType = 0;
            speed = 80;
            messageLines = BaseScreen.wrapText(0, GameAssets.messages[GameAssets.slot14], 168);
            stageIcon = stage.nextFrame();
            // Lane geometry: base 52 + 5 x 10 spacing
            laneWidth = 10;
            laneOriginX = 52;
            laneEdge1 = laneOriginX + laneWidth;
            laneEdge2 = laneEdge1 + laneWidth;
            laneEdge3 = laneEdge2 + laneWidth;
            laneEdge4 = laneEdge3 + laneWidth;
            laneEdge5 = laneEdge4 + laneWidth;
            badHit = false;
            fairHit = false;
            goodHit = false;
            perfectHit = false;
            badFlash = false;
            goodFlash = false;
            perfectFlash = false;
            missFlash = false;
            break;
        case 1:
            // Steering round
            distanceGoal = stage.getLimit();
            distance = 0;
            finished = false;
            perfectHit = false;
            goodHit = false;
            fairHit = false;
            badHit = false;
            phaseTicks = 0;
            phaseStartTime = System.currentTimeMillis();
            direction = stage.getFlag();
            // The stored offset is negated for right turns; its magnitude sets both the start
            // position (mid-travel) and the travel range. For example, offset 20 gives position 20
            // in a range of 0..40.
            initialOffset = direction == 0 ? StageData.getOffset(stage.getLastIndex()) : -StageData.getOffset(stage.getLastIndex());
            position = Math.abs(initialOffset);
            maxPosition = 2 * Math.abs(initialOffset);
            carX = 88;
            roundScore = 0;
            straightMode = true;
            curveMode = true;
            streak = 0;
            bestStreak = 0;
            perfectCount = 0;
            goodCount = 0;
            // Left curves use phase 1 and right curves phase 2, the same curve animations
            // mirrored.
            phaseType = direction == 0
                    ? 1
                    : 2;
            speed = 80;
            break;
        case 2:
            // Note-lane round
            finished = false;
            perfectFlash = false;
            goodFlash = false;
            badFlash = false;
            missFlash = false;
            flashTicks = 0;
            initNotes();
            roundScore = 0;
            flawlessRound = true;
            comboCounter = 0;
            bestCombo = 0;
            goodNotes = 0;
            perfectNotes = 0;
            speed = 80;
            phaseType = 0;
            break;
        case 3:
            if (stage.advance()) {
                stageIcon = stage.nextFrame();
                int ch = stage.getKind();
                // Code 0x7e means the next round is a note-lane round; any other code is a
                // steering round with a new direction.
                if (ch == 0x7e) {
                    // 0x7e starts a note-lane round
                    phaseType = direction == 0
                            ? 5
                            : 6;
                    speed = 80;
                } else {
                    direction = stage.getFlag();
                    // The straight-to-curve animation is chosen only after a note round; after a
                    // steering round phaseType keeps its curve value.
                    if (state == 2) {
                        phaseType = direction == 0
                                ? 3
                                : 4;
                        speed = 80;
                    }
                }
                // updateTransition() reads lastCode to choose between a steering round and a
                // note round.
                lastCode = ch;
            } else {
                // No more codes: the stage is over
                outOfCodes = true;
            }
            break;
        case 4:
            resultProgress = progress;
            resultGoal = goal;
            saveScore();
            break;
        case 6:
            // savedState is read by updateBanner() and advanceTimer(). The value 0 means the
            // banner follows the briefing, not the last round.
            savedState = state;
            break;
        case 7:
            int topGoal = GameAssets.getDefaultLapTime(getStageId());
            // progress below goal means the goal time was beaten. The time is saved and, if this
            // goal equals the stage's top goal, the unlock text is shown.
            if (progress < goal) {
                MIDletController.getSound().play(1);
                GameAssets.setBestLap(getStageId(), progress);
                if (goal == topGoal) {
                    message = StageData.unlockNextTrack();
                }
            }
            break;
        default:
            break;
        }
        // state is assigned only after the switch, so the cases above still see the previous state
        // (see case 3).
        state = nextState;
        // setupSprites() depends on the new state, phaseType and direction, so it must run after
        // they are set.
        setupSprites(1);
    }

    // =====================================================================
    // Note lane initialization.
    // =====================================================================

    /** Initializes the note lane from the stage notes. */
    private void initNotes() {
        currentNote = 0;
        lastVisibleNote = 0;
        noteSpeedThreshold = 55;
        noteTimer = 0;
        noteStep = 6;
        noteTypes = stage.getPayload();
        noteY = new int[noteTypes.length];
        for (int i = 0; i < noteY.length; i++) {
            // Every note starts at y 125, below the lane. It moves up by noteStep each tick while
            // it lies between currentNote-1 and lastVisibleNote.
            noteY[i] = 125;
        }
    }

    /** Adds the score of the finished round. */
    private void addRoundScore() {
        switch (state) {
        case 1:
            // Each steering tick in the centre or inner lanes scores 2, plus 2 per tick of the
            // best streak.
            roundScore = perfectCount * 2 + goodCount * 2 + bestStreak * 2;
            accumulatedScore += roundScore;
            return;
        case 2:
            roundScore = perfectNotes * 2 + goodNotes * 2 + bestCombo * 2;
            roundBonus += roundScore;
            break;
        default:
            break;
        }
    }

    /** Computes the final score and hands it to the score sender. */
    private void saveScore() {
        // The base score is twice the time left under the stage length. A slow race makes it
        // negative, and that is clamped below.
        int base = (StageData.getTiming(stage.levelIndex) - progress) * 2;
        int levelBonus = flawlessRounds * 2;
        finalScore = base + straightPoints * 2 + levelBonus + (accumulatedScore + roundBonus);
        // The total is clamped to zero so a slow race never sends a negative score.
        if (finalScore < 0) {
            finalScore = 0;
        }
        ScoreSender.setScore(finalScore);
        ScoreSender.setLevel(getStageId());
    }

    /** Selects the track/car animations and car sprites for the current state. */
    private void setupSprites(int val) {
        // The catch covers IllegalArgumentException thrown by Sprite frame, sequence or transform
        // calls.
        try {
        setScrollSpeed(3);
        int trackSpeed = val;
        int carSpeed = val;
        boolean reverse = false;
        boolean flip = false;
        switch (phaseType) {
        case 0:
            trackSprite = straightTrackSprite;
            carSprite = straightCarSprite;
            break;
        case 1:
            trackSprite = curveTrackSprite;
            carSprite = curveCarSprite;
            break;
        case 2:
            trackSprite = curveTrackSprite;
            carSprite = curveCarSprite;
            reverse = true;
            flip = true;
            break;
        case 3:
            trackSprite = straightCurveTrackSprite;
            carSprite = straightCurveCarSprite;
            // Straight-to-curve phases play the track at double speed.
            trackSpeed = val * 2;
            break;
        case 4:
            trackSprite = straightCurveTrackSprite;
            carSprite = straightCurveCarSprite;
            trackSpeed = val * 2;
            reverse = true;
            flip = true;
            break;
        case 5:
            trackSprite = straightCurveTrackSprite;
            carSprite = straightCurveCarSprite;
            trackSpeed = val * 2;
            break;
        case 6:
            trackSprite = straightCurveTrackSprite;
            carSprite = straightCurveCarSprite;
            trackSpeed = val * 2;
            reverse = true;
            flip = true;
            break;
        default:
            break;
        }
        trackSprite.speed = trackSpeed;
        carSprite.speed = carSpeed;
        trackSprite.setFlipped(reverse);
        carSprite.setFlipped(flip);
        switch (phaseType) {
        case 5:
        case 6:
            // Phases 5 and 6 play the straight-to-curve animations backwards, from curve back to
            // straight.
            trackSprite.setReverse(true);
            carSprite.setReverse(true);
            break;
        default:
            trackSprite.setReverse(false);
            carSprite.setReverse(false);
            break;
        }
        boolean straightFlipOverride = false;
        // When the state has no case here, mainSprite keeps its previous sprite.
        switch (state) {
        case 0:
        case 2:
        case 6:
        case 7:
            mainSprite = straightSprite;
            lightSprite.setFrame(0);
            break;
        case 1:
            if (direction == 1) {
                lightSprite.setTransform(Sprite.TRANS_NONE);
                frontSprite = leftSprite;
                mainSprite = rightSprite;
                frontSprite.setTransform(Sprite.TRANS_NONE);
                mainSprite.setTransform(Sprite.TRANS_NONE);
                frontSprite.setFrameSequence(twoFrames);
                lightSprite.setFrame(2);
            } else if (direction == 0) {
                frontSprite = rightSprite;
                mainSprite = leftSprite;
                frontSprite.setTransform(Sprite.TRANS_NONE);
                mainSprite.setTransform(Sprite.TRANS_NONE);
                frontSprite.setTransform(Sprite.TRANS_MIRROR);
                lightSprite.setTransform(Sprite.TRANS_MIRROR);
                frontSprite.setFrameSequence(twoFrames);
                lightSprite.setFrame(2);
                // For left turns the main sprite is mirrored after the common transform reset
                // below.
                straightFlipOverride = true;
            }
            frontSprite.setPosition(128, 176);
            break;
        case 3:
            lightSprite.setFrame(1);
            mainSprite = turnSprite;
            mainSprite.setTransform(Sprite.TRANS_NONE);
            if (direction == 0) {
                lightSprite.setTransform(Sprite.TRANS_MIRROR);
                straightFlipOverride = true;
            } else {
                lightSprite.setTransform(Sprite.TRANS_NONE);
            }
            break;
        case 4:
            mainSprite = straightSprite;
            lightSprite.setFrame(0);
            break;
        default:
            break;
        }
        mainSprite.setPosition(0, 176);
        mainSprite.setFrameSequence(twoFrames);
        if (straightFlipOverride) {
            mainSprite.setTransform(Sprite.TRANS_MIRROR);
        } else {
            mainSprite.setTransform(Sprite.TRANS_NONE);
        }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /** Pauses the race (state 5), remembering the state to resume. */
    public final void pauseGame() {
        if (state != 5) {
            pausedState = state;
            state = 5;
        }
    }

    /** Resumes the race from a paused state. */
    public final void resumeGame() {
        state = pausedState;
        // Resuming mid-race reopens screen 2 (the pause menu) instead of continuing directly,
        // unless a race menu is still open.
        if (!MIDletController.getInstance().gameScreen.overlayActive && (state == 6 || state == 1
                || state == 2 || state == 3)) {
            MIDletController.getInstance().gameScreen.startOverlay(2);
        }
        // Paused while still loading: once that load has ended, reload the stage as action 4 does
        if (state == 8) {
            try {
                if (thread != null) {
                    thread.join();
                }
            } catch (InterruptedException e) {
            }
            onEnter(4, -1);
        }
    }

    // =====================================================================
    // Per-frame update
    // =====================================================================

    /**
     * Advances the race one frame.
     *
     * @param view  key state bits
     */
    public final void update(int view) {
        // Once the codes run out, the banner is entered, unless the race is already in the banner,
        // result or goal-message state.
        if (outOfCodes && state != 6 && state != 4
                && state != 7) {
            setState(6);
        }
        advanceSprites();
        advanceTimer();
        trackSprite.advance();
        // carSprite.advance() returns true when the car animation finishes; the transition
        // state uses this to start the next round.
        boolean countDone = carSprite.advance();
        switch (state) {
        case 0:
            updateTitle(view);
            return;
        case 1:
            updateSteering(view);
            return;
        case 2:
            updateRoundPlay(view);
            return;
        case 3:
            updateTransition(view, countDone);
            return;
        case 4:
            updateResult(view);
            return;
        case 5:
            return;
        case 6:
            updateBanner();
            return;
        case 7:
            updateMessage(view);
            break;
        default:
            break;
        }
    }

    /** Loads the track, car, banner and end-screen animations. */
    private void loadTrackSprites() {
        straightTrackSprite = new BvgAnimation("t_straight.bvg", 4);
        curveTrackSprite = new BvgAnimation("t_lcurve.bvg", 4);
        straightCurveTrackSprite = new BvgAnimation("t_straight_lcurve.bvg", 4);
        straightCarSprite = new BvgAnimation("c_straight.bvg", 4);
        curveCarSprite = new BvgAnimation("c_lcurve.bvg", 4);
        straightCurveCarSprite = new BvgAnimation("c_straight_lcurve.bvg", 4);
        bannerSprite = new BvgAnimation("banner.bvg", 2);
        endBackground = new BvgAnimation("end_game_bg.bvg", 1);
    }

    /** State 0: briefing; any key or a timeout shows the banner. */
    private void updateTitle(int key) {
        frameCount++;
        if (key != 0 || frameCount > TITLE_TIMEOUT) {
            setState(6);
        }
    }

    /** State 2: note-lane round. */
    private void updateRoundPlay(int view) {
        if (finished) {
            // The round ends only after a pending perfect, good, bad or miss flash has cleared.
            if (!perfectFlash && !goodFlash && !badFlash && !missFlash) {
                blinkPhase = !blinkPhase;
                frameCount++;
                // The round closes on the fifth waiting tick, so the finish blink is seen before
                // the transition.
                if (frameCount % 5 == 0) {
                    if (flawlessRound) {
                        flawlessRounds++;
                    }
                    MIDletController.getSound().play(4);
                    addRoundScore();
                    setState(3);
                }
            }
        } else {
            updateNoteHits(view);
            // Speed is kept within 60..360 before the spawn interval is chosen.
            if (speed > 360) {
                speed = 360;
            } else if (speed < 60) {
                speed = 60;
            }
            // Faster speed spawns notes more often
            if (speed >= 0) {
                if (speed <= 130) {
                    noteSpeedThreshold = 55;
                } else if (speed <= 200) {
                    noteSpeedThreshold = 45;
                } else if (speed <= 270) {
                    noteSpeedThreshold = 35;
                } else if (speed <= 330) {
                    noteSpeedThreshold = 25;
                } else {
                    noteSpeedThreshold = 20;
                }
            }
        }
        // Move the visible notes up
        if (currentNote >= 0) {
            // One note before the current one keeps moving so a just-judged note can scroll out.
            int startSlot = currentNote > 0
                    ? currentNote - 1
                    : currentNote;
            for (int i = startSlot; i <= lastVisibleNote; i++) {
                noteY[i] -= noteStep;
            }
        }
        // noteTimer grows by noteStep (6) each tick. At speed up to 130, with threshold 55, a note
        // spawns every 10 ticks; above 330 (threshold 20) every 4 ticks.
        noteTimer += noteStep;
        // Flashes are cleared after 5 ticks
        if (perfectFlash || goodFlash
                || badFlash || missFlash) {
            flashTicks++;
            if (flashTicks > 4) {
                perfectFlash = false;
                goodFlash = false;
                badFlash = false;
                missFlash = false;
                flashTicks = 0;
            }
        }
    }

    /** State 1: steering round. */
    private void updateSteering(int view) {
        scrollGround();
        if (finished) {
            perfectHit = false;
            goodHit = false;
            fairHit = false;
            badHit = false;
            blinkPhase = !blinkPhase;
            frameCount++;
            if (frameCount % 5 == 0) {
                if (straightMode) {
                    straightPoints++;
                } else if (curveMode) {
                    curvePoints++;
                }
                MIDletController.getSound().play(4);
                addRoundScore();
                setState(3);
            }
        } else {
            // Turning right: holding any of these keys moves the slider right, and releasing it
            // drifts it back left. Turning left uses the mirrored keys.
            if (direction == 1) {
                if ((view & 0x200000) != 0
                        || (view & 0x40000) != 0
                        || (view & 0x20) != 0) {
                    position++;
                } else {
                    position--;
                }
            } else if ((view & 0x10000) != 0
                    || (view & 0x80000) != 0
                    || (view & 0x4) != 0) {
                position--;
            } else {
                position++;
            }
            if (position > maxPosition) {
                position = maxPosition;
            } else if (position < 0) {
                position = 0;
            }
            // The slider range 0..maxPosition maps to carX 52..124, which spans the lanes. For
            // example, at mid-travel carX = 36 + 52 = 88, the centre lane.
            carX = position * 72 / maxPosition;
            carX += 52;
            int lane = getLaneIndex();
            applyHitResult(lane);
            // Distance grows by speed/20 per tick: 10 at speed 200, 4 at speed 80. Staying in the
            // centre lane finishes the round sooner.
            distance += speed / 20;
            int carPos;
            if (direction == 1) {
                // The track and car animations are shifted opposite the car so the view follows
                // the slider.
                carPos = position * 280 / maxPosition - 171;
            } else {
                carPos = position * 280 / maxPosition - 280 + 109;
            }
            trackSprite.offsetX = -carPos;
            carSprite.offsetX = -carPos;
            if (distance >= distanceGoal) {
                finished = true;
            }
        }
        updateBlink();
    }

    /** Toggles the steering hint every other tick during the first two seconds. */
    private void updateBlink() {
        long now = System.currentTimeMillis();
        phaseTicks++;
        // The hint blinks for the first two seconds of wall-clock time, then stays hidden.
        boolean blinkEnabled = now - phaseStartTime <= 2000;
        if (blinkEnabled) {
            if (phaseTicks % 2 == 0) {
                blinkOn = !blinkOn;
            }
        } else {
            resetBlink();
        }
    }

    /** Hides the steering hint. */
    private void resetBlink() {
        blinkOn = false;
    }

    /** State 3: transition; starts the next round when the car animation ends. */
    private void updateTransition(int view, boolean done) {
        scrollGround();
        if (done) {
            if (lastCode == 0x7e) {
                setState(2);
            } else {
                setState(1);
            }
        }
    }

    /** State 4: result screen; any key saves and leaves. */
    private void updateResult(int view) {
        frameCount++;
        // Any key plays an effect and saves a beaten time, but the state does not change here.
        if (view != 0) {
            MIDletController.getInstance().gameScreen.queueState(1, 7, -1);
            int bestScore = GameAssets.getBestLap(getStageId());
            if (progress < bestScore) {
                GameAssets.setBestLap(getStageId(), progress);
            }
            GameAssets.saveRecords();
        }
    }

    /** State 6: banner; picks the next state when the banner ends. */
    private void updateBanner() {
        // The banner's own animation end decides the next state. From the briefing it goes to a
        // note round; afterwards to the goal message if the goal was beaten, else to the results.
        if (bannerSprite.advance()) {
            if (savedState == 0) {
                setState(2);
            } else if (progress < goal) {
                setState(7);
            } else {
                setState(4);
            }
        }
    }

    /** State 7: goal beaten message; any key or a timeout shows the results. */
    private void updateMessage(int view) {
        frameCount++;
        if (view != 0 || frameCount > END_TIMEOUT) {
            setState(4);
        }
    }

    // =====================================================================
    // Note-lane logic
    // =====================================================================

    /** Spawns notes and judges the current note against the pressed key. */
    private void updateNoteHits(int view) {
        boolean advance = false;
        // A new note spawns only when the timer reaches the threshold and notes remain. If no note
        // was waiting to be judged, it becomes the current note.
        if (lastVisibleNote < noteTypes.length - 1 && noteTimer >= noteSpeedThreshold) {
            lastVisibleNote++;
            if (currentNote == -1) {
                currentNote = lastVisibleNote;
            }
            noteTimer = 0;
        }
        if (currentNote >= 0) {
            int y = noteY[currentNote];
            int quality = 3;
            // y below 65 means the note passed the hit zone, so it counts as missed.
            if (y < 65) {
                // Note scrolled past the hit zone
                advance = true;
                registerHit(4);
            } else {
                int keyCode = 0;
                if ((view & 0x10000) != 0
                        || (view & 0x40000) != 0
                        || (view & 0x80000) != 0
                        || (view & 0x200000) != 0) {
                    // The hit window is y 65..106. Within it, y below 71 is perfect, 71..76 is
                    // good, and 77 or more is bad. A wrong key gives no result and the note keeps
                    // moving.
                    if (y >= 65 && y < 65 + 42) {
                        keyCode = getInputLane(view);
                        if (keyCode == noteTypes[currentNote]) {
                            advance = true;
                            if (y < 71) {
                                quality = 0;
                            } else if (y >= 71 && y < 77) {
                                quality = 1;
                            } else if (y >= 77) {
                                quality = 3;
                            }
                            // A hit note is moved off screen to y -1, so it is no longer drawn.
                            noteY[currentNote] = -1;
                            registerHit(quality);
                        }
                    }
                }
            }
            if (advance) {
                currentNote++;
                if (currentNote >= noteTypes.length) {
                    finished = true;
                } else if (currentNote > lastVisibleNote) {
                    // If no spawned note remains, -1 means the next spawn becomes current.
                    currentNote = -1;
                }
            }
        }
    }

    /** Applies the effects of a judged note (0 perfect, 1 good, 3 bad, 4 missed). */
    private void registerHit(int result) {
        int sound = -1;
        perfectFlash = false;
        goodFlash = false;
        badFlash = false;
        missFlash = false;
        flashTicks = 0;
        int sLow;
        int sHigh;
        if (result == 0) {
            perfectNotes++;
            comboCounter++;
            if (comboCounter > bestCombo) {
                bestCombo = comboCounter;
            }
            sHigh = 60;
            sLow = 60;
            perfectFlash = true;
            sound = 3;
        } else {
            // A good, bad or missed note breaks the flawless round and the combo.
            flawlessRound = false;
            comboCounter = 0;
            if (result == 4) {
                sHigh = -60;
                sLow = -60;
                missFlash = true;
            } else if (result == 3) {
                sHigh = -60;
                sLow = -40;
                badFlash = true;
            } else {
                goodNotes++;
                sHigh = -40;
                sLow = 40;
                goodFlash = true;
                sound = 3;
            }
        }
        // Above speed 330 the penalty or bonus changes: a good note slows the car instead of
        // speeding it up.
        if (speed > 330) {
            speed += sHigh;
        } else {
            speed += sLow;
        }
        // sound stays -1 for bad and missed notes.
        MIDletController.getSound().play(sound);
    }

    /** Determines which lane the car is in based on carX (0 centre .. 3 off). */
    private int getLaneIndex() {
        int c = 3;
        int x = carX;
        // The lane ranges are inclusive at both ends, so a carX on an edge (e.g. 82) falls in the
        // centre lane, which is tested first.
        if (x >= laneEdge3 && x <= laneEdge3 + laneWidth) {
            c = 0;
        } else if ((x >= laneEdge4 && x <= laneEdge4 + laneWidth)
                || (x >= laneEdge2 && x <= laneEdge2 + laneWidth)) {
            c = 1;
        } else if ((x >= laneEdge5 && x <= laneEdge5 + laneWidth)
                || (x >= laneEdge1 && x <= laneEdge1 + laneWidth)) {
            c = 2;
        }
        return c;
    }

    /** Applies the effects of the lane the car is in. */
    private void applyHitResult(int pos) {
        perfectHit = false;
        goodHit = false;
        fairHit = false;
        badHit = false;
        if (pos == 3) {
            // Leaving the lanes ends both straight mode and curve mode and drops the speed to 80.
            straightMode = false;
            curveMode = false;
            streak = 0;
            speed = 80;
            MIDletController.getSound().play(2);
            badHit = true;
        } else if (pos == 2) {
            // An outer lane ends straight mode and curve mode; the inner lanes keep curve mode.
            straightMode = false;
            curveMode = false;
            streak = 0;
            speed = 120;
            fairHit = true;
        } else if (pos == 1) {
            straightMode = false;
            goodCount++;
            streak++;
            if (streak > bestStreak) {
                bestStreak = streak;
            }
            speed = 160;
            goodHit = true;
        } else {
            perfectCount++;
            streak++;
            if (streak > bestStreak) {
                bestStreak = streak;
            }
            speed = 200;
            perfectHit = true;
        }
    }

    /** Maps the pressed key to a note type, or -1. */
    private int getInputLane(int view) {
        int result = -1;
        // The key bits map to note types 1, 3, 4 and 6, the values compared with noteTypes.
        if ((view & 0x10000) != 0) {
            result = 1;
        } else if ((view & 0x40000) != 0) {
            result = 3;
        } else if ((view & 0x80000) != 0) {
            result = 4;
        } else if ((view & 0x200000) != 0) {
            result = 6;
        }
        return result;
    }

    // =====================================================================
    // Drawing
    // =====================================================================

    /** Paints all visible elements for the current state. */
    public final void paintScene(Graphics g) {
        paintBackdrop(g);
        trackSprite.draw(g);
        carSprite.draw(g);
        paintGroundScroll(g);
        paintHud(g);
        if (state != 6) {
            paintCars(g);
        }
        switch (state) {
        case 0:
            paintTitle(g);
            break;
        case 1:
            paintStatus(g);
            paintSteering(g);
            break;
        case 2:
            paintStatus(g);
            paintNoteLane(g);
            break;
        case 4:
            paintResults(g);
            break;
        case 6:
            paintBanner(g);
            break;
        case 7:
            paintMessage(g);
            break;
        default:
            break;
        }
        // The banner is drawn below the cars
        if (state == 6) {
            paintCars(g);
        }
    }

    /** Paints the stage briefing. */
    private void paintTitle(Graphics g) {
        endBackground.draw(g);
        BaseScreen.drawText(0, StageData.getAltLabel(getStageId()), 88, 7, Graphics.TOP | Graphics.HCENTER, g);
        BaseScreen.drawLines(0, messageLines, 88, 53, 0,
                messageLines.length, Graphics.TOP | Graphics.HCENTER, g);
    }

    /** Draws the note lane background, lane icons and notes. */
    private void paintNoteLane(Graphics g) {
        if (perfectFlash && flashTicks % 2 == 0) {
            g.setColor(5288960);
        } else if (goodFlash && flashTicks % 2 == 0) {
            g.setColor(16757760);
        } else if (badFlash && flashTicks % 2 == 0) {
            g.setColor(14486031);
        } else if (missFlash && flashTicks % 2 == 0) {
            g.setColor(9474192);
        } else {
            g.setColor(12903163);
        }
        g.fillRect(0, 64, 176, 19);
        GameAssets.drawTransformedImage(g, laneImage, 0, 0, 17, 17, Sprite.TRANS_NONE, 22, 65, Graphics.TOP | Graphics.LEFT);
        GameAssets.drawTransformedImage(g, laneImage, 17, 0, 17, 17, Sprite.TRANS_NONE, 60, 65, Graphics.TOP | Graphics.LEFT);
        GameAssets.drawTransformedImage(g, laneImage, 34, 0, 17, 17, Sprite.TRANS_NONE, 98, 65, Graphics.TOP | Graphics.LEFT);
        GameAssets.drawTransformedImage(g, laneImage, 51, 0, 17, 17, Sprite.TRANS_NONE, 136, 65, Graphics.TOP | Graphics.LEFT);
        if (currentNote >= 0) {
            int frameHeight = noteImage.getHeight();
            int frameWidth = noteImage.getWidth() / 3;
            for (int i = currentNote > 0 ? currentNote - 1 : currentNote; i <= lastVisibleNote; i++) {
                int ty = noteY[i];
                int noteID;
                // Note type 5 is never drawn, and notes above y 53 are hidden.
                if ((noteID = noteTypes[i]) != 5 && ty >= 53) {
                    // Frame: faded near the edges of the visible area
                    int frameX = 30;
                    int x = 0;
                    int transform = Sprite.TRANS_NONE;
                    // Near the lane edges a note uses the faded frames: frame 15 within 6 pixels
                    // of either edge, frame 0 beyond them.
                    if (ty < 119 && (ty < 53 || ty >= 59)) {
                        if ((ty >= 113 && ty < 119)
                                || (ty >= 59 && ty < 65)) {
                            frameX = 15;
                        }
                    } else {
                        frameX = 0;
                    }
                    // Each note type has its own column x and rotation, matching the lane icons
                    // drawn above.
                    switch (noteID) {
                    case 1:
                        transform = Sprite.TRANS_MIRROR;
                        x = 23;
                        break;
                    case 3:
                        transform = Sprite.TRANS_NONE;
                        x = 137;
                        break;
                    case 4:
                        transform = Sprite.TRANS_ROT180;
                        x = 61;
                        break;
                    case 6:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        x = 99;
                        break;
                    default:
                        break;
                    }
                    GameAssets.drawTransformedImage(g, noteImage, frameX, 0, frameWidth, frameHeight, transform, x, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** Draws the steering arrows, the car and the blinking key hint. */
    private void paintSteering(Graphics g) {
        // The hint circle is 24 pixels wide and sits 12 pixels outside the arrows drawn on either
        // side of the centre.
        int leftArrowX = 88 - arrowImage.getWidth() - 12 - 24;
        int rightArrowX = 88 + arrowImage.getWidth() + 12;
        int arrowY = 88 + arrowImage.getHeight() / 2 - 12;
        int textY = arrowY + 12 - BaseScreen.getLineHeight(0) / 2;

        g.drawImage(arrowImage, 88 - arrowImage.getWidth(), 88, Graphics.TOP | Graphics.LEFT);
        GameAssets.drawTransformedImage(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR, 88, 88,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(carImage, carX, 84, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(3633563);
        if (blinkOn) {
            if (direction == 0) {
                g.fillArc(leftArrowX, arrowY, 24, 24, 0, 360);
                BaseScreen.drawText(0, "4", leftArrowX + 12
                        - BaseScreen.getCharWidth(0, '4') / 2, textY,
                        Graphics.TOP | Graphics.LEFT, g);
                return;
            }
            g.fillArc(rightArrowX, arrowY, 24, 24, 0, 360);
            BaseScreen.drawText(0, "6", rightArrowX + 12
                    - BaseScreen.getCharWidth(0, '6') / 2, textY,
                    Graphics.TOP | Graphics.LEFT, g);
        }
    }

    /** Paints the result screen. */
    private void paintResults(Graphics g) {
        endBackground.draw(g);
        BaseScreen.drawText(0, StageData.getAltLabel(getStageId()), 88, 7, Graphics.TOP | Graphics.HCENTER, g);
        BaseScreen.drawText(0, GameAssets.messages[GameAssets.slot23] + stage.bucketOf(getStageId(), progress), 88, 31, Graphics.TOP | Graphics.HCENTER, g);
        BaseScreen.drawText(0, GameAssets.messages[GameAssets.slot12] + GameAssets.formatTime(resultProgress), 88, 51, Graphics.TOP | Graphics.HCENTER, g);
        BaseScreen.drawText(0, GameAssets.messages[GameAssets.slot16] + GameAssets.formatTime(resultGoal), 88, 71, Graphics.TOP | Graphics.HCENTER, g);
        BaseScreen.drawText(0, GameAssets.messages[GameAssets.slot18] + finalScore, 88, 91, Graphics.TOP | Graphics.HCENTER, g);
    }

    /** State 7: paints the blinking goal message and the optional unlock text. */
    private void paintMessage(Graphics g) {
        endBackground.draw(g);
        BaseScreen.drawText(0, StageData.getAltLabel(getStageId()), 88, 7, Graphics.TOP | Graphics.HCENTER, g);
        if (frameCount % 2 == 0) {
            BaseScreen.drawText(0, GameAssets.messages[GameAssets.slot17], 88, 41, Graphics.TOP | Graphics.HCENTER, g);
        }
        if (message != null) {
            String[] wrapped = BaseScreen.wrapText(0, message + GameAssets.messages[GameAssets.slot15], 171);
            BaseScreen.drawLines(0, wrapped, 88, 61, 0,
                    wrapped.length, Graphics.TOP | Graphics.HCENTER, g);
        }
    }

    /** Paints the banner animation. */
    private void paintBanner(Graphics g) {
        bannerSprite.draw(g);
    }

    /** Loads the race images and builds the car and light sprites. */
    private void loadImages() {
        speedIcon = GameAssets.getImage(12);
        arrowImage = GameAssets.getImage(13);
        carImage = GameAssets.getImage(14);
        noteImage = GameAssets.getImage(15);
        laneImage = GameAssets.getImage(16);
        groundImage = StageData.getGroundImage(getStageId());
        roadImage = GameAssets.getImage(7);
        logoImage = GameAssets.getImage(46);
        Image sprites = GameAssets.getImage(8);
        lightSprite = new Sprite(sprites, sprites.getWidth() / 3, sprites.getHeight());
        lightSprite.setPosition(47, 177);
        lightSprite.setFrameSequence(new int[] { 0, 1, 2 });
        Image straight = GameAssets.getImage(6);
        int straightHeight = straight.getHeight();
        straightSprite = new Sprite(straight, straight.getWidth() / 2, straightHeight);
        Image left = GameAssets.getImage(10);
        int leftHeight = left.getHeight();
        leftSprite = new Sprite(left, left.getWidth() / 2, leftHeight);
        Image right = GameAssets.getImage(11);
        int rightHeight = right.getHeight();
        rightSprite = new Sprite(right, right.getWidth() / 2, rightHeight);
        Image turn = GameAssets.getImage(9);
        int turnHeight = turn.getHeight();
        turnSprite = new Sprite(turn, turn.getWidth() / 2, turnHeight);
    }

    // =====================================================================
    // Ground scroll
    // =====================================================================

    /** Paints the horizontally scrolling ground image twice to cover the wrap. */
    private void paintGroundScroll(Graphics g) {
        int groundY = 160 - groundImage.getHeight();

        GameAssets.drawTransformedImage(g, groundImage, 0, 0,
                groundImage.getWidth(), groundImage.getHeight(),
                Sprite.TRANS_NONE, scrollX, groundY, Graphics.TOP | Graphics.RIGHT);
        // The ground is drawn twice, anchored by its right edge and by its left edge at
        // scrollX, so the wrap leaves no gap.
        if (scrollX < 176) {
            GameAssets.drawTransformedImage(g, groundImage, 0, 0,
                    groundImage.getWidth(), groundImage.getHeight(),
                    Sprite.TRANS_NONE, scrollX, groundY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Paints the car sprites, the road, the logo and the traffic light. */
    private void paintCars(Graphics g) {
        // The result of this test: the steering and transition states paint their own right-hand
        // car here, and every other state paints a mirrored main sprite.
        if (state != 2 && state != 0
                && state != 4 && state != 7
                && state != 5 && state != 6) {
            if (state == 1) {
                frontSprite.paint(g);
            } else if (state == 3) {
                int left;
                int right;
                if (direction == 0) {
                    left = 1;
                    right = 0;
                } else {
                    left = 0;
                    right = 1;
                }
                mainSprite.setFrame(right);
                mainSprite.setPosition(128, 176);
                mainSprite.paint(g);
                // The frame is switched back so the left-hand car drawn below shows the other
                // frame.
                mainSprite.setFrame(left);
            }
        } else {
            // Mirrored copy of the main sprite on the right
            mainSprite.setTransform(Sprite.TRANS_MIRROR);
            mainSprite.setPosition(128, 176);
            mainSprite.paint(g);
            mainSprite.setTransform(Sprite.TRANS_NONE);
        }
        mainSprite.setPosition(0, 176);
        mainSprite.paint(g);
        int roadH = roadImage.getHeight();
        GameAssets.drawTransformedImage(g, roadImage, 0, 0,
                roadImage.getWidth(), roadH, Sprite.TRANS_NONE,
                0, 173, Graphics.TOP | Graphics.LEFT);
        GameAssets.drawTransformedImage(g, roadImage, 0, 0,
                roadImage.getWidth(), roadH, Sprite.TRANS_MIRROR,
                88, 173, Graphics.TOP | Graphics.LEFT);
        g.drawImage(logoImage, 67, 181, Graphics.TOP | Graphics.LEFT);
        lightSprite.setPosition(47, 177);
        lightSprite.paint(g);
    }

    /** Paints the sky and the ground fill. */
    private void paintBackdrop(Graphics g) {
        g.setColor(9162495);
        g.fillRect(0, 0, 176, 160);
        g.setColor(7833397);
        g.fillRect(0, 160, 176, 60);
    }

    /** Scrolls the ground image by scrollSpeed, wrapping around. */
    private void scrollGround() {
        scrollX += scrollSpeed;
        // scrollX is kept within 0..image width. A negative value wraps once by adding the width,
        // which assumes the step is never larger than the image.
        if (scrollX > 0) {
            scrollX %= groundImage.getWidth();
        } else {
            scrollX += groundImage.getWidth();
        }
    }

    // =====================================================================
    // Sprite animation
    // =====================================================================

    /** Advances the primary (and secondary) sprite animations. */
    private void advanceSprites() {
        mainSprite.nextFrame();
        if (state == 1) {
            frontSprite.nextFrame();
        }
    }

    // =====================================================================
    // HUD painting
    // =====================================================================

    /** Draws the top HUD: timer, speed gauge, stage icon and speed readout. */
    private void paintHud(Graphics g) {
        g.setColor(1453117);
        g.fillRect(0, 0, 176, 25);
        g.setColor(4754365);
        g.fillRect(0, 0, 176, 24);
        g.setColor(1453117);
        g.fillRect(3, 3, 170, 18);

        // Speed gauge
        int gaugeWidth = speed * 71 / 360;
        g.setColor(16772031);
        g.fillRect(100, 5, gaugeWidth, 1);
        g.setColor(16694064);
        g.fillRect(100, 6, gaugeWidth, 3);
        g.setColor(14193153);
        g.fillRect(100, 9, gaugeWidth, 1);

        g.setColor(1453117);
        g.fillArc(63, 0, 50, 50, 0, 360);
        g.setColor(9162495);
        g.fillArc(63, 1, 50, 50, 0, 360);

        // Timer separators
        g.setColor(14869218);
        g.fillRect(21, 6, 1, 2);
        g.fillRect(37, 6, 1, 2);
        g.fillRect(39, 6, 1, 2);

        g.drawImage(stageIcon, 72, 5, Graphics.TOP | Graphics.LEFT);
        g.drawImage(speedIcon, 151, 11, Graphics.TOP | Graphics.LEFT);

        String speedPad = "";
        // The speed is padded to three digits, e.g. 80 is shown as 080.
        if (speed <= 9) {
            speedPad = "00";
        } else if (speed <= 99) {
            speedPad = "0";
        }
        BaseScreen.drawText(3, speedPad + speed, 150, 11, Graphics.TOP | Graphics.RIGHT, g);

        String minutesPad = "";
        if (timerMinutes <= 9) {
            minutesPad = "0";
        }
        BaseScreen.drawText(2, minutesPad + timerMinutes, 9, 7, Graphics.TOP | Graphics.LEFT, g);

        String secondsPad = "";
        if (timerSeconds <= 9) {
            secondsPad = "0";
        }
        BaseScreen.drawText(2, secondsPad + timerSeconds, 25, 7, Graphics.TOP | Graphics.LEFT, g);

        String hundredthsPad = "";
        if (timerHundredths <= 9) {
            hundredthsPad = "0";
        }
        BaseScreen.drawText(2, hundredthsPad + timerHundredths, 41, 7, Graphics.TOP | Graphics.LEFT, g);
    }

    /** Draws the rating label of the last hit above the lane. */
    private void paintStatus(Graphics g) {
        String label = null;
        int color = 0;
        if (badFlash || badHit) {
            label = GameAssets.messages[GameAssets.slot6];
            color = 14486031;
        } else if (goodFlash || goodHit) {
            label = GameAssets.messages[GameAssets.slot9];
            color = 16757760;
        } else if (perfectFlash || perfectHit) {
            label = GameAssets.messages[GameAssets.slot11];
            color = 5288960;
        } else if (missFlash) {
            color = 9474192;
            label = GameAssets.messages[GameAssets.slot10];
        } else if (fairHit) {
            color = 15833094;
            label = GameAssets.messages[GameAssets.slot8];
        }
        if (label != null) {
            g.setColor(color);
            g.fillRect(88 - (BaseScreen.measureWidth(0, label) + 6) / 2, 64 - (BaseScreen.getLineHeight(0) + 2),
                    BaseScreen.measureWidth(0, label) + 6, BaseScreen.getLineHeight(0) + 2);
            BaseScreen.drawText(0, label, 88, 64 - BaseScreen.getLineHeight(0) - 1, Graphics.TOP | Graphics.HCENTER, g);
        }
    }

    // =====================================================================
    // Timer
    // =====================================================================

    /** Advances the race timer and the elapsed race time while racing. */
    private void advanceTimer() {
        // Runs in every racing state and in the banner once a round has been played (savedState !=
        // 0), but not during the briefing or the first banner. After the stage has run out of
        // codes it runs only in the banner.
        if ((!outOfCodes && state != 0 && state != 6) || (state == 6 && savedState != 0)) {
            // Each tick adds 9 hundredths while below 99, so the field steps 0, 9, ..., 99; the
            // tick that finds 99 resets it to 0 and carries one second. Ten ticks of +9 and one
            // carry tick make one displayed second.
            if (timerHundredths < 99) {
                // Never true inside the enclosing "< 99" test, so this branch does not run.
                if (timerHundredths > 99) {
                    timerHundredths += timerHundredths % 99;
                    progress += timerHundredths % 99;
                    return;
                }
                timerHundredths += 9;
                // progress grows by 9 per counting tick, in step with the hundredths, and is not
                // touched by the second or minute carry.
                progress += 9;
                return;
            }
            timerHundredths = 0;
            // Seconds wrap at 60 into minutes; minutes have no upper bound, so the HUD may show
            // three digits.
            if (timerSeconds < 59) {
                timerSeconds++;
                return;
            }
            timerSeconds = 0;
            timerMinutes++;
        }
    }

    /** Sets the ground scroll speed; negated when steering right. */
    private void setScrollSpeed(int speed) {
        // Steering right reverses the scroll so the ground moves the other way.
        if (direction == 1) {
            speed = -speed;
        }
        this.scrollSpeed = speed;
    }
}
