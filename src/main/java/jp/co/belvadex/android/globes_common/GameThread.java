/*
 * Runs the game as a polled state machine on its own thread. Each pass of run does one step for
 * the integer state, then sleeps to keep the pace set by frameRate. States 10 to 81 load sounds
 * and play the logo intro, 100 to 107 run the main menu, 200 to 282 the settings, reset dialog and
 * orientation check, 300 to 504 the gallery screens, 1000 to 2103 the quiz rounds, 2800 to 3104
 * scoring and unlock displays, and 9000 to 9500 game over, results and the return to the menu.
 * Most steps set flags on the shared GlobalState.activity renderers, then wait for their fadingIn,
 * fadingOut, animating, visible or finished flags before moving on. Some state values have no case
 * here, so the loop only paces at them until the public state field is written outside this loop.
 */
package jp.co.belvadex.android.globes_common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.SurfaceHolder;

import java.io.IOException;

import jp.co.belvadex.android.GlobalState;
import jp.co.belvadex.android.globes_lite.R;

/**
 * The per-game figures (score, combo, counts, timer totals, asked items) live in fields here and
 * carry across states. startGame resets them at 1000, and 9100 and 9200 read them for the results
 * and the best scores.
 */
public final class GameThread extends RenderLoop {
    /**
     * Built with the thread object, so it binds to the looper of the thread that constructs
     * GameThread. Runnables posted through it, such as the dialog and orientation tasks, run on
     * that thread and not on this loop.
     */
    public Handler handler = new Handler();

    /**
     * Loop passes per second that the pacing step at the end of each run pass aims for; nothing in
     * this class changes it.
     */
    private int frameRate = 10;

    /**
     * Only selection[0] is read here. It picks the menu entry at 105 to 107, the setting at 203
     * and the gallery entry at 303 and 305. Because it is public, its value comes from outside
     * this loop.
     */
    public int[] selection = new int[2];
    /**
     * Current step of the machine in run. It is public, so it can also be written outside this
     * loop. onSurfaceDestroyed sets it back to 10 so loading runs again.
     */
    public int state = 0;

    /**
     * SystemClock.uptimeMillis taken after each pass's step, used only for the pacing sum.
     */
    private long currentTime;
    /**
     * Only mirrors state. The constructor starts it one below state so the first pass already
     * counts as a change.
     */
    private int lastState;
    /**
     * Besides the pacing step, onResume moves it to the resume time, so time spent paused is not
     * charged to the next pass's budget.
     */
    private long lastFrameTime;
    /**
     * Only onResume adds to it: the gap between the last pass and the resume.
     */
    private long elapsedTime;

    /**
     * Read at state 11. true jumps straight to the menu at 100; false plays the logo sequence from
     * 50.
     */
    public boolean skipIntro = false;
    /**
     * Grade of the previous answer, stored at 2800 and set to 0 by startGame. 2013 needs both this
     * and grade at 6 to extend a combo.
     */
    private int lastGrade;
    /**
     * Set by judge: 6 excellent, 5 good, 3 miss, 2 time up, 1 when no distance was measured.
     */
    private int grade;

    /**
     * 0 asks capitals from countryList and 1 asks heritage sites; chosen at 107 from menu entry 0
     * or 1. nextQuestion treats every value other than 1 as the capital mode.
     */
    private int mode;
    /**
     * Index into countryList of the current capital question. It is -1 from state 1000 until
     * nextQuestion picks the first item.
     */
    private int capitalIndex;
    /**
     * Score at the moment a question opens (state 2001); grantHelpRewards counts only thresholds
     * crossed since then.
     */
    private int helpScoreMark;
    /**
     * Index into gameData.heritages of the current heritage question. It is -1 from 1000 until the
     * first pick.
     */
    private int selectedHeritageIndex;
    /**
     * Highest difficulty nextQuestion may pick. It starts at game_rank_start, rises in steps and
     * is capped at 127.
     */
    private int rank;
    /**
     * Questions asked in the current cycle of askedFlags; 9100 also divides totalTime by it for
     * the average.
     */
    private int questionCount;
    private int score;
    /**
     * Timer time spent, summed at 2011 over every question of the game.
     */
    private float totalTime;
    /**
     * Sum of the measured distances of answered questions; only ever added to in this class.
     */
    private float totalDrift;
    /**
     * 0, or the length of the current run of back-to-back excellent answers once that run reaches
     * 2.
     */
    private int combo;
    private int excellentCount;
    private int goodCount;
    /**
     * Longest combo of the game, passed to showResult at 9100.
     */
    private int maxCombo;
    /**
     * Distance measured at 2011, or -1 when nothing was answered; judge reads that -1 as grade 1
     * unless timeUp is set.
     */
    private float lastDistance;
    /**
     * Text size in pixels from game_font_size, used for every panel and label this class fills.
     */
    private int fontSize;
    /**
     * Questions since rank last rose; nextQuestion clears it at each rank step.
     */
    private int rankUpCounter;
    /**
     * Set only at 9500, which makes 9200 skip the best-score update. startGame clears it.
     */
    private boolean abortRequested;
    /**
     * Cleared by prepareRound and set at 2001 once the question text has finished showing.
     */
    public boolean inputEnabled;
    /**
     * Cleared at 2001 for each question. 2010 and 2011 read it to decide whether a distance is
     * measured.
     */
    public boolean answered;
    /**
     * Raised while a waiting mark or unlock display is up (1003, 2900, 3002, 3102, 9001, 9101). It
     * is lowered by prepareRound and when an unlock display finishes.
     */
    public boolean overlayActive;
    /**
     * True from startGame; prepareRound and onSurfaceDestroyed clear it.
     */
    public boolean questionActive;
    /**
     * Cleared at 2001. When set, judge gives grade 2 whatever the distance.
     */
    public boolean timeUp;
    /**
     * One flag per item of the current mode's list, index-aligned with it; nextQuestion marks each
     * pick.
     */
    private boolean[] askedFlags;
    /**
     * Slot returned by addBitmap at 3000 or 3100. It is polled at 3001 or 3101 and released there
     * once loaded.
     */
    private int bitmapSlot;

    /**
     * Each is set when a screen's fade-in ends: zero at 103, one at 201 and after each change at
     * 203, two at 301, three at 401, four at 501. onSurfaceDestroyed clears all five together.
     */
    public boolean stageZeroDone;
    public boolean stageOneDone;
    public boolean stageTwoDone;
    public boolean stageThreeDone;
    public boolean stageFourDone;

    /**
     * Remaining helps. startGame sets it from game_help_init, and grantHelpRewards raises it. At
     * 2001 its value decides the colour of buttonLabels[1].
     */
    public int helpCount;

    public GameThread(ActivityContext activityContext) {
        super(activityContext);
        lastState = state - 1;
    }

    /**
     * Turns a distance into a grade, score, hit counts, lives and feedback, and hands a mark kind
     * to judgeMark. The branch order matters: timeUp wins over any distance, a negative distance
     * comes next, and excellent is tested before good. With thresholds of 50 and 150, a distance
     * of 40 is excellent, 120 is good and 200 is a miss.
     */
    private void judge(float distanceMeters) {
        // Stays -1 for a time-up, which keeps the mark hidden at 2011.
        int judgeType = -1;

        if (timeUp) {
            grade = 2;
        } else if (distanceMeters < 0.0f) {
            // Each grade 1 or grade 3 answer lowers lives, which startGame sets to 3. State
            // 2800 ends the game once it is 0 or below, so a time-up (grade 2) never costs a step.
            grade = 1;
            GlobalState.activity.textureAllocator.resultRenderer.lives--;
            judgeType = 6;
        } else if (distanceMeters <= resources.getInteger(R.integer.distance_excellent)) {
            grade = 6;
            excellentCount++;
            judgeType = 0;
            // score rises here at once; 2012 only animates the same amount into the display.
            score += resources.getInteger(R.integer.score_excellent);
            GlobalState.activity.soundPlayer.play(8);
        } else if (distanceMeters <= resources.getInteger(R.integer.distance_good)) {
            grade = 5;
            goodCount++;
            score += resources.getInteger(R.integer.score_good);
            GlobalState.activity.soundPlayer.play(5);
            judgeType = 1;
        } else {
            grade = 3;
            GlobalState.activity.textureAllocator.resultRenderer.lives--;
            GlobalState.activity.soundPlayer.play(10);
            ((Vibrator) GlobalState.activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500L);
            judgeType = 2;
        }

        // Every branch ends here, so judgeMark always receives this answer's kind, -1 included.
        GlobalState.activity.textureAllocator.judgeMark.setKind(judgeType);
    }

    /**
     * Stops and releases each of the three tracks that is currently playing and nulls its field,
     * so playBgm will create a fresh player for it. A player that exists but is not playing keeps
     * its field.
     */
    private static void stopMusic() {
        if (GlobalState.activity.bgmPlayer != null && GlobalState.activity.bgmPlayer.isPlaying()) {
            GlobalState.activity.bgmPlayer.stop();
            GlobalState.activity.bgmPlayer.release();
            GlobalState.activity.bgmPlayer = null;
        }

        if (GlobalState.activity.resultBgmPlayer != null && GlobalState.activity.resultBgmPlayer.isPlaying()) {
            GlobalState.activity.resultBgmPlayer.stop();
            GlobalState.activity.resultBgmPlayer.release();
            GlobalState.activity.resultBgmPlayer = null;
        }

        if (GlobalState.activity.menuBgmPlayer != null && GlobalState.activity.menuBgmPlayer.isPlaying()) {
            GlobalState.activity.menuBgmPlayer.stop();
            GlobalState.activity.menuBgmPlayer.release();
            GlobalState.activity.menuBgmPlayer = null;
        }
    }

    /**
     * Picks the looping track from gameController.screenMode: modes 1 to 8 use menuBgmPlayer, 9 uses
     * bgmPlayer and 10 uses resultBgmPlayer; any other mode stays silent. Nothing plays while
     * gameData.soundEnabled is false, which settings switches 4 and 5 toggle.
     */
    private static void playBgm() {
        // Any playing track is stopped first, so the switch below starts from silence.
        stopMusic();

        if (GlobalState.activity.gameData.soundEnabled) {
            if (GlobalState.activity.textureAllocator.gameController != null) {
                switch (GlobalState.activity.textureAllocator.gameController.screenMode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        if (GlobalState.activity.menuBgmPlayer == null) {
                            GlobalState.activity.menuBgmPlayer = MediaPlayer.create(GlobalState.activity, R.raw.bgm_02);
                        }
                        try {
                            // MediaPlayer.create hands back a player that is already prepared, so
                            // this prepare call can throw IllegalStateException. The catch logs it
                            // and setLooping and start still run; the other two cases follow the
                            // same steps.
                            GlobalState.activity.menuBgmPlayer.prepare();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        GlobalState.activity.menuBgmPlayer.setLooping(true);
                        GlobalState.activity.menuBgmPlayer.start();
                        break;
                    case 9:
                        if (GlobalState.activity.bgmPlayer == null) {
                            GlobalState.activity.bgmPlayer = MediaPlayer.create(GlobalState.activity, R.raw.bgm_01);
                        }
                        try {
                            GlobalState.activity.bgmPlayer.prepare();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        GlobalState.activity.bgmPlayer.setLooping(true);
                        GlobalState.activity.bgmPlayer.start();
                        break;
                    case 10:
                        if (GlobalState.activity.resultBgmPlayer == null) {
                            GlobalState.activity.resultBgmPlayer = MediaPlayer.create(GlobalState.activity, R.raw.bgm_03);
                        }
                        try {
                            GlobalState.activity.resultBgmPlayer.prepare();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        GlobalState.activity.resultBgmPlayer.setLooping(true);
                        GlobalState.activity.resultBgmPlayer.start();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Puts the globe and controller back to the menu view. It clears the globe offsets, rescales
     * zoom in landscape, resets the globe, and switches the controller to screen mode 1 if it is
     * elsewhere. It then turns off input and overlays. States 80 and 100 call it before the menu
     * fades in.
     */
    private void prepareRound() {
        GlobalState.activity.textureAllocator.globeRenderer.offsetY = 0.0f;
        GlobalState.activity.textureAllocator.globeRenderer.offsetX = 0.0f;

        GlobalState.activity.textureAllocator.globeRenderer.sceneReady = true;
        
        if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the zoom scales with height against a base of 320. Height 480 gives
            // keisu 1.5, zoomTarget 2025 and zoomDistance 1500. Portrait keeps the current zoom
            // values.
            float keisu = height / 320.0f;
            GlobalState.activity.textureAllocator.globeRenderer.zoomTarget = 1350.0f * keisu;
            GlobalState.activity.textureAllocator.globeRenderer.zoomDistance = keisu * 1000.0f;
        }

        GlobalState.activity.textureAllocator.globeRenderer.reset();

        GameController controller = GlobalState.activity.textureAllocator.gameController;

        // When mode 1 is already showing, labels and fade state are left as they are. Otherwise
        // the four menu labels are redrawn with fadeEnabled and fadeDone cleared, and the
        // controller starts at alpha 0 with initialized false, so 102 fades it in.
        if (controller.screenMode != 1) {
            for (int i = 0; i < 4; i++) {
                controller.menuLabels[i].fadeEnabled = false;
                controller.menuLabels[i].fadeDone = false;
                controller.menuLabels[i].redraw();
            }
            controller.screenMode = 1;
            controller.alpha = 0.0f;
            controller.fadingIn = false;
            GlobalState.activity.textureAllocator.globeRenderer.textureIndex = 2;
            controller.initialized = false;
            GlobalState.activity.textureAllocator.gradientEnabled = true;
        }

        // Input stays off until 2001 enables it for a question.
        inputEnabled = false;
        overlayActive = false;
        questionActive = false;
    }

    /**
     * Resets the per-game counters and flags and asks the controller for mode 9. It then lays out
     * the centred start banner for the chosen mode, shows that mode's best score and sizes
     * askedFlags to the mode's item list. State 1000 calls it before resetting rank and the item
     * indices.
     */
    private void startGame() {
        questionCount = 0;
        score = 0;
        totalTime = 0.0f;
        totalDrift = 0.0f;
        combo = 0;
        excellentCount = 0;
        goodCount = 0;
        maxCombo = 0;
        abortRequested = false;
        questionActive = true;

        lastGrade = 0;

        GlobalState.activity.textureAllocator.resultRenderer.showAddScore = false;
        GlobalState.activity.textureAllocator.resultRenderer.showCombo = false;

        // Every game starts with the same number of helps, read from resources.
        helpCount = resources.getInteger(R.integer.game_help_init);

        GlobalState.activity.textureAllocator.globeRenderer.paused = false;

        fontSize = resources.getDimensionPixelSize(R.dimen.game_font_size);

        GlobalState.activity.textureAllocator.gameController.initialized = false;
        GameController controller = GlobalState.activity.textureAllocator.gameController;
        // 1006 waits until this mode change and the fade have both finished before the quiz
        // begins.
        controller.nextMode = 9;
        controller.alpha = 0.0f;
        controller.fadingIn = false;
        controller.modeChangeRequested = true;
        controller.helpCountChanged = false;

        String label = "";
        int totalItems = 0;
        if (mode == 0) {
            label = GlobalState.activity.getString(R.string.start_capital);
            totalItems = GlobalState.activity.gameData.countryList.size();
        } else {
            label = GlobalState.activity.getString(R.string.start_heritage);
            totalItems = GlobalState.activity.gameData.heritages.size();
        }

        ResultRenderer startDialog = GlobalState.activity.textureAllocator.resultRenderer;
        float scale;
        // Portrait scales against a 480-wide layout, landscape against 854. With screenWidth 480
        // in portrait, scale is 1, startBgWidth is 480 * 222 / 240 = 444, and textWidth is (444 -
        // 28) / 16 * 16 = 416. The int cast applies before the integer division.
        if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            scale = startDialog.screenWidth / 480.0f;
            startDialog.startBgWidth = startDialog.screenWidth * 222.0f / 240.0f;
            startDialog.startBgHeight = startDialog.screenHeight * 33.0f / 412.0f;
        } else {
            scale = startDialog.screenWidth / 854.0f;
            startDialog.startBgWidth = startDialog.screenWidth * 375.0f / 426.0f;
            startDialog.startBgHeight = startDialog.screenHeight * 33.0f / 226.0f;
        }
        // text width rounded down to a multiple of 16
        int textWidth = (int) (startDialog.startBgWidth - 28.0f * scale) / 16 * 16;
        // The banner height is the heading strip, the laid-out text height and 28 * scale of
        // padding; the banner is then centred on the screen.
        startDialog.startBgBottom = startDialog.startBgHeight + startDialog.headerPanel.measureHeight(fontSize, label, textWidth) + 28.0f * scale;
        startDialog.startBgX = (startDialog.screenWidth - startDialog.startBgWidth) / 2.0f;
        startDialog.startBgY = (startDialog.screenHeight - startDialog.startBgBottom) / 2.0f;
        // Text sits 14 * scale in from the left edge and 14 * scale below the heading strip, which
        // matches the 28 * scale of padding counted into startBgBottom.
        startDialog.headerPanel.x = (int) (startDialog.startBgX + 14.0f * scale);
        startDialog.headerPanel.y = (int) (startDialog.startBgY + startDialog.startBgHeight + 14.0f * scale);
        // Panel height is startBgBottom less the heading strip and both paddings, which is the
        // measured text height.
        startDialog.headerPanel.setSize(textWidth, (int) (startDialog.startBgBottom - startDialog.startBgHeight - scale * 28.0f));
        startDialog.timeLabel.setFontSize(fontSize);
        startDialog.timeLabel.clear();
        startDialog.headerPanel.setTextSize(fontSize);
        startDialog.headerPanel.clearBitmap();
        startDialog.showStart = true;
        startDialog.lives = 3;
        // The banner shows the saved best of the mode being started, not the score of the last
        // game.
        if (mode == 0) {
            startDialog.setDisplayScore(GlobalState.activity.gameData.capitalBest);
        } else {
            startDialog.setDisplayScore(GlobalState.activity.gameData.heritageBest);
        }
        // A new array per game, so items asked in the previous game can come again.
        askedFlags = new boolean[totalItems];
        for (int i = 0; i < askedFlags.length; i++) {
            askedFlags[i] = false;
        }
    }

    /**
     * Picks the next unasked item at or below rank and marks it asked. It writes the question into
     * mainPanel, aims dragOverlay at that item's point, and stops the timer at full duration. 2001
     * starts the countdown once the text has finished.
     */
    private void nextQuestion() {
        questionCount++;
        // After every item has been asked once, the cycle restarts. With 5 items the sixth call
        // sets questionCount to 1 and clears all flags, so any item may come again.
        if (questionCount > askedFlags.length) {
            questionCount = 1;
            for (int i = 0; i < askedFlags.length; i++) {
                askedFlags[i] = false;
            }
        }

        rankUpCounter++;
        // Every game_rankup_count questions, rank rises by game_rank_step; rankUpCounter is
        // cleared only then.
        if (rankUpCounter >= resources.getInteger(R.integer.game_rankup_count)) {
            rank += resources.getInteger(R.integer.game_rank_step);
            // 127 is the largest byte, so once rank reaches it no item's difficulty can exceed
            // rank.
            if (rank > 127) {
                rank = 127;
            }
            rankUpCounter = 0;
        }

        String question = "";
        ListItem country = null;
        RecordItem heritage = null;
        byte difficulty;
        int picked;

        // Rejection sampling: a random index is drawn again and again until it hits an unasked
        // item whose difficulty is at most rank. This relies on at least one such item existing.
        // (int) (Math.random() * size) always lies in 0 to size - 1.
        do {
            switch (mode) {
                case 1:
                    picked = (int) (Math.random() * GlobalState.activity.gameData.heritages.size());
                    heritage = GlobalState.activity.gameData.heritages.get(picked);
                    difficulty = heritage.difficulty;
                    break;
                default:
                    picked = (int) (Math.random() * GlobalState.activity.gameData.countryList.size());
                    country = GlobalState.activity.gameData.countryList.get(picked);
                    difficulty = country.detail.difficulty;
                    break;
            }
        } while (askedFlags[picked] || difficulty > rank);

        // The mark is set after the loop, so only the accepted pick is recorded.
        askedFlags[picked] = true;

        // In case 1 only heritage was filled by the loop, and in the default case only country, so
        // each branch reads just its own item.
        switch (mode) {
            case 1:
                selectedHeritageIndex = picked;
                question = GlobalState.activity.getString(R.string.q_heritage).replaceAll(GlobalState.activity.getString(R.string.replace_cityname), heritage.name);
                GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.setTarget(heritage.posX, heritage.posY);
                break;
            default:
                capitalIndex = picked;
                question = GlobalState.activity.getString(R.string.q_capital).replaceAll(GlobalState.activity.getString(R.string.replace_country), country.label);
                GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.setTarget(country.detail.x, country.detail.y);
                break;
        }

        GlobalState.activity.textureAllocator.resultRenderer.mainPanel.setText(
                fontSize,
                resources.getColor(R.color.str_default),
                question
        );

        // The answer marker stays hidden while the question is open; 2011 shows it once the answer
        // is judged.
        GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.visible = false;
        GlobalState.activity.textureAllocator.globeRenderer.spinner.active = false;
        GlobalState.activity.textureAllocator.globeRenderer.distanceArc.dirty = true;

        // Countdown is off until 2001 turns it on. timerDuration is the same 40000 that 2011 adds
        // into totalTime.
        GlobalState.activity.textureAllocator.resultRenderer.timerCountdown = false;
        GlobalState.activity.textureAllocator.resultRenderer.timerDuration = 40000.0f;
    }

    /**
     * Adds one help for each threshold that score has passed since helpScoreMark. With thresholds
     * 1000 and 2000, a mark of 900 and a score of 2100 give two helps. The next question raises
     * helpScoreMark to the new score, so a crossing counts once. Each threshold is tested on its
     * own, so their order in the array does not matter.
     */
    private void grantHelpRewards() {
        // HELP追加条件確認
        int[] thresholds = new int[] {
                resources.getInteger(R.integer.game_help_up_1),
                resources.getInteger(R.integer.game_help_up_2),
                resources.getInteger(R.integer.game_help_up_3),
                resources.getInteger(R.integer.game_help_up_4),
                resources.getInteger(R.integer.game_help_up_5),
                resources.getInteger(R.integer.game_help_up_6),
                resources.getInteger(R.integer.game_help_up_7),
                resources.getInteger(R.integer.game_help_up_8)
        };
        boolean awarded = false;
        for (int i = 0; i < thresholds.length; i++) {
            if (helpScoreMark < thresholds[i]) {
                if (score >= thresholds[i]) {
                    helpCount++;
                    awarded = true;
                }
            }
        }
        // The flag is raised only when at least one help was added.
        if (awarded) {
            GlobalState.activity.textureAllocator.gameController.helpCountChanged = true;
        }
    }

    /**
     * Adds the paused gap to elapsedTime and restarts the pacing clock at now. It moves
     * resultRenderer.lastTime to the same instant, then restarts music for the controller's
     * current screen mode.
     */
    @Override
    public final void onResume() {
        // One uptimeMillis reading feeds all three fields, so they agree on the resume time.
        long now = SystemClock.uptimeMillis();
        elapsedTime += (now - lastFrameTime);
        lastFrameTime = now;
        GlobalState.activity.textureAllocator.resultRenderer.lastTime = now;
        // playBgm stops any playing track first, so resuming does not start a second copy of one
        // that kept playing.
        GameThread.playBgm();
        super.onResume();
    }

    @Override
    public final void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.onSurfaceChanged(holder, format, width, height);
    }

    /**
     * Sends the loop back to state 10, so loading and the menu flow run again on the next passes.
     * The stage flags and questionActive are cleared with it.
     */
    @Override
    public final void onSurfaceDestroyed() {
        super.onSurfaceDestroyed();

        // The game in progress is dropped: 10 leads to 11 and then to the intro or the menu, never
        // back into the quiz.
        state = 10;
        stageZeroDone = false;
        stageOneDone = false;
        stageTwoDone = false;
        stageThreeDone = false;
        stageFourDone = false;
        questionActive = false;
    }

    @Override
    public final void run() {
        while (active) {
            // Polls every 500 ms while paused. The check after the wait lets a stop during the
            // pause end the thread without running a step.
            while (active && paused) {
                try {
                    sleep(500L);
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            if (!active) {
                break;
            }

            // Only records the state seen on this pass; no step reads lastState.
            if (lastState != state) {
                lastState = state;
            }

            switch (state) {
                // Hides the scene and loads sounds before anything is drawn; it runs once per
                // start or surface loss.
                case 10:
                    GlobalState.activity.textureAllocator.gradientEnabled = false;
                    GlobalState.activity.textureAllocator.gameController.initialized = false;
                    GlobalState.activity.textureAllocator.globeRenderer.sceneReady = false;
                    GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.visible = false;
                    GlobalState.activity.textureAllocator.globeRenderer.spinner.active = false;
                    GlobalState.activity.soundPlayer.load();
                    state++;
                    break;
                case 11:
                    // Holds here until the texture allocator reports a non-zero size, which the
                    // layouts in later states need.
                    if (GlobalState.activity.textureAllocator.screenWidth > 0 && GlobalState.activity.textureAllocator.screenHeight > 0) {
                        if (skipIntro) {
                            state = 100;
                        } else {
                            state = 50;
                        }
                    }
                    break;
                case 50:
                    // Advances first, then pauses 100 ms and prepares the logo with the controller
                    // not yet initialized.
                    state++;

                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    GlobalState.activity.textureAllocator.gameController.initLogo();
                    GlobalState.activity.textureAllocator.gameController.initialized = false;

                    break;
                case 51:
                    // Logo timing: 1.5 s blank, then a fade-in at speed 1 that 52 waits for, a 3 s
                    // hold at 53, a fade-out that 54 waits for, then 0.5 s at 55 before the logo
                    // is released.
                    try {
                        sleep(1500);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    state++;

                    GlobalState.activity.textureAllocator.gameController.fadeSpeed = 1.0f;
                    GlobalState.activity.textureAllocator.gameController.fadingIn = true;
                    GlobalState.activity.textureAllocator.gameController.initialized = true;

                    break;
                case 52:
                    if (!GlobalState.activity.textureAllocator.gameController.fadingIn) {
                        state++;
                    }
                    break;
                case 53:
                    try {
                        sleep(3000);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    state++;

                    GlobalState.activity.textureAllocator.gameController.fadingOut = true;

                    break;
                case 54:
                    if (!GlobalState.activity.textureAllocator.gameController.fadingOut) {
                        state++;
                        GlobalState.activity.textureAllocator.gameController.initialized = false;
                    }
                    break;
                case 55:
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    // The logo's resources are released here, and the flash at 80 follows rather
                    // than the plain menu entry.
                    state = 80;
                    GlobalState.activity.textureAllocator.gameController.releaseLogo();
                    break;
                case 80: {
                    // After prepareRound, the controller is forced fully visible in mode 1 and a
                    // flash starts from flashAlpha 10; 81 moves to the menu once it has counted
                    // down to 0.
                    state++;

                    prepareRound();

                    GameController controller = GlobalState.activity.textureAllocator.gameController;
                    controller.flashAlpha = 10.0f;
                    controller.screenMode = 1;
                    controller.alpha = 1.0f;
                    controller.fadingIn = false;
                    GlobalState.activity.textureAllocator.globeRenderer.textureIndex = 2;
                    GlobalState.activity.textureAllocator.gradientEnabled = true;
                    controller.flashing = true;
                    controller.initialized = true;
                    break;
                }
                case 81:
                    if (GlobalState.activity.textureAllocator.gameController.flashAlpha <= 0.0f) {
                        state = 100;
                    }
                    break;
                case 100:
                    // Menu entry, reached after the intro, after the settings, gallery and
                    // orientation steps, and after each game. CallbackRunnable runs on the
                    // handler's thread; the round is reset and the menu track restarted here.
                    state++;
                    handler.post(new CallbackRunnable(this));
                    prepareRound();
                    GameThread.playBgm();
                    break;
                case 101:
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    state++;
                    break;
                case 102:
                    state++;

                    // The fade-in at speed 2 runs only while the controller is not initialized.
                    // prepareRound leaves initialized false only when it had to switch modes.
                    if (!GlobalState.activity.textureAllocator.gameController.initialized) {
                        GlobalState.activity.textureAllocator.gameController.fadeSpeed = 2.0f;
                        GlobalState.activity.textureAllocator.gameController.fadingIn = true;
                        GlobalState.activity.textureAllocator.gameController.initialized = true;
                    }

                    break;
                case 103:
                    if (GlobalState.activity.textureAllocator.gameController.fadingIn) {
                    } else {
                        state++;
                        // After stageZeroDone the state is 104, which has no case here, so the
                        // loop only paces until state is set to 105.
                        stageZeroDone = true;
                    }
                    break;
                // Only action buttons 0 to 3 are accepted. Any other selection[0] leaves state at
                // 105, to be checked again next pass. State 106 indexes menuLabels with the
                // same value.
                case 105:
                    switch (selection[0]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            state++;

                            // The glow on the chosen label is what 106 waits for; DismissRunnable
                            // runs on the handler's thread.
                            GlobalState.activity.textureAllocator.gameController.menuLabels[selection[0]].startGlow();
                            GlobalState.activity.soundPlayer.play(2);
                            handler.post(new DismissRunnable(this));
                            break;
                    }
                    break;
                case 106:
                    // Indexes menuLabels with selection[0], so selection must still hold the value
                    // that 105 accepted.
                    if (GlobalState.activity.textureAllocator.gameController.menuLabels[selection[0]].fadeDone) {
                        state++;
                        GlobalState.activity.textureAllocator.gameController.fadingOut = true;
                        GlobalState.activity.textureAllocator.gameController.fadeSpeed = 2.0f;
                    }
                    break;
                case 107:
                    if (!GlobalState.activity.textureAllocator.gameController.fadingOut) {
                        // 0 starts a capital game and 1 a heritage game at 1000; 2 opens the
                        // gallery at 300 and 3 the settings at 200. Any other value keeps the loop
                        // at 107.
                        switch (selection[0]) {
                            case 0:
                            case 1:
                                if (selection[0] == 0) {
                                    mode = 0;
                                } else {
                                    mode = 1;
                                }
                                state = 1000;
                                // textureIndex follows gameData.textureMode, which settings switches 1
                                // and 2 set.
                                GlobalState.activity.textureAllocator.globeRenderer.textureIndex = GlobalState.activity.gameData.textureMode;
                                GlobalState.activity.textureAllocator.gameController.initialized = false;
                                break;
                            case 2:
                                state = 300;
                                break;
                            case 3:
                                state = 200;
                                break;
                        }
                    }
                    break;
                // Requests controller mode 2 from alpha 0 and fades it in at speed 2; 201 waits
                // for the fade.
                case 200: {
                    state++;

                    GlobalState.activity.textureAllocator.gameController.fadeSpeed = 2.0f;

                    GameController controller = GlobalState.activity.textureAllocator.gameController;
                    controller.nextMode = 2;
                    controller.alpha = 0.0f;
                    controller.fadingIn = false;
                    controller.modeChangeRequested = true;
                    GlobalState.activity.textureAllocator.gameController.fadingIn = true;

                    break;
                }
                case 201:
                    if (GlobalState.activity.textureAllocator.gameController.fadingIn) {
                    } else {
                        // stageOneDone and state 202, which has no case here, hold the settings
                        // screen until state is moved to 203.
                        state++;
                        stageOneDone = true;
                    }
                    break;
                case 203:
                    // Options come in pairs, and each redraws its partner's label. 1 and 2 pick
                    // textureMode 0 or 1, 4 and 5 turn sound on or off, and 7 and 8 pick
                    // screenRotation 1 or 2. Picking the value already set changes nothing but
                    // still returns to 202. 14 leaves through 280 and 15 opens the reset dialog at
                    // 250. Any other value keeps the state at 203.
                    switch (selection[0]) {
                        case 1:
                            if (GlobalState.activity.gameData.textureMode != 0) {
                                GlobalState.activity.gameData.textureMode = 0;
                                GlobalState.activity.textureAllocator.gameController.settingLabels[2].fadeEnabled = false;
                                GlobalState.activity.textureAllocator.gameController.settingLabels[2].redraw();
                                GlobalState.activity.textureAllocator.gameController.settingLabels[selection[0]].startGlow();
                                GlobalState.activity.textureAllocator.globeRenderer.textureIndex = GlobalState.activity.gameData.textureMode;
                            }

                            stageOneDone = true;
                            GlobalState.activity.soundPlayer.play(1);
                            state--;
                            break;
                        case 2:
                            if (GlobalState.activity.gameData.textureMode != 1) {
                                GlobalState.activity.gameData.textureMode = 1;
                                GlobalState.activity.textureAllocator.gameController.settingLabels[1].fadeEnabled = false;
                                GlobalState.activity.textureAllocator.gameController.settingLabels[1].redraw();
                                GlobalState.activity.textureAllocator.gameController.settingLabels[selection[0]].startGlow();
                                GlobalState.activity.textureAllocator.globeRenderer.textureIndex = GlobalState.activity.gameData.textureMode;
                            }
                            stageOneDone = true;
                            GlobalState.activity.soundPlayer.play(1);
                            state--;
                            break;
                        case 4:
                            if (!GlobalState.activity.gameData.soundEnabled) {
                                GlobalState.activity.gameData.soundEnabled = true;
                                GlobalState.activity.textureAllocator.gameController.settingLabels[5].fadeEnabled = false;
                                GlobalState.activity.textureAllocator.gameController.settingLabels[5].redraw();
                                GlobalState.activity.textureAllocator.gameController.settingLabels[selection[0]].startGlow();
                            }
                            state--;
                            stageOneDone = true;
                            GlobalState.activity.soundPlayer.play(1);
                            break;
                        case 5:
                            // Turning sound off is the one option here that plays no click.
                            if (GlobalState.activity.gameData.soundEnabled) {
                                GlobalState.activity.gameData.soundEnabled = false;
                                GlobalState.activity.textureAllocator.gameController.settingLabels[4].fadeEnabled = false;
                                GlobalState.activity.textureAllocator.gameController.settingLabels[4].redraw();
                                GlobalState.activity.textureAllocator.gameController.settingLabels[selection[0]].startGlow();
                            }
                            state--;
                            stageOneDone = true;
                            break;
                        case 7:
                            if (GlobalState.activity.gameData.screenRotation != 1) {
                                GlobalState.activity.gameData.screenRotation = 1;
                                GlobalState.activity.textureAllocator.gameController.settingLabels[8].fadeEnabled = false;
                                GlobalState.activity.textureAllocator.gameController.settingLabels[8].redraw();
                                GlobalState.activity.textureAllocator.gameController.settingLabels[selection[0]].startGlow();
                            }
                            state--;
                            stageOneDone = true;
                            GlobalState.activity.soundPlayer.play(1);
                            break;
                        case 8:
                            if (GlobalState.activity.gameData.screenRotation != 2) {
                                GlobalState.activity.gameData.screenRotation = 2;
                                GlobalState.activity.textureAllocator.gameController.settingLabels[7].fadeEnabled = false;
                                GlobalState.activity.textureAllocator.gameController.settingLabels[7].redraw();
                                GlobalState.activity.textureAllocator.gameController.settingLabels[selection[0]].startGlow();
                            }
                            state--;
                            stageOneDone = true;
                            GlobalState.activity.soundPlayer.play(1);
                            break;
                        case 14:
                            state = 280;
                            GlobalState.activity.soundPlayer.play(3);
                            break;
                        case 15:
                            state = 250;
                            GlobalState.activity.soundPlayer.play(1);
                            break;
                    }
                    break;
                case 250: /* reset dialog */
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    state++;
                    // pressed[15] is the reset button's entry; it is cleared after the 200 ms
                    // pause and before the dialog is built.
                    GlobalState.activity.textureAllocator.gameController.pressed[15] = false;
                    break;
                case 251:
                    state++;
                    // The builder is stored on the activity and shown through DialogShowTask on
                    // the handler's thread; the state then rests at 252, which has no case here.
                    GlobalState.activity.dialogBuilder = new AlertDialog.Builder(GlobalState.activity);
                    GlobalState.activity.dialogBuilder.setMessage(GlobalState.activity.getString(R.string.dlg_erase_data));
                    GlobalState.activity.dialogBuilder.setPositiveButton(GlobalState.activity.getString(R.string.dlg_yes), new CounterClickListener(this));
                    GlobalState.activity.dialogBuilder.setNegativeButton(GlobalState.activity.getString(R.string.dlg_no), new ResetClickListener(this));
                    handler.post(new DialogShowTask(this));
                    break;
                case 253:
                    state++;
                    // Runs gameData.clearSelection before the dlg_erase_data_complete message is
                    // built. That dialog has a single neutral button, and the state rests at 254.
                    GlobalState.activity.gameData.clearSelection();
                    GlobalState.activity.dialogBuilder = new AlertDialog.Builder(GlobalState.activity);
                    GlobalState.activity.dialogBuilder.setMessage(GlobalState.activity.getString(R.string.dlg_erase_data_complete));
                    GlobalState.activity.dialogBuilder.setNeutralButton(GlobalState.activity.getString(R.string.dlg_ok), new IncrementClickListener(this));
                    handler.post(new ShowRunnable(this));
                    break;
                case 255:
                    // Returns to the settings wait, which sets stageOneDone again and rests at
                    // 202.
                    state = 201;
                    break;
                case 280:
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    state++;
                    // The settings screen fades out before the orientation check at 281 runs.
                    GlobalState.activity.textureAllocator.gameController.fadingOut = true;
                    break;
                case 281:
                    if (!GlobalState.activity.textureAllocator.gameController.fadingOut) {
                        // orientation differs from the saved setting
                        if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                                && GlobalState.activity.gameData.screenRotation != 1
                                || GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                                && GlobalState.activity.gameData.screenRotation != 2) {
                            // && binds tighter than ||, so the test is (portrait and rotation not
                            // 1) or (landscape and rotation not 2). When the current orientation
                            // already matches the saved one, the state returns to the menu at 100.
                            state++;
                        } else {
                            state = 100;
                        }
                    }
                    break;
                case 282:
                    state++;
                    // OrientationResetTask runs on the handler's thread; the state then rests at
                    // 283, which has no case here.
                    handler.post(new OrientationResetTask(this));
                    break;
                // Same entry pattern as 200, with controller mode 3 and stageTwoDone.
                case 300: {
                    state++;

                    GlobalState.activity.textureAllocator.gameController.fadeSpeed = 2.0f;

                    GameController controller = GlobalState.activity.textureAllocator.gameController;
                    controller.nextMode = 3;
                    controller.alpha = 0.0f;
                    controller.fadingIn = false;
                    controller.modeChangeRequested = true;
                    GlobalState.activity.textureAllocator.gameController.fadingIn = true;

                    break;
                }
                case 301:
                    if (GlobalState.activity.textureAllocator.gameController.fadingIn) {
                    } else {
                        state++;
                        stageTwoDone = true;
                    }
                    break;
                case 303:
                    state++;
                    // Entry 14 gets only the back sound and no glow. At 305 it goes, like every
                    // value other than 0 and 1, back to the menu at 100.
                    if (selection[0] != 14) {
                        GlobalState.activity.textureAllocator.gameController.galleryLabels[selection[0]].startGlow();
                        GlobalState.activity.soundPlayer.play(1);
                    } else {
                        GlobalState.activity.soundPlayer.play(3);
                    }
                    break;
                case 304:
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    state++;
                    GlobalState.activity.textureAllocator.gameController.fadingOut = true;
                    break;
                case 305:
                    if (!GlobalState.activity.textureAllocator.gameController.fadingOut) {
                        switch (selection[0]) {
                            case 0:
                                state = 400;
                                break;
                            case 1:
                                state = 500;
                                break;
                            default:
                                state = 100;
                                break;
                        }
                    }
                    break;
                case 400:
                    state++;

                    GlobalState.activity.textureAllocator.gameController.fadeSpeed = 2.0f;
                    // Unlike 300, alpha and fadingIn are not reset here. 401 waits until the
                    // controller has cleared modeChangeRequested and finished fading in.
                    GlobalState.activity.textureAllocator.gameController.nextMode = 4;
                    GlobalState.activity.textureAllocator.gameController.modeChangeRequested = true;

                    break;
                case 401:
                    if (!GlobalState.activity.textureAllocator.gameController.modeChangeRequested
                            && !GlobalState.activity.textureAllocator.gameController.fadingIn) {
                        state++;
                        stageThreeDone = true;
                    }
                    break;
                case 403:
                    // Back from this sub-screen: sound, a 200 ms pause, then a fade-out that 404
                    // waits for.
                    GlobalState.activity.soundPlayer.play(3);

                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    state++;
                    GlobalState.activity.textureAllocator.gameController.fadingOut = true;
                    break;
                case 404:
                    if (!GlobalState.activity.textureAllocator.gameController.fadingOut) {
                        // Returns to 300, which fades the gallery in again.
                        state = 300;
                    }
                    break;
                case 500:
                    state++;

                    GlobalState.activity.textureAllocator.gameController.fadeSpeed = 2.0f;
                    // Same as 400 with controller mode 7, ending at stageFourDone.
                    GlobalState.activity.textureAllocator.gameController.nextMode = 7;
                    GlobalState.activity.textureAllocator.gameController.modeChangeRequested = true;

                    break;
                case 501:
                    if (!GlobalState.activity.textureAllocator.gameController.modeChangeRequested
                            && !GlobalState.activity.textureAllocator.gameController.fadingIn) {
                        state++;
                        stageFourDone = true;
                    }
                    break;
                case 503:
                    GlobalState.activity.soundPlayer.play(3);

                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    state++;
                    GlobalState.activity.textureAllocator.gameController.fadingOut = true;
                    break;
                case 504:
                    if (!GlobalState.activity.textureAllocator.gameController.fadingOut) {
                        state = 300;
                    }
                    break;
                case 1000:
                    // A half-second pause, then startGame. After it the item indices go to -1, and
                    // rank and its counter restart for the new game.
                    state++;

                    try {
                        sleep(500L);
                    } catch (InterruptedException e) {
                        // ignore
                    }

                    startGame();
                    capitalIndex = -1;
                    selectedHeritageIndex = -1;
                    rank = resources.getInteger(R.integer.game_rank_start);
                    rankUpCounter = 0;

                    break;
                case 1001:
                    state++;

                    // The menu track is stopped while the start banner shows; 1006 starts the game
                    // track.
                    GameThread.stopMusic();

                    break;
                case 1002: {
                    state++;
                    String title, msg;
                    if (mode == 0) {
                        msg = GlobalState.activity.getString(R.string.start_capital);
                        title = GlobalState.activity.getString(R.string.title_menu_1);
                    } else {
                        msg = GlobalState.activity.getString(R.string.start_heritage);
                        title = GlobalState.activity.getString(R.string.title_menu_2);
                    }

                    // scaledDensity is handed to timeLabel before setText, and the label's width
                    // and height are read after it.
                    float scale = GlobalState.activity.displayMetrics.scaledDensity;
                    GlobalState.activity.textureAllocator.resultRenderer.timeLabel.density = scale;
                    GlobalState.activity.textureAllocator.resultRenderer.timeLabel.setText(title);

                    int labelWidth = GlobalState.activity.textureAllocator.resultRenderer.timeLabel.width;
                    int labelHeight = GlobalState.activity.textureAllocator.resultRenderer.timeLabel.height;

                    // Centred across width and vertically inside the banner's heading strip. With
                    // startBgHeight 40 and labelHeight 20, the label sits 10 below startBgY.
                    GlobalState.activity.textureAllocator.resultRenderer.timeLabel.x = (width - labelWidth) / 2;
                    GlobalState.activity.textureAllocator.resultRenderer.timeLabel.y = (int) (GlobalState.activity.textureAllocator.resultRenderer.startBgY + (GlobalState.activity.textureAllocator.resultRenderer.startBgHeight - labelHeight) / 2.0f);

                    GlobalState.activity.textureAllocator.resultRenderer.timeLabel.clear();

                    GlobalState.activity.textureAllocator.resultRenderer.timeLabel.align = 5;
                    GlobalState.activity.textureAllocator.resultRenderer.timeLabel.createTexture(0, labelHeight / 2, fontSize, resources.getColor(R.color.str_default), title);

                    GlobalState.activity.textureAllocator.resultRenderer.headerPanel.clearBitmap();
                    GlobalState.activity.textureAllocator.resultRenderer.headerPanel.setText(
                            fontSize,
                            resources.getColor(R.color.str_default),
                            msg
                    );

                    // 1003 waits until headerPanel stops animating before it shows the waiting
                    // mark.
                    GlobalState.activity.textureAllocator.resultRenderer.headerPanel.charsPerStep = 2;

                    break;
                }
                case 1003:
                    if (GlobalState.activity.textureAllocator.resultRenderer.headerPanel.animating) {
                    } else {
                        state++;
                        overlayActive = true;

                        // The main panel height is a fixed fraction of height: 824 gives about 98.
                        // mainTop leaves mainHeight plus commandBarHeight below the panel.
                        GlobalState.activity.textureAllocator.resultRenderer.mainHeight = height * 0.11893204f;
                        GlobalState.activity.textureAllocator.resultRenderer.mainTop = height - GlobalState.activity.textureAllocator.resultRenderer.mainHeight - GlobalState.activity.textureAllocator.gameController.commandBarHeight;

                        // Kind 3 is the mark every waiting point uses (1003, 2900, 9001, 9101).
                        // Here it sits result_tap above the screen's middle, and the state rests
                        // at 1004, which has no case here.
                        GlobalState.activity.textureAllocator.judgeMark.setKind(3);
                        GlobalState.activity.textureAllocator.judgeMark.offsetY = height / 2 - resources.getDimensionPixelSize(R.dimen.result_tap);
                        GlobalState.activity.textureAllocator.judgeMark.visible = true;
                    }
                    break;
                case 1005:
                    state++;
                    // Hides the start banner and fades the controller in; kind -1 takes the
                    // waiting mark away.
                    GlobalState.activity.textureAllocator.resultRenderer.showStart = false;
                    GlobalState.activity.textureAllocator.gameController.initialized = true;
                    GlobalState.activity.textureAllocator.gameController.fadingIn = true;
                    GlobalState.activity.textureAllocator.judgeMark.setKind(-1);
                    break;
                case 1006:
                    if (GlobalState.activity.textureAllocator.gameController.modeChangeRequested || GlobalState.activity.textureAllocator.gameController.fadingIn) {
                    } else {
                        // Only after both the mode change asked for in startGame and the fade have
                        // ended does music start, chosen by the controller's screen mode at that
                        // moment.
                        state = 2000;
                        GameThread.playBgm();
                    }
                    break;
                case 2000:
                    state++;
                    // Each question starts here. The score display is aimed at the current score
                    // and the timer bar is full before nextQuestion fills the panel.
                    GlobalState.activity.textureAllocator.resultRenderer.layout();
                    GlobalState.activity.textureAllocator.resultRenderer.setTargetScore(score);
                    GlobalState.activity.textureAllocator.resultRenderer.showMain = true;
                    GlobalState.activity.textureAllocator.resultRenderer.timerProgress = 1.0f;
                    GlobalState.activity.textureAllocator.resultRenderer.showTimer = true;
                    nextQuestion();
                    break;
                case 2001:
                    if (GlobalState.activity.textureAllocator.resultRenderer.mainPanel.animating) {
                    } else {
                        // The countdown starts and input opens only once the question text has
                        // finished, with answered and timeUp cleared for this question.
                        state = 2010;
                        GlobalState.activity.textureAllocator.resultRenderer.timerCountdown = true;
                        answered = false;
                        inputEnabled = true;
                        timeUp = false;

                        // The help button gets its normal colour only while helps remain; 2011
                        // switches it to help_remain_disable again.
                        if (helpCount > 0) {
                            GlobalState.activity.textureAllocator.gameController.buttonLabels[1].setColor(resources.getColor(R.color.btn_str_default));
                            GlobalState.activity.textureAllocator.gameController.buttonLabels[1].redraw();
                        }
                        // Baseline for grantHelpRewards at 2800, taken before this question can
                        // add anything.
                        helpScoreMark = score;
                    }
                    break;
                // Leaves when answered is set or the timer overlay has run down to 0. A distance
                // is measured in 2011 only when answered is set. Otherwise lastDistance is -1, and
                // judge gives grade 1 unless timeUp is set.
                case 2010:
                    if (answered) {
                        state++;
                    } else {
                        if (GlobalState.activity.textureAllocator.resultRenderer.timerProgress <= 0.0f) {
                            state++;
                        }
                    }
                    break;
                case 2011: {
                    state++;

                    // Help is disabled for display as soon as the answer phase ends, whatever
                    // helpCount is.
                    GlobalState.activity.textureAllocator.gameController.buttonLabels[1].setColor(resources.getColor(R.color.help_remain_disable));
                    GlobalState.activity.textureAllocator.gameController.buttonLabels[1].redraw();

                    GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.visible = true;

                    // The panel shows the correct answer. In mode 0 that is the country's detail
                    // label; in mode 1 it is the site name and, on a second line, its country.
                    String resultMessage = "";
                    if (mode == 0) {
                        resultMessage = GlobalState.activity.gameData.countryList.get(capitalIndex).detail.label;
                    } else {
                        RecordItem heritage = GlobalState.activity.gameData.heritages.get(selectedHeritageIndex);
                        // A probe ListItem holding only itemId is passed to indexOf, which matches
                        // by ListItem.equals. Every heritage's countryCode is expected to appear
                        // in heritageCountries.
                        ListItem country = new ListItem();
                        country.itemId = (short) heritage.countryCode;
                        // 国名の取得
                        country = GlobalState.activity.gameData.heritageCountries.get(GlobalState.activity.gameData.heritageCountries.indexOf(country));
                        resultMessage = heritage.name + "\n" + country.label;
                    }

                    float moveX;
                    float moveY;

                    if (answered) {
                        // Distance between the dragOverlay and spinner touch points comes from
                        // distanceArc; it reaches totalDrift only when an answer was given.
                        lastDistance = GlobalState.activity.textureAllocator.globeRenderer.distanceArc.computeArc(
                                GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.touchX, GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.touchY,
                                GlobalState.activity.textureAllocator.globeRenderer.spinner.touchX, GlobalState.activity.textureAllocator.globeRenderer.spinner.touchY
                        );
                        totalDrift += lastDistance;

                        // Both orientations are normalized first so that the differences below are
                        // taken in one range.
                        GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.pitch = GlobeRenderer.normalizeAngle(GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.pitch);
                        GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.yaw = GlobeRenderer.normalizeAngle(GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.yaw);
                        GlobalState.activity.textureAllocator.globeRenderer.spinner.pitch = GlobeRenderer.normalizeAngle(GlobalState.activity.textureAllocator.globeRenderer.spinner.pitch);
                        GlobalState.activity.textureAllocator.globeRenderer.spinner.yaw = GlobeRenderer.normalizeAngle(GlobalState.activity.textureAllocator.globeRenderer.spinner.yaw);

                        float diffV = GlobeRenderer.normalizeAngle(
                                GlobalState.activity.textureAllocator.globeRenderer.spinner.yaw - GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.yaw
                        );
                        float diffH = GlobeRenderer.normalizeAngle(
                                GlobalState.activity.textureAllocator.globeRenderer.spinner.pitch - GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.pitch
                        );
                        // A far miss, with a combined difference of at least 120 (120 * 120 =
                        // 14400), on a zoomed globe shifts the view 5% of the way toward the
                        // spinner; every other case shifts it 20%. With dragOverlay yaw 30,
                        // spinner yaw 50 and factor 0.2, diffV is 20 and moveX is -(4 + 30) = -34.
                        float factor;
                        if ((diffH * diffH + diffV * diffV) >= 14400.0f && GlobalState.activity.textureAllocator.globeRenderer.zoomed) {
                            factor = 0.05f;
                        } else {
                            factor = 0.2f;
                        }
                        moveX = -(diffV * factor + GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.yaw);
                        moveY = -(diffH * factor + GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.pitch);
                    } else {
                        // With no answer the view turns straight to the dragOverlay point.
                        lastDistance = -1.0f;
                        GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.pitch = GlobeRenderer.normalizeAngle(GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.pitch);
                        GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.yaw = GlobeRenderer.normalizeAngle(GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.yaw);
                        moveX = -GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.yaw;
                        moveY = -GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.pitch;
                    }

                    // judge runs after the distance is known and before the time sum, which reads
                    // the grade it sets.
                    judge(lastDistance);

                    // Hits add only the used part of the timer: with timerProgress at 0.25, this
                    // adds 0.75 * 40000 = 30000. Every other grade adds the full duration.
                    if (grade == 6 || grade == 5) {
                        float timerRatio = (1.0f - GlobalState.activity.textureAllocator.resultRenderer.timerProgress) / 1.0f;
                        totalTime += timerRatio * GlobalState.activity.textureAllocator.resultRenderer.timerDuration;
                    } else {
                        totalTime += GlobalState.activity.textureAllocator.resultRenderer.timerDuration;
                    }

                    // The question text is replaced by the correct answer's name.
                    GlobalState.activity.textureAllocator.resultRenderer.mainPanel.clearBitmap();
                    GlobalState.activity.textureAllocator.resultRenderer.mainPanel.setText(
                            fontSize,
                            resources.getColor(R.color.str_default),
                            resultMessage
                    );

                    // Pitch is clamped to between -45 and 45 before the 1500 animation; yaw is not
                    // clamped.
                    if (moveY > 45.0f) {
                        moveY = 45.0f;
                    } else if (moveY < -45.0f) {
                        moveY = -45.0f;
                    }

                    GlobalState.activity.textureAllocator.globeRenderer.animateTo(moveX, moveY, 1500);

                    // judge passes -1 to setKind for a time-up; the mark is shown only when
                    // effectType is not -1.
                    if (GlobalState.activity.textureAllocator.judgeMark.effectType != -1) {
                        GlobalState.activity.textureAllocator.judgeMark.visible = true;
                    }
                    break;
                }
                // Only kinds 0 and 1, the excellent and good marks from judge, get the score
                // animation; any other kind goes straight to 2800. The step after that waits until
                // judgeMark.state is exactly 2100.
                case 2012:
                    if (GlobalState.activity.textureAllocator.judgeMark.effectType == 0
                            || GlobalState.activity.textureAllocator.judgeMark.effectType == 1) {
                    } else {
                        state = 2800;
                        break;
                    }

                    if (GlobalState.activity.textureAllocator.judgeMark.state == 2100) {
                        state++;

                        int scoreToAdd;

                        // The same amounts were already added to score by judge; this only drives
                        // the on-screen add animation.
                        switch (GlobalState.activity.textureAllocator.judgeMark.effectType) {
                            case 0:
                                scoreToAdd = resources.getInteger(R.integer.score_excellent);
                                break;
                            default:
                                scoreToAdd = resources.getInteger(R.integer.score_good);
                                break;
                        }

                        GlobalState.activity.textureAllocator.resultRenderer.showAddScore(scoreToAdd);
                    }
                    break;
                case 2013:
                    if (!GlobalState.activity.textureAllocator.resultRenderer.showAddScore) {
                        GlobalState.activity.textureAllocator.resultRenderer.setTargetScore(score);
                        // A combo needs this answer and the previous one both excellent. E then E
                        // gives combo 2, a third E gives 3, and any other grade sets it back to 0.
                        // maxCombo keeps the highest value reached.
                        if (grade == 6 && lastGrade == 6) {
                            state = 2100;
                            if (combo <= 0) {
                                combo = 2;
                            } else {
                                combo++;
                            }
                            if (combo > maxCombo) {
                                maxCombo = combo;
                            }
                        } else {
                            state = 2800;
                            // judgeMark.state moves on by one, as at 2103 after a combo.
                            GlobalState.activity.textureAllocator.judgeMark.state++;
                            combo = 0;
                        }
                    }
                    break;
                case 2100:
                    state++;
                    // The combo display starts from step 0 with its finished flag cleared; 2101
                    // waits for that flag.
                    GlobalState.activity.textureAllocator.resultRenderer.comboCount = combo;
                    GlobalState.activity.textureAllocator.resultRenderer.comboState = 0;
                    GlobalState.activity.textureAllocator.resultRenderer.comboFinished = false;
                    GlobalState.activity.textureAllocator.resultRenderer.showCombo = true;
                    GlobalState.activity.soundPlayer.play(7);
                    break;
                case 2101:
                    if (GlobalState.activity.textureAllocator.resultRenderer.comboFinished) {
                        state++;

                        // The bonus grows with the run: if score_combo were 50, combo 3 would add
                        // 150.
                        int bonusScore = combo * resources.getInteger(R.integer.score_combo);

                        GlobalState.activity.textureAllocator.resultRenderer.showAddScore(bonusScore);
                        if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            GlobalState.activity.textureAllocator.resultRenderer.addScoreLabel.y = (int) (height * 0.62742716f);
                        } else {
                            GlobalState.activity.textureAllocator.resultRenderer.addScoreLabel.y = (int) (height * 0.7123894f);
                        }

                        // score gains the bonus only after the add animation starts with the same
                        // amount; 2102 then aims the score display at the new total.
                        score += bonusScore;
                    }
                    break;
                case 2102:
                    if (!GlobalState.activity.textureAllocator.resultRenderer.showAddScore) {
                        state++;
                        GlobalState.activity.textureAllocator.resultRenderer.setTargetScore(score);
                    }
                    break;
                case 2103:
                    // Leaves the combo path, moving judgeMark and the combo display one step on.
                    state = 2800;
                    GlobalState.activity.textureAllocator.judgeMark.state++;
                    GlobalState.activity.textureAllocator.resultRenderer.comboState++;
                    break;
                case 2800:
                    if (GlobalState.activity.textureAllocator.globeRenderer.animating || GlobalState.activity.textureAllocator.judgeMark.visible) {
                    } else {
                        GlobalState.activity.textureAllocator.resultRenderer.showAddScore = false;
                        // Stored before any unlock, so the next 2013 compares against this answer.
                        lastGrade = grade;

                        // Help rewards are checked after any combo bonus has been added to score.
                        grantHelpRewards();

                        // The game ends once lives is 0 or below.
                        if (GlobalState.activity.textureAllocator.resultRenderer.lives <= 0) {
                            state = 9000;
                        } else {
                            state = 2900;

                            // A miss, time-up or no answer goes straight to the 2900 prompt; only
                            // excellent and good answers can unlock an image.
                            if (GlobalState.activity.textureAllocator.judgeMark.effectType == 0
                                    || GlobalState.activity.textureAllocator.judgeMark.effectType == 1) {
                            } else {
                                break;
                            }

                            if (mode == 0) {
                                ListItem countryEntry = GlobalState.activity.gameData.countryList.get(capitalIndex);
                                // Short.valueOf boxes to Short, so indexOf, which compares with
                                // equals, matches only Short elements; an int would box to Integer
                                // and never match. In this mode only items listed in flagCodes
                                // unlock an image, and each one only once, as isFlagAvailable records.
                                boolean hasImage = GlobalState.activity.gameData.flagCodes.indexOf(Short.valueOf(countryEntry.itemId)) >= 0;
                                if (hasImage) {
                                    if (!GlobalState.activity.gameData.isFlagAvailable(countryEntry.itemId)) {
                                        state = 3000;
                                        GlobalState.activity.gameData.addUn(countryEntry.itemId);
                                    }
                                }
                            } else {
                                RecordItem siteEntry = GlobalState.activity.gameData.heritages.get(selectedHeritageIndex);
                                // A heritage site unlocks on its first excellent or good answer,
                                // recorded by addHeritage.
                                if (!GlobalState.activity.gameData.isHeritageAvailable((short) siteEntry.id)) {
                                    state = 3100;
                                    GlobalState.activity.gameData.addHeritage((short) siteEntry.id);
                                }
                            }
                        }
                    }
                    break;
                case 2900:

                    // 2901 has no case here; 2902 returns to 2000 for the next question.
                    state++;

                    overlayActive = true;
                    GlobalState.activity.textureAllocator.judgeMark.setKind(3);
                    GlobalState.activity.textureAllocator.judgeMark.visible = true;
                    break;
                case 2902:
                    // The question loop goes on from 2000, with the waiting mark taken away.
                    state = 2000;
                    GlobalState.activity.textureAllocator.judgeMark.setKind(-1);
                    break;
                case 3000: {
                    ListItem countryEntry = GlobalState.activity.gameData.countryList.get(capitalIndex);
                    // getIdentifier looks up a drawable named f followed by the item id. The
                    // resource id is kept in pendingIndex, and 3001 polls the load.
                    int flagResourceId = resources.getIdentifier("f" + String.valueOf(countryEntry.itemId), "drawable", GlobalState.activity.getPackageName());

                    bitmapSlot = GlobalState.activity.textureAllocator.addBitmap(flagResourceId, null);
                    state++;
                    GlobalState.activity.textureAllocator.judgeMark.pendingIndex = flagResourceId;
                    GlobalState.activity.soundPlayer.play(4);
                    break;
                }
                case 3001:
                    if (GlobalState.activity.textureAllocator.isLoaded(bitmapSlot)) {
                        state++;

                        // Texture info is copied into the array before releaseSlot frees the slot;
                        // entries 1 to 3 lay out the plate for kind 4.
                        int[] textureInfo = new int[4];
                        GlobalState.activity.textureAllocator.getTextureInfo(bitmapSlot, textureInfo);
                        GlobalState.activity.textureAllocator.releaseSlot(bitmapSlot);
                        GlobalState.activity.textureAllocator.judgeMark.layoutPlate(textureInfo[1], textureInfo[2], textureInfo[3]);
                        GlobalState.activity.textureAllocator.judgeMark.setKind(4);
                    }
                    break;
                case 3002:
                    state++;
                    // The unlock display shows with overlayActive raised; 3003 waits until
                    // judgeMark reports finished.
                    GlobalState.activity.textureAllocator.judgeMark.visible = true;
                    overlayActive = true;
                    break;
                case 3003:
                    if (GlobalState.activity.textureAllocator.judgeMark.finished) {
                        overlayActive = false;
                        state++;
                    }
                    break;
                case 3004:
                    // After the unlock display, play goes on through the usual waiting prompt at
                    // 2900.
                    state = 2900;
                    GlobalState.activity.textureAllocator.judgeMark.setKind(-1);
                    break;
                case 3100: {
                    RecordItem siteEntry = GlobalState.activity.gameData.heritages.get(selectedHeritageIndex);
                    // Same as the 3000 path, with an h-prefixed drawable and mark kind 5.
                    int heritageResourceId = resources.getIdentifier("h" + String.valueOf(siteEntry.id), "drawable", GlobalState.activity.getPackageName());

                    bitmapSlot = GlobalState.activity.textureAllocator.addBitmap(heritageResourceId, null);
                    state++;
                    GlobalState.activity.textureAllocator.judgeMark.pendingIndex = heritageResourceId;
                    GlobalState.activity.soundPlayer.play(4);
                    break;
                }
                case 3101:
                    if (GlobalState.activity.textureAllocator.isLoaded(bitmapSlot)) {
                        state++;

                        int[] textureInfo = new int[4];
                        GlobalState.activity.textureAllocator.getTextureInfo(bitmapSlot, textureInfo);
                        GlobalState.activity.textureAllocator.releaseSlot(bitmapSlot);
                        GlobalState.activity.textureAllocator.judgeMark.layoutPlate(textureInfo[1], textureInfo[2], textureInfo[3]);
                        GlobalState.activity.textureAllocator.judgeMark.setKind(5);
                    }
                    break;
                case 3102:
                    state++;
                    GlobalState.activity.textureAllocator.judgeMark.visible = true;
                    overlayActive = true;
                    break;
                case 3103:
                    if (GlobalState.activity.textureAllocator.judgeMark.finished) {
                        overlayActive = false;
                        state++;
                    }
                    break;
                case 3104:
                    state = 2900;
                    GlobalState.activity.textureAllocator.judgeMark.setKind(-1);
                    break;
                case 9000:
                    // Game over: kind 7 is shown, and with sound on, the game track is stopped
                    // before sound 9 plays.
                    state++;
                    GlobalState.activity.textureAllocator.judgeMark.setKind(7);
                    GlobalState.activity.textureAllocator.judgeMark.visible = true;

                    // Only while gameData.soundEnabled is set, the same flag that playBgm checks.
                    if (GlobalState.activity.gameData.soundEnabled) {
                        if (GlobalState.activity.bgmPlayer != null && GlobalState.activity.bgmPlayer.isPlaying()) {
                            GlobalState.activity.bgmPlayer.stop();
                            GlobalState.activity.bgmPlayer.release();
                            GlobalState.activity.bgmPlayer = null;
                        }
                        GlobalState.activity.soundPlayer.play(9);
                    }

                    break;
                case 9001:
                    // Waits until the game-over mark has hidden itself, then shows the waiting
                    // mark; the state rests at 9002, which has no case here.
                    if (!GlobalState.activity.textureAllocator.judgeMark.visible) {
                        state++;
                        GlobalState.activity.textureAllocator.judgeMark.setKind(3);
                        GlobalState.activity.textureAllocator.judgeMark.visible = true;
                        overlayActive = true;
                    }
                    break;
                case 9003:
                    // Takes the waiting mark away before the results.
                    state = 9100;
                    GlobalState.activity.textureAllocator.judgeMark.setKind(-1);
                    break;
                case 9100:
                    state++;
                    GlobalState.activity.textureAllocator.resultRenderer.showMain = false;
                    GlobalState.activity.textureAllocator.resultRenderer.showTimer = false;
                    // showResult's return value replaces score, and 9200 compares that against the
                    // best. The average is per question: totalTime 90000 over 3 questions gives
                    // 30000.
                    score = GlobalState.activity.textureAllocator.resultRenderer.showResult(score, excellentCount, goodCount, totalTime / questionCount, maxCombo);

                    // Mode 10 makes playBgm choose the resultBgmPlayer track.
                    GlobalState.activity.textureAllocator.gameController.screenMode = 10;

                    playBgm();
                    break;
                case 9101:
                    if (!GlobalState.activity.textureAllocator.resultRenderer.resultFinished) {
                    } else {
                        // Waits for resultFinished, then shows the waiting mark at the same place
                        // as in 1003; the state rests at 9102, which has no case here.
                        state++;

                        GlobalState.activity.textureAllocator.judgeMark.setKind(3);
                        GlobalState.activity.textureAllocator.judgeMark.offsetY = height / 2 - resources.getDimensionPixelSize(R.dimen.result_tap);
                        GlobalState.activity.textureAllocator.judgeMark.visible = true;
                        overlayActive = true;
                    }
                    break;
                case 9103:
                    // Hides the results; with sound on, the results track is stopped before the
                    // return to the menu.
                    state = 9200;
                    GlobalState.activity.textureAllocator.judgeMark.setKind(-1);
                    GlobalState.activity.textureAllocator.resultRenderer.showResult = false;
                    if (GlobalState.activity.gameData.soundEnabled) {
                        if (GlobalState.activity.resultBgmPlayer != null && GlobalState.activity.resultBgmPlayer.isPlaying()) {
                            GlobalState.activity.resultBgmPlayer.stop();
                            GlobalState.activity.resultBgmPlayer.release();
                            GlobalState.activity.resultBgmPlayer = null;
                        }
                    }
                    break;
                case 9200:
                    // Returns to the menu at 100 after hiding the game panels and calling dismiss
                    // on the texture allocator.
                    state = 100;
                    GlobalState.activity.textureAllocator.resultRenderer.showMain = false;
                    GlobalState.activity.textureAllocator.resultRenderer.showTimer = false;
                    GlobalState.activity.textureAllocator.judgeMark.setKind(-1);
                    GlobalState.activity.textureAllocator.dismiss();

                    // Only a game that ran to its end can set a new best for its mode; 9500 raises
                    // abortRequested to skip this.
                    if (!abortRequested) {
                        if (mode == 0) {
                            if (score > GlobalState.activity.gameData.capitalBest) {
                                GlobalState.activity.gameData.capitalBest = score;
                            }
                        } else if (mode == 1) {
                            if (score > GlobalState.activity.gameData.heritageBest) {
                                GlobalState.activity.gameData.heritageBest = score;
                            }
                        }
                    }
                    break;
                case 9500:
                    // Abort entry, which no case here sets. It hides the start banner and joins
                    // the normal return at 9200 without recording a best.
                    GlobalState.activity.textureAllocator.resultRenderer.showStart = false;
                    abortRequested = true;
                    state = 9200;
                    break;
            }

            // Frame pacing: the budget is 1000 / frameRate ms, minus the time since lastFrameTime,
            // the end of the last frame's sleep.
            // At 10 that is 100 ms, so 40 ms since the last frame gives a 60 ms sleep. A frameRate
            // of 0 or below disables the sleep. Long sleeps inside a state use up the budget, so
            // no further pause follows them.
            currentTime = SystemClock.uptimeMillis();
            long sinceLastFrame;
            long sleepTime;

            sinceLastFrame = currentTime - lastFrameTime;
            if (frameRate <= 0) {
                sleepTime = 0L;
            } else {
                // The float budget is cast after the subtraction, so any fraction of a millisecond
                // is dropped.
                sleepTime = (long) (1000.0f / frameRate - sinceLastFrame);
            }

            if (sleepTime > 0L) {
                try {
                    sleep(sleepTime);
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            // Read after the sleep, so the next pass's budget also counts the time of its own
            // step.
            lastFrameTime = SystemClock.uptimeMillis();
        }
    }
}
