import com.alcatelonetouchx.CanvasPlus;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends CanvasPlus implements Runnable, PlayerListener {

    public static Sprite bonusSprite;

    public static Sprite cursorSprite;

    public static Sprite focusActor;

    public static Sprite bonusScreen;

    public static Sprite baseUnit;

    public static Sprite activeSprite;

    public static Sprite attackUnit;

    public static byte gameState;

    public static boolean paused = false;

    public static Sprite focusSprite = null;

    public static byte[][] frameData;

    public static byte[] frameCounts;

    public static Sprite defaultSprite;

    public static Sprite menuSprite;

    public static int elapsedTicks;

    public static byte currentState = 8;

    public static byte difficulty = 0;

    public static byte currentLevel2 = 0;

    public static DataBank[] dataBanks;

    public static DataBank activeSound = null;

    public static int[] levelScores;

    public static byte currentLevel3;

    public static int frameCounter = 0;

    public static Image backBuffer;

    public static boolean soundEnabled = true;

    public static byte difficulty2 = 0;

    public static boolean needsRedraw;

    public static int reloadTicks = 0;

    public static int animEnd;

    public static int counter2;

    public static boolean resumed;

    public static int hitQueueBCount;

    public static byte[] flags;

    public static boolean levelStarted;

    public static byte difficulty3;

    public static boolean debugMode;

    public static boolean demoMode2;

    public static int cursorX;

    public static int cursorY;

    public static int visitedStages;

    public static int bestScore;

    public static int hitQueueACount;

    public static int hitStreak;

    public static int pendingScreen;

    public Display terminal;

    public static boolean canContinue;

    public static boolean hasTarget;

    public static int[] counters;

    public static int logoTick;

    public static byte joystickState;

    public static short screenCenterX;

    public static short screenCenterY;

    public static boolean hasNetwork;

    public static int animStep;

    public static short[][] mapData;

    public static int[] hudValues;

    public static int frameTick;

    public static int menuCursor;

    public static Image backBuffer5;

    public static Graphics bufferGraphics;

    public static boolean bossDefeated;

    public static int inputLock;

    public static int animTick;

    public static byte inputMode;

    public final void paint(Graphics g) {
        switch (currentState) {
            case 0:
                render(g);
                break;
            case 2:
                drawMainMenu(g);
                break;
            case 6:
                fillBlack(g, 0, 0, 176, 220);
                break;
            case 8:
                if (!drawStageTransition(g)) {
                    fillScreen(g, 0x0, false);
                    System.out.println("Start Paint LOGO !");
                    // activeSound is non-null only between the load at logoTick -1 and the release
                    // at logoTick 21, so painting state 8 before or after that window skips the
                    // logo.
                    if (activeSound != null)
                        activeSound.draw(g, 0, 18, 92, 0);
                }
                break;
            case 9:
                drawLoadingBar(g);
                break;
            case 10:
                drawSpriteAt(g, 88, 110, 1, 0, 0, 0);
                drawProgressBar(g, 38, 180, 100, 10, reloadTicks, 3431020, 9290478);
                break;
            case 11:
                drawSpriteAt(g, 88, 110, 1, 0, 0, 0);
                drawProgressBar(g, 38, 180, 100, 10, reloadTicks, 3431020, 9290478);
                break;
            case 12:
                drawSlots(g);
                break;
            case 15:
                fillBlack(g, 0, 0, 176, 220);
                if (difficulty == 0) {
                    drawEntity(g, 88, 80, 0, 0, 0);
                    drawTimedFrame(g, 1054, 0, 18, 95, 140, 100, 16, 17, 32, 0, -1);
                    break;
                }
                // For difficulty 1–3 the id is 1050 + difficulty, so difficulty 2 gives 1052.
                // Difficulty 0 uses 1054 instead.
                drawTimedFrame(g, 1050 + 1 + difficulty - 1, 0, 13, 28, 150, 160, 16, 17, 32, 0, -1);
                break;
            case 16:
                fillBlack(g, 0, 0, 176, 220);
                drawText(g, 1045, 88, 110, 17, 16, 0);
                drawFrameBars(g, 29, 30);
                break;
            case 17:
                drawSpriteAt(g, 88, 110, 1, 0, 0, 0);
                // blinking prompt
                if (frameTick % 10 < 6)
                    drawText(g, 1024, 88, 205, 17, 16, 0);
                break;
            case 18:
                drawLevelSelect(g);
                break;
            case 19:
                fillBlack(g, 0, 0, 176, 220);
                drawText(g, 1033, 88, 6, 17, 16, 0);
                // Score rows start at y 43 and are 14 px apart. The last row is pushed down an
                // extra 5 px to set it apart.
                int i2 = 43;
                for (int j = 0; j < levelScores.length; j++) {
                    if (j == levelScores.length - 1)
                        i2 += 5;
                    drawText(g, 184 + j, 24, i2, 20, 16, 0);
                    // hitQueueBCount is zeroed before each appendNumber, and id -2 is then drawn.
                    // The same sequence is used for every number drawn this way.
                    hitQueueBCount = 0;
                    appendNumber(levelScores[j]);
                    drawText(g, -2, 152, i2, 24, 16, 0);
                    i2 += 14;
                }
                drawFrameBars(g, -1, 26);
                break;
            case 20:
                fillBlack(g, 0, 0, 176, 220);
                drawText(g, 19, 88, 6, 17, 16, 0);
                // menuCursor is kept at 0 or 1 by update state 20, so this draws id 164 or 165.
                drawTimedFrame(g, 164 + menuCursor, 0, 11, 36, 154, 160, 16, 17, 16, 0, -1);
                g.setClip(0, 0, 176, 220);
                g.setColor(9290478);
                g.fillTriangle(5, 110, 8, 107, 8, 113);
                g.fillTriangle(171, 110, 168, 107, 168, 113);
                drawFrameBars(g, -1, 26);
                break;
            case 21:
                fillBlack(g, 0, 0, 176, 220);
                drawText(g, 1035, 88, 6, 17, 16, 0);
                drawTextBox(g, 1050, 8, 36, 160, 146, 12, 17, 4, 0, 16, 0);
                g.setClip(0, 0, 176, 220);
                drawFrameBars(g, -1, 26);
                break;
            case 22:
            case 23:
            case 31:
            case 32:
                fillBlack(g, 0, 0, 176, 220);
                drawText(g, 28, 88, 117, 17, 16, 0);
                drawFrameBars(g, 29, 30);
                break;
            case 24:
                fillBlack(g, 0, 0, 176, 220);
                if (currentLevel3 != 10)
                    drawTimedFrame(g, 174 + currentLevel3, 0, 0, 73, 172, 30, 10, 17, 16, 0, -1);
                g.setClip(0, 0, 176, 220);
                drawText(g, 184 + currentLevel3, 88, 53, 17, 16, 0);
                drawText(g, 27, 88, 140, 17, 16, 0);
                drawProgressBar(g, 38, 180, 100, 10, reloadTicks, 3431020, 9290478);
                break;
            case 25:
            case 28:
            case 29:
                if (frameTick < 0)
                    fillBlack(g, 0, 0, 176, 220);
                drawResultPanel(g);
                break;
            case 26:
                fillBlack(g, 0, 0, 176, 220);
                drawText(g, 82, 88, 6, 17, 16, 0);
                g.setColor(16777215);
                g.drawLine(10, 140, 166, 140);
                drawFrameBars(g, 94, 26);
                for (int j = 0; j < 6; j++)
                    drawText(g, 83 + j, 16, (j == 5) ? 154 : (36 + 20 * j), 20, 16, 0);
                // rows are revealed one by one as frameTick advances
                int i = frameTick / 5 + 1;
                if (i > 6)
                    i = 6;
                for (int k = 0; k < i; k++) {
                    hitQueueBCount = 0;
                    appendNumber(hudValues[1 + k]);
                    // Row 6 sits below the divider at y 140, at y 154, and is right-aligned at x
                    // 162 instead of 123.
                    drawText(g, -2, (k == 5) ? 162 : 123, (k == 5) ? 154 : (36 + 20 * k), 24, 16, 1);
                    int l = 0;
                    // The points column is -hudValues[1] for row 1, ×50 for row 2, ×100 for row 3
                    // and ×1000 for rows 4 and 5. For example, hudValues[3] = 4 gives 400. Row 6
                    // has no points column.
                    switch (k + 1) {
                        case 1:
                            l = 0 - hudValues[1];
                            break;
                        case 2:
                            l = hudValues[2] * 50;
                            break;
                        case 3:
                            l = hudValues[3] * 100;
                            break;
                        case 4:
                        case 5:
                            l = hudValues[k + 1] * 1000;
                            break;
                    }
                    if (k + 1 != 6) {
                        hitQueueBCount = 0;
                        appendNumber(l);
                        drawText(g, -2, 162, 36 + 20 * k, 24, 16, 1);
                    }
                }
                break;
            case 27:
                fillBlack(g, 0, 0, 176, 220);
                drawText(g, 1048, 88, 6, 17, 16, 0);
                drawTimedFrame(g, 1049, 0, 8, 84, 160, 80, 12, 17, 16, 0, -1);
                g.setClip(0, 0, 176, 220);
                drawFrameBars(g, 94, -1);
                break;
            case 30:
                render(g);
                // The game is drawn first, then the top 44 px and the band from y 160 are blacked
                // out to frame the pause panel.
                fillBlack(g, 0, 0, 176, 44);
                fillBlack(g, 0, 160, 176, 46);
                g.setClip(0, 0, 176, 220);
                g.setColor(103, 129, 154);
                g.drawLine(0, 162, 176, 162);
                g.setColor(103, 129, 154);
                g.drawLine(0, 42, 176, 42);
                fillPanel(g, 0, 44, 176, 116, 10066329, 0);
                i = hudValues[7];
                if (i == 0)
                    i = -1;
                drawTimedFrame(g, i, 0, 1, 166, 174, 36, 10, 17, 32, 0, -1);
                drawPauseMenu(g);
                drawFrameBars(g, 25, -1);
                break;
            case 34:
                // A negative frameTick clears the whole screen and counts up, so the full clear
                // happens only until it reaches 0.
                if (frameTick < 0) {
                    frameTick++;
                    fillBlack(g, 0, 0, 176, 220);
                }
                drawSpriteAt(g, 43, 110, 1, 0, 0, 1);
                fillBlack(g, 65, 0, 111, 220);
                g.setClip(0, 0, 176, 220);
                g.setColor(1927317);
                g.drawLine(65, 0, 65, 220);
                drawFrameBars(g, 25, 26);
                drawEntity(g, 88, 216, 4, 0, 0);
                int k = 0;
                for (int l = 0; l < 3; l++) {
                    if (l == 0) {
                        // Row 0 uses 1037 when hasNetwork is set and 1039 otherwise. Row 1 maps
                        // difficulty3 1, 2 and 4 to 1044, 1043 and 1042.
                        k = 1037 + (!hasNetwork ? 2 : 0);
                    } else if (l == 1) {
                        if (difficulty3 == 1) {
                            k = 1044;
                        } else if (difficulty3 == 2) {
                            k = 1043;
                        } else if (difficulty3 == 4) {
                            k = 1042;
                        }
                    } else {
                        k = 1038;
                    }
                    int j1;
                    int k1;
                    // The highlighted row gets a filled bar and the alternate text style. The
                    // marker entity sits 5 px below the text line (l * 16 + 91 against l * 16 +
                    // 86).
                    if (menuCursor != l) {
                        j1 = 8 + 8;
                        k1 = 0;
                        drawEntity(g, 65, l * 16 + 15 * 6 + 1, 3, 1, 0);
                    } else {
                        j1 = 8 + 8 + 1;
                        k1 = 1;
                        g.setColor(2171169);
                        g.setClip(0, 0, 176, 220);
                        g.fillRect(66, l * 16 + 86 - 2, 111, 15);
                        drawEntity(g, 65, l * 16 + 15 * 6 + 1, 3, 0, 0);
                    }
                    g.setClip(0, 0, 176, 220);
                    drawText(g, k, 78, l * 16 + 86, 20, j1, k1);
                }
                break;
            case 33:
                fillBlack(g, 0, 0, 176, 220);
                drawText(g, 31, 88, 6, 17, 16, 0);
                drawText(g, 44, 88, 110, 3, 16, 0);
                drawFrameBars(g, 29, 30);
                break;
        }
        if (debugMode)
            paintDebugStats(g);
        if (demoMode2)
            paintFps(g);
        // callSerially queues this object's run() on the event thread after the current paint
        // completes, so every paint schedules the next cycle.
        terminal.callSerially(this);
    }

    /**
     * The clip is left narrowed to the filled rectangle. Callers that draw outside it afterwards
     * reset the clip to the full 176×220 screen.
     */
    public static final void fillBlack(Graphics g, int i, int j, int k, int l) {
        g.setClip(i, j, k, l);
        g.setColor(0);
        g.fillRect(i, j, k, l);
    }

    public static final void drawFrameBars(Graphics g, int i, int j) {
        drawText(g, i, 0, 208, 20, 16, 0);
        drawText(g, j, 176, 208, 24, 16, 0);
    }

    public static final void drawProgressBar(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1) {
        // Width is (value + 1) percent of k. For example, reloadTicks 49 with k = 100 gives a 50
        // px fill. The outline sits 2 px outside the fill area.
        i1 = (i1 + 1) * k / 100;
        g.setColor(k1);
        g.drawRect(i - 2, j - 2, k + 3, l + 3);
        g.setColor(j1);
        g.fillRect(i, j, i1, l);
    }

    // Per-frame logic for the current state; key masks are passed to consumeFlag
    public static final void update() {
        int i = 0;
        frameCounter++;
        // Wrapping keeps the counter bounded: it runs 1..10001 and then restarts at 0.
        if (frameCounter > 10000)
            frameCounter = 0;
        // These toggles are read before the state switch, so they work in every state.
        if (consumeFlag(32768, true))
            debugMode = !debugMode;
        if (consumeFlag(16384, true))
            demoMode2 = !demoMode2;
        // Any exception ends the frame's logic here and is swallowed. The remaining steps,
        // including the pendingScreen playback below, are skipped for that frame.
        try {
            updateKeys();
            switch (currentState) {
                case 0:
                    if (gameState != 3 && consumeFlag(131072, true)) {
                        syncPlayerStat();
                        break;
                    }
                    // Level music restarts only after a pause and once mapData exists. Levels with
                    // no case here (6, and 9 and up) start no track.
                    if (paused && gameState == 4 && mapData != null) {
                        paused = false;
                        switch (currentLevel3) {
                            case 0:
                                playAudio(19);
                                break;
                            case 1:
                            case 5:
                                playAudio(20);
                                break;
                            case 2:
                            case 3:
                            case 4:
                                playAudio(21);
                                break;
                            case 7:
                            case 8:
                                playAudio(22);
                                break;
                        }
                    }
                    updateGame();
                    updateFps();
                    break;
                case 1:
                    if (canContinue) {
                        setState((byte) 27);
                    } else {
                        reloadTicks = 0;
                        setState((byte) 24);
                    }
                    break;
                case 2:
                    if (paused) {
                        paused = false;
                        playAudio(17);
                    }
                    updateMenu();
                    break;
                case 3:
                    currentState = 1;
                    break;
                case 5:
                    handleKeys();
                    loadResources();
                    // elapsedTicks 1 routes to the results screen (state 26) instead of the main
                    // menu.
                    if (elapsedTicks == 1) {
                        setState((byte) 26);
                        break;
                    }
                    setState((byte) 2);
                    playAudio(17);
                    menuCursor = 0;
                    break;
                case 6:
                    stopAudio(9);
                    loadGame();
                    updateGame();
                    break;
                case 7:
                    handleKeys();
                    soundEnabled = false;
                    break;
                case 8:
                    // The logo runs on logoTick: -1 loads the bank from resource "/g", 0–20
                    // display it, 21 drops it and loads the shared resources, and 22 moves to
                    // state 15.
                    if (logoTick == -1) {
                        DataInputStream stream = new DataInputStream("/g".getClass().getResourceAsStream("/g"));
                        activeSound = new DataBank();
                        activeSound.load(stream);
                        activeSound.select(0);
                        DataBank.setup(0, 90);
                        stream.close();
                        System.out.println("LOGO LOAD SUCCESSED!");
                    } else if (logoTick == 21) {
                        activeSound = null;
                        DataBank.release(0);
                        loadResources2();
                        loadResources();
                    } else if (logoTick > 21) {
                        setState((byte) 15);
                    }
                    logoTick++;
                    break;
                case 9:
                    loadProgress(joystickState, screenCenterX, screenCenterY);
                    break;
                case 10:
                    handleAssets(true);
                    // The exit test needs reloadTicks to land exactly on 100, so this state must
                    // be entered with an even value no greater than 100. Setting -2 makes the
                    // trailing += 2 leave 0 for the next state.
                    if (reloadTicks == 100) {
                        reloadTicks = -2;
                        setState((byte) 12);
                    }
                    reloadTicks += 2;
                    break;
                case 11:
                    handleAssets(false);
                    // The check comes before the step, so a full bar is painted for one frame
                    // before leaving. The step of 10 is clamped to 100, so the >= test always
                    // fires.
                    if (reloadTicks >= 100) {
                        loadResources();
                        inputLock = -1;
                        reloadTicks = 0;
                        setState((byte) 2);
                    }
                    reloadTicks += 10;
                    if (reloadTicks >= 100)
                        reloadTicks = 100;
                    break;
                case 12:
                    if (paused) {
                        paused = false;
                        playAudio(17);
                    }
                    updateSlots();
                    frameTick++;
                    break;
                case 15:
                    // The timeline raises difficulty to 1 after 20 ticks, 2 after 40 and 3 after
                    // 60, then leaves for state 16 at tick 81. Paint state 15 picks its frame from
                    // this value.
                    if (frameTick > 80) {
                        setState((byte) 16);
                    } else if (frameTick > 60) {
                        difficulty = 3;
                    } else if (frameTick > 40) {
                        difficulty = 2;
                    } else if (frameTick > 20) {
                        difficulty = 1;
                    }
                    frameTick++;
                    break;
                case 16:
                    // The key chosen here sets hasNetwork, which later picks the label shown in
                    // option row 0.
                    if (consumeFlag(393728, true)) {
                        hasNetwork = true;
                        i = 1;
                    } else if (consumeFlag(65536, true)) {
                        hasNetwork = false;
                        i = 1;
                    }
                    if (i != 0) {
                        playAudio(0);
                        setState((byte) 17);
                    }
                    break;
                case 17:
                    if (hasNetwork && paused) {
                        paused = false;
                        playAudio(17);
                    }
                    // The menu is entered only when clearFlags reports true, with the cursor
                    // reset. Otherwise frameTick advances and drives the blinking prompt in paint.
                    if (clearFlags())
                        setState((byte) 2);
                    else {
                        frameTick++;
                        break;
                    }
                    menuCursor = 0;
                    break;
                case 18:
                    // The cursor wraps within 0..difficulty2 inclusive, so difficulty2 = 3 gives
                    // four selectable levels.
                    if (consumeFlag(5130, true)) {
                        menuCursor++;
                        if (menuCursor > difficulty2)
                            menuCursor = 0;
                        break;
                    }
                    if (consumeFlag(325, true)) {
                        menuCursor--;
                        if (menuCursor < 0)
                            menuCursor = difficulty2;
                        break;
                    }
                    if (consumeFlag(393728, true)) {
                        // The chosen cursor becomes the level index used by loading, music and the
                        // labels at 184 + level.
                        currentLevel3 = (byte) menuCursor;
                        reloadTicks = 0;
                        setState((byte) 24);
                        stopAudio(9);
                        playAudio(0);
                        break;
                    }
                    if (consumeFlag(65536, true)) {
                        menuCursor = 0;
                        setState((byte) 2);
                    }
                    break;
                case 19:
                case 21:
                    if (consumeFlag(65536, true)) {
                        setState((byte) 2);
                        playAudio(0);
                    }
                    break;
                case 20:
                    // Back does not end the frame, so cursor keys are still read in the same
                    // update.
                    if (consumeFlag(65536, true)) {
                        setState(currentLevel2);
                        playAudio(0);
                    }
                    if (consumeFlag(1032, true)) {
                        menuCursor++;
                        if (menuCursor > 1)
                            menuCursor = 0;
                        break;
                    }
                    if (consumeFlag(260, true)) {
                        menuCursor--;
                        if (menuCursor < 0)
                            menuCursor = 1;
                    }
                    break;
                case 22:
                    if (consumeFlag(393728, true)) {
                        difficulty2 = 0;
                        // Confirming wipes every level score and difficulty2, then saves and
                        // recomputes unlocks before returning to state 34.
                        for (int m1 = 0; m1 < levelScores.length; m1++)
                            levelScores[m1] = 0;
                        saveRecords();
                        updateUnlocks();
                        i = 1;
                    } else if (consumeFlag(65536, true)) {
                        i = 1;
                    }
                    if (i != 0) {
                        setState((byte) 34);
                        playAudio(0);
                    }
                    break;
                case 23:
                    if (consumeFlag(393728, true)) {
                        setState((byte) 7);
                        i = 1;
                    } else if (consumeFlag(65536, true)) {
                        setState(currentLevel2);
                        frameTick = 0;
                        i = 1;
                    }
                    if (i != 0)
                        playAudio(0);
                    break;
                case 24:
                    // handleKeys runs only on the first tick of loading. reloadTicks is not
                    // advanced in this method, and the state leaves only when it equals exactly
                    // 100.
                    if (reloadTicks == 0)
                        handleKeys();
                    loadLevel(currentLevel3);
                    if (reloadTicks == 100) {
                        animTick = 0;
                        reloadTicks = 0;
                        updateGame();
                        needsRedraw = true;
                        levelStarted = false;
                        // flags must hold at least two entries; both are cleared before the
                        // level's intro screen.
                        for (int m1 = 0; m1 < 2; m1++)
                            flags[m1] = 0;
                        setState((byte) 25);
                    }
                    break;
                case 25:
                    if (paused) {
                        paused = false;
                        playAudio(18);
                    }
                    if (consumeFlag(393728, true)) {
                        bossDefeated = false;
                        backBuffer5 = null;
                        bufferGraphics = null;
                        // When elapsedTicks is 3, three extra game updates run before play starts.
                        if (elapsedTicks == 3) {
                            animStep |= 0x40200;
                            updateGame();
                            updateGame();
                            updateGame();
                            stopAudio(9);
                        }
                        needsRedraw = true;
                        counters[7] = 1;
                        counters[8] = 1;
                        // Only level 0 starts without a target; the pause menu's resume applies
                        // the same rule.
                        if (currentLevel3 == 0) {
                            hasTarget = false;
                        } else {
                            hasTarget = true;
                        }
                        setState((byte) 0);
                    }
                    frameTick++;
                    break;
                case 26:
                    if (consumeFlag(393728, true)) {
                        // While fewer than six rows are revealed, confirm only completes the
                        // reveal. Once all rows show, level 11 goes to the score table (state 19)
                        // and every other level goes to state 3.
                        if (frameTick / 5 + 1 < 6) {
                            frameTick = 100;
                        } else if (currentLevel3 == 11) {
                            setState((byte) 19);
                        } else {
                            setState((byte) 3);
                        }
                        i = 1;
                    } else if (consumeFlag(65536, true)) {
                        setState((byte) 31);
                        i = 1;
                    }
                    if (i != 0)
                        playAudio(0);
                    frameTick++;
                    break;
                case 27:
                    if (consumeFlag(393728, true)) {
                        setState((byte) 21);
                        playAudio(0);
                    }
                    break;
                case 28:
                    if (consumeFlag(393728, true)) {
                        bossDefeated = false;
                        backBuffer5 = null;
                        bufferGraphics = null;
                        setState((byte) 5);
                    }
                    frameTick++;
                    break;
                case 29:
                    if (consumeFlag(393728, true)) {
                        bossDefeated = false;
                        backBuffer5 = null;
                        bufferGraphics = null;
                        setState((byte) 33);
                    }
                    frameTick++;
                    break;
                case 30:
                    // The pause menu has six entries, 0..5, and wraps at both ends.
                    if (consumeFlag(5130, true)) {
                        menuCursor++;
                        if (menuCursor >= 6)
                            menuCursor = 0;
                        break;
                    }
                    if (consumeFlag(325, true)) {
                        menuCursor--;
                        if (menuCursor < 0)
                            menuCursor = 5;
                        break;
                    }
                    if (consumeFlag(393728, true)) {
                        switch (menuCursor) {
                            case 0:
                                resumed = true;
                                if (currentLevel3 == 0) {
                                    hasTarget = false;
                                } else {
                                    hasTarget = true;
                                }
                                setState((byte) 0);
                                break;
                            case 1:
                                setState((byte) 32);
                                break;
                            case 2:
                                setState((byte) 31);
                                break;
                            case 3:
                                menuCursor = 0;
                                setState((byte) 20);
                                break;
                            case 4:
                                hasNetwork = !hasNetwork;
                                break;
                            case 5:
                                setState((byte) 23);
                                break;
                        }
                        playAudio(0);
                    }
                    break;
                case 31:
                case 32:
                    if (consumeFlag(393728, true)) {
                        // States 31 and 32 share input handling. Confirm leads to state 5 with
                        // elapsedTicks cleared (31) or to state 6 (32), and back returns to
                        // currentLevel2.
                        if (31 == currentState) {
                            elapsedTicks = 0;
                            setState((byte) 5);
                        } else if (currentState == 32) {
                            setState((byte) 6);
                        }
                        i = 1;
                    } else if (consumeFlag(65536, true)) {
                        setState(currentLevel2);
                        i = 1;
                    }
                    if (i != 0)
                        playAudio(0);
                    break;
                case 33:
                    if (consumeFlag(393728, true)) {
                        setState((byte) 6);
                        i = 1;
                    } else if (consumeFlag(65536, true)) {
                        setState((byte) 5);
                        i = 1;
                    }
                    if (i != 0)
                        playAudio(0);
                    break;
                case 34:
                    // The cursor wraps within 0..3. Entries 0 and 1 change settings in place, and
                    // entry 3 (or 2) goes to state 22.
                    if (consumeFlag(325, true)) {
                        if (--menuCursor < 0)
                            menuCursor = 3;
                        break;
                    }
                    if (consumeFlag(5130, true)) {
                        if (++menuCursor > 3)
                            menuCursor = 0;
                        break;
                    }
                    if (consumeFlag(393728, true)) {
                        if (menuCursor == 0) {
                            hasNetwork = !hasNetwork;
                            break;
                        }
                        if (menuCursor == 1) {
                            // Option 1 cycles difficulty3 by inputMode: mode 0 always sets 2; mode
                            // 1 XORs with 6, swapping 2 and 4 (2^6=4, 4^6=2); any other mode
                            // halves it, running 4 → 2 → 1 → 4, because 0 is replaced by 4.
                            if (inputMode == 0) {
                                difficulty3 = 2;
                                break;
                            }
                            if (inputMode == 1) {
                                difficulty3 = (byte) (difficulty3 ^ 0x6);
                                break;
                            }
                            difficulty3 = (byte) (difficulty3 >> 1);
                            if (difficulty3 == 0)
                                difficulty3 = 4;
                            break;
                        }
                        setState((byte) 22);
                        break;
                    }
                    if (consumeFlag(65536, true))
                        setState((byte) 2);
                    break;
            }
            // Sound requested during the state logic plays once the state switch has finished. A
            // negative value means nothing is pending.
            if (pendingScreen >= 0) {
                playAudio(pendingScreen);
                pendingScreen = -1;
            }
        } catch (Exception e) {
        }
    }
}
