/*
 * Runs the game's front-end screens as a small state machine: a splash (1), an intro slide (2),
 * the main menu (3), an entry list (12), an image browser (6), scrolling help text (7) and a
 * two-button prompt (9). enterState loads the images and text for a state id and sets its starting
 * layout, handleKey and handleKeyReleased change the selection, scroll flags and animation phase,
 * and paint draws one frame while advancing the animations. Most moving positions are kept in
 * fixed point with 32 units per pixel, so they are shifted right by 5 before drawing. Apart from
 * the constructor, no method here calls enterState; a chosen target is written to nextState and
 * read through getNextState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    // layout metrics
    public static final int[] keySequence;
    /**
     * Doubled paddings, precomputed for the highlight rectangle, which is inset by cursorMarginX
     * on each side and grows by cursorPadY above and below.
     */
    public static final int cursorPadY2;
    public static final int cursorMarginX2;
    public static final int cursorMarginX;
    public static final int cursorPadY;
    public static final int defaultTitleY;
    public static final int titleLogoGap;
    /**
     * Per-frame change of textDestY while a help scroll key is held, in fixed point: one text line
     * step times 32.
     */
    public static final int scrollStep;
    /**
     * Packed 0xRRGGBB colour built from three table bytes; for example bytes 0x10, 0x20 and 0x30
     * give 0x102030.
     */
    public static final int backgroundColor;
    public static final int footerMargin;
    public static final int titleTop;
    public static final int menuLineHeight;
    public static final int titleGap;
    public static final int menuSlideExtra;
    public static final int menuLabelPadding;
    public static final int offscreenMargin;
    public static final int captionMargin;
    public static final int SCREEN_H;
    /**
     * Initialised inline, while SCREEN_H is set in the static block; both come from
     * GameController.
     */
    public static final int SCREEN_W = GameController.screenWidth();
    public static final int menuPadding;
    /**
     * Eight-step wobble for the menu highlight, summing to zero so the cursor returns to its rest
     * size; paint reads a second value two steps ahead for the vertical wobble.
     */
    public static final int[] animDelta;
    public static final String backgroundFile;
    public static final int textLineHeight;
    public static final int textLineStep;
    public static final int textLineGap;

    // timing
    public static final long introHoldTime;
    /**
     * Both durations are milliseconds: a table byte times 100, so a byte of 20 gives 2000 ms.
     */
    public static final long splashTime;
    public static final int helpMargin;

    // current screen state
    public GameImage arrowImage;
    public GameImage[] bgImages;
    /**
     * Set by the key sequence, cleared by the next paint after one white frame.
     */
    public boolean whiteFlash;
    /**
     * Number of keySequence entries matched so far, from 0 to 6.
     */
    public int sequenceIndex;
    public GameImage disabledFont;
    public boolean scrollDownHeld;
    public GameImage enabledFont;
    /**
     * Fixed-point vertical shift of the menu list; positive moves items down. Reset by every
     * enterState.
     */
    public int scrollOffset;
    public int logoY;
    public int logoDestY;
    public int titleTargetY;
    public int titleY;
    public int titleDestY;
    /**
     * Fixed-point height by which the help text exceeds its visible area; 0 when it fits.
     */
    public int scrollRange;
    /**
     * Fixed-point extra offset applied to the menu list while it slides in or out; 0 means the
     * list is at rest.
     */
    public int slideOffset;
    /**
     * Per-frame growth of textSlideX when help text slides out: starts at 32 and grows by 33 each
     * frame.
     */
    public int slideOutStep;
    public int textSlideX;
    public int textY;
    public int textDestY;
    public int loopCounter = 0;
    public GameImage logoImage;
    public GameImage titleImage;
    private String[] menuLabels;
    private boolean[] menuItemEnabled;
    public int selectedIndex;
    private int[] menuLabelWidths;
    public boolean labelsShown;
    /**
     * Pixel rows of the selected menu item, recorded while paint draws the list, so the scroll and
     * highlight code always works from the previous frame's layout.
     */
    public int selectedBottom;
    /**
     * Starts at 1000, far below the bottom of a usual screen, so the first frame draws no
     * highlight until paint records a real row.
     */
    public int selectedTop;
    public int imageIndex;
    /**
     * Animation phase shared by the menu and help screens: 0 slides in, 1 slides out, 2 is at rest
     * and accepts navigation, 3 means the slide-out has ended.
     */
    public int menuAnim;
    public GameImage overlayImage;
    public String[] textLines;
    public String waitText;
    public String btnACaption;
    public String btnBCaption;
    public int[] lineX;
    /**
     * Holds the deadline, now plus duration, rather than the moment the timer started.
     */
    public long timerStart;
    public boolean timerStartedFlag;
    /**
     * Pixel row of the first menu item once the slide and scroll offsets are both zero.
     */
    public int listY;
    public int state;
    public boolean scrollUpHeld;
    /**
     * Stays 0 until a handler or paint chooses a target state.
     */
    public int nextState = 0;

    /**
     * Static, so it lasts across GameScreen instances: the key sequence fires at most once while
     * the class stays loaded.
     */
    public static boolean cheatEntered;
    /**
     * Remembers the menu position so returning to state 3 reselects the same item.
     */
    public static int lastSelectedIndex;
    /**
     * Set by the intro so the next menu entry continues the title from where the intro left it;
     * enterState clears it again.
     */
    public static boolean introShown;

    static {
        SCREEN_H = GameController.screenHeight();
        animDelta = new int[] {
            1, 2, 2, 1, -1, -2, -2, -1
        };
        keySequence = new int[] {
            Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_STAR
        };
        // Table bytes here are pixel metrics; the two shifted by 5 are converted to fixed point at
        // load.
        defaultTitleY = GameCanvas.lookupByte(0) << 5;
        titleTop = GameCanvas.lookupByte(1);
        menuLineHeight = GameCanvas.lookupByte(2);
        menuLabelPadding = GameCanvas.lookupByte(3);
        captionMargin = GameCanvas.lookupByte(4);
        cursorMarginX = GameCanvas.lookupByte(5);
        cursorPadY = GameCanvas.lookupByte(6);
        cursorMarginX2 = cursorMarginX + cursorMarginX;
        cursorPadY2 = cursorPadY + cursorPadY;
        menuSlideExtra = GameCanvas.lookupByte(7);
        menuPadding = GameCanvas.lookupByte(8);
        textLineHeight = GameCanvas.lookupByte(9);
        textLineGap = GameCanvas.lookupByte(10);
        // For example, a line height of 10 and a gap of 2 give a step of 12 pixels and a
        // scrollStep of 384.
        textLineStep = textLineHeight + textLineGap;
        scrollStep = textLineStep * 32;
        helpMargin = GameCanvas.lookupByte(11);
        offscreenMargin = GameCanvas.lookupByte(12);
        footerMargin = GameCanvas.lookupByte(13);
        titleGap = GameCanvas.lookupByte(14);
        backgroundColor = (GameCanvas.lookupByte(15) << 16) + (GameCanvas.lookupByte(16) << 8) + GameCanvas.lookupByte(17);
        splashTime = GameCanvas.lookupByte(18) * 100;
        introHoldTime = GameCanvas.lookupByte(19) * 100;
        // Fixed-point gap between the title's bottom and the logo's top during the intro; 0 keeps
        // defaultTitleY instead.
        titleLogoGap = GameCanvas.lookupByte(28) << 5;
        introShown = false;
        lastSelectedIndex = 0;
        cheatEntered = false;

        // Builds a resource path from backgroundNumber zero-padded to two digits, so 7 gives
        // "/k07.hex" and 12 gives "/k12.hex"; values of 100 or more get three digits.
        backgroundFile = (new StringBuffer()).append("/k").append((GameCanvas.backgroundNumber < 10 ? "0" : "")).append(GameCanvas.backgroundNumber).append(".hex").toString();
    }

    /**
     * Starts with the first background slot empty of content, no selection scrolled, and
     * slideOutStep at one pixel, then loads the given state.
     */
    public GameScreen(int stateId) {
        bgImages = new GameImage[2];
        selectedIndex = 0;
        imageIndex = 0;
        scrollOffset = 0;
        selectedTop = 1000;
        titleTargetY = defaultTitleY;
        sequenceIndex = 0;
        whiteFlash = false;
        textSlideX = 0;
        textY = 0;
        textDestY = 0;
        slideOutStep = 32;
        scrollUpHeld = false;
        scrollDownHeld = false;
        timerStartedFlag = false;
        labelsShown = false;
        enterState(stateId);
    }

    // true until the given duration has passed since the first call
    public final boolean isTimerRunning(long duration) {
        long now = System.currentTimeMillis();
        if (!timerStartedFlag) {
            timerStartedFlag = true;
            timerStart = now + duration;
        }
        if (now < timerStart) return true;
        return false;
    }

    public final int listBottom() {
        // The bottom of the menu area less the inner padding; scrolling in paint keeps
        // selectedBottom above it.
        return menuTop() + menuHeight() - menuPadding;
    }

    /**
     * Shift binds looser than addition, so this is (SCREEN_H + offscreenMargin) << 5: a
     * fixed-point row just below the screen.
     */
    public final int logoOffscreenY() {
        return SCREEN_H + offscreenMargin << 5;
    }

    public final int titleOffscreenY() {
        // Gives a negative fixed-point row that puts the title's bottom offscreenMargin pixels
        // above the top edge.
        return 0 - titleImage.height - offscreenMargin << 5;
    }

    /**
     * Pixel row that leaves footerMargin pixels between the logo's bottom and the screen bottom.
     */
    public final int logoTop() {
        return SCREEN_H - logoImage.height - footerMargin;
    }

    /**
     * Height of the band between the title and the logo, less titleGap above the logo; titleImage
     * and logoImage must be loaded first.
     */
    public final int menuHeight() {
        return logoTop() - menuTop() - titleGap;
    }

    /**
     * Pixel row of the menu band: titleGap below the title's resting position at titleTop.
     */
    public final int menuTop() {
        return titleTop + titleImage.height + titleGap;
    }

    public final int listTop() {
        return menuTop() + menuPadding;
    }

    public final void stopSound() {
        if (GameController.sound != null) GameController.sound.stop();
    }

    /**
     * Every state change resets scrollOffset; images already in bgImages are kept unless the new
     * state replaces them.
     */
    public final void enterState(int s) {
        state = s;
        scrollOffset = 0;
        switch (s) {
            case 1:
                // Falls back to the logo image when the splash image loads with no image data.
                logoImage = GameImage.load("/k50.hex");
                if (logoImage.image == null)
                    logoImage = GameImage.load("/k14.hex");
                break;

            case 2:
            {
                introShown = true;
                // Title and logo both start at the bottom edge, in fixed point, and paint eases
                // them up to titleDestY and logoDestY.
                titleImage = GameImage.load("/k16.hex");
                logoImage = GameImage.load("/k14.hex");
                overlayImage = GameImage.load("/k12.hex");
                bgImages[0] = GameImage.loadWithMode(backgroundFile, 64);
                // Slot 0 of the entry file holds the entry count as text; Integer.parseInt throws
                // NumberFormatException if it is not a number.
                String count = GameController.readString(0, "/k60.hex");
                if (count != null) {
                    GameController.entryCount = Integer.parseInt(count);
                }
                logoY = SCREEN_H << 5;
                logoDestY = logoTop() << 5;
                // Example: a logoTop of 200 gives a logoDestY of 6400; with a gap of 320 and a
                // title height of 40 (1280), titleTargetY is 4800, so the title rests at row 150
                // with its bottom 10 pixels above the logo.
                if (titleLogoGap != 0) {
                    titleTargetY = logoDestY - titleLogoGap - (titleImage.height << 5);
                }
                titleY = SCREEN_H << 5;
                titleDestY = titleTargetY;
                break;
            }

            case 3:
            case 12:
            {
                menuAnim = 0;
                waitText = GameController.getText(9);
                if (bgImages[0] == null) {
                    bgImages[0] = GameImage.loadWithMode(backgroundFile, 80);
                }
                // The cleanup between the two background loads and after them comes from
                // GameController; the loads themselves do not depend on it.
                GameController.cleanup();
                if (bgImages[1] == null) {
                    bgImages[1] = loadBackgroundImage();
                }
                GameController.cleanup();
                enabledFont = GameController.font;
                disabledFont = GameImage.loadWithMode("/k13.hex", 512);
                titleImage = GameImage.load("/k16.hex");
                logoImage = GameImage.load("/k14.hex");
                // The main menu takes its five labels from text ids 0 to 4, and the selection is
                // restored from the previous visit.
                if (state == 3) {
                    selectedIndex = lastSelectedIndex;
                    int itemCount = 5;
                    menuLabels = new String[itemCount];
                    menuLabelWidths = new int[itemCount];
                    menuItemEnabled = new boolean[itemCount];

                    for (int i = 0; i < itemCount; i++) {
                        setLabel(i, i, null);
                    }

                    // With fewer than two images, items 0 and 2 are drawn with disabledFont and
                    // FIRE on them is ignored.
                    if (s == 3 && GameController.imageCount < 2) {
                        menuItemEnabled[2] = false;
                        menuItemEnabled[0] = false;
                    }
                }
                // The entry list reads labels from odd slots 1, 3, 5 and so on of the entry file;
                // paint later reads the value paired with entry i from slot 2 + 2i.
                if (state == 12) {
                    menuLabels = new String[GameController.entryCount];
                    menuLabelWidths = new int[GameController.entryCount];
                    menuItemEnabled = new boolean[GameController.entryCount];
                    for (int i = 0; i < GameController.entryCount; i++) {
                        setLabel(1 + (i << 1), i, "/k60.hex");
                    }
                }
                // Full list height in pixels: for example 5 items with a line height of 12, a
                // label padding of 4 and a menuPadding of 6 give 5 * 16 - 4 + 12 = 88.
                int listHeight = menuLabels.length * (menuLineHeight + menuLabelPadding) - menuLabelPadding + menuPadding + menuPadding;
                if (listHeight < menuHeight()) {
                    // center a short list inside the menu area
                    listY = listTop() + (menuHeight() - listHeight) / 2;
                } else {
                    listY = listTop();
                }
                // Chosen so that listY plus the slide offset starts menuSlideExtra pixels below
                // the screen bottom, making the list rise into place from off screen.
                slideOffset = SCREEN_H - listY + menuSlideExtra << 5;
                titleDestY = titleTop << 5;
                logoDestY = logoTop() << 5;
                // After the intro the title continues from titleTargetY and the logo is already in
                // place; otherwise both slide in from off screen, and the title's target is set
                // one pixel lower.
                if (introShown) {
                    titleY = titleTargetY;
                    logoY = logoTop() << 5;
                } else {
                    titleY = titleOffscreenY();
                    logoY = logoOffscreenY();
                    titleDestY += 32;
                }
                introShown = false;
                break;
            }

            case 6:
                GameCanvas.setFrameDelay(200);
                // Browsing starts at image 1; index 0 is never shown by this screen's left/right
                // wrap.
                imageIndex = 1;
                bgImages[0] = GameImage.loadIndexed(1, 64);
                bgImages[1] = null;
                btnACaption = GameController.getText(12);
                btnBCaption = GameController.getText(13);
                break;

            case 7:
                menuAnim = 0;
                arrowImage = GameImage.load("/k15.hex");
                bgImages[1] = loadBackgroundImage();
                if (s == 7) {
                    // Text is wrapped to the screen width less 8 pixels, and each line's x centres
                    // it using the width drawString returns for a null Graphics.
                    textLines = GameController.wrapText(GameController.getText(19), SCREEN_W - 8);
                }
                lineX = new int[textLines.length];
                for (int i = 0; i < textLines.length; i++) {
                    lineX[i] = (SCREEN_W - GameController.drawString(null, textLines[i], 0, 0)) / 2;
                }

                // Example: 20 lines with a step of 12 and a gap of 2, on a 320-pixel screen with a
                // helpMargin of 10, give 238 - 300 = -62 pixels, or -1984 in fixed point; the text
                // then starts 992 units (31 pixels) down, centring it.
                scrollRange = textLines.length * textLineStep - textLineGap - (SCREEN_H - helpMargin - helpMargin) << 5;
                // Help text starts one screen width to the right and slides left in paint.
                textSlideX = SCREEN_W << 5;
                if (scrollRange < 0) {
                    // text fits: center it vertically and disable scrolling
                    textY = 0 - (scrollRange >> 1);
                    scrollRange = 0;
                    break;
                }
                textY = 0;
                break;

            case 9:
                GameCanvas.setFrameDelay(200);
                bgImages[1] = loadBackgroundImage();
                // The two prompt captions reuse menuLabels; paint draws them in the bottom
                // corners.
                menuLabels = new String[2];
                menuLabels[0] = GameController.getText(15);
                menuLabels[1] = GameController.getText(16);
                textLines = GameController.wrapText(GameController.getText(17), SCREEN_W - 8);
                lineX = new int[textLines.length];
                for (int i = 0; i < lineX.length; i++) {
                    // Shift binds looser than subtraction, so this halves the free width to centre
                    // each line.
                    lineX[i] = SCREEN_W - GameController.drawString(null, textLines[i], 0, 0) >> 1;
                }
                break;

            default:
                break;
        }
    }

    public final void handleKey(int key, int gameAction) {
        switch (state) {
            case 3:
            case 12:
                // secret key sequence triggers a white flash once
                if (!cheatEntered) {
                    // A wrong key resets progress to 0, or to 1 when that key starts the
                    // sequence again.
                    if (keySequence[sequenceIndex] == key) {
                        sequenceIndex++;
                        if (sequenceIndex == keySequence.length) {
                            cheatEntered = true;
                            whiteFlash = true;
                        }
                    } else {
                        sequenceIndex = keySequence[0] == key ? 1 : 0;
                    }
                }
                // Up and down are ignored while the list slides, and clamp at the first and last
                // items without wrapping.
                switch (gameAction) {
                    case Canvas.UP:
                        if (menuAnim != 2 && menuAnim != 0) {
                            break;
                        }
                        selectedIndex = Math.max(selectedIndex - 1, 0);
                        break;

                    case Canvas.DOWN:
                        if (menuAnim != 2 && menuAnim != 0) {
                            break;
                        }
                        selectedIndex = Math.min(selectedIndex + 1, menuLabels.length - 1);
                        break;

                    case Canvas.FIRE:
                        // FIRE on a disabled item does nothing; otherwise the list, title and logo
                        // all start heading off screen.
                        if (menuItemEnabled[selectedIndex]) {
                            menuAnim = 1;
                            // The slide-out grows slideOffset by a quarter of itself each frame, so a
                            // zero value would never move. 32 seeds it with one pixel.
                            if (slideOffset == 0) {
                                slideOffset = 32;
                            }
                            titleDestY = titleOffscreenY();
                            logoDestY = logoOffscreenY();
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 6:
            {
                // Back returns to the menu before any browsing is checked.
                if (isBackKey(key, gameAction)) {
                    nextState = 3;
                    break;
                }
                boolean browsed = false;
                if (gameAction == Canvas.LEFT) {
                    browsed = true;
                    imageIndex--;
                    if (imageIndex < 1) {
                        // Left from image 1 wraps to the last image; select from the last wraps to
                        // image 1.
                        imageIndex = GameController.imageCount - 1;
                    }
                }
                if (isSelectKey(key, gameAction)) {
                    browsed = true;
                    imageIndex++;
                    if (imageIndex >= GameController.imageCount) {
                        imageIndex = 1;
                    }
                }
                if (browsed) {
                    // The new image waits in bgImages[1]; the next paint moves it to bgImages[0]
                    // and draws it.
                    bgImages[1] = GameImage.loadIndexed(imageIndex, 64);
                    GameController.cleanup();
                }
                break;
            }

            case 7:
                switch (gameAction) {
                    case Canvas.UP:
                        // The held flags last until the key is released or
                        // GameController.keysReset is seen in paint.
                        scrollUpHeld = true;
                        break;

                    case Canvas.LEFT:
                    case Canvas.FIRE:
                        // Leaving help is only possible once the slide-in has finished.
                        if (menuAnim == 2) {
                            menuAnim = 1;
                        }
                        break;

                    case Canvas.DOWN:
                        scrollDownHeld = true;
                        break;

                    default:
                        break;
                }
                break;

            case 9:
                if (isBackKey(key, gameAction)) {
                    // The back key leaves the game and selects state 5; select returns to the
                    // menu.
                    finishGame();
                    nextState = 5;
                }
                if (isSelectKey(key, gameAction)) {
                    nextState = 3;
                }
                break;

            default:
                break;
        }
    }

    public final boolean isBackKey(int key, int gameAction) {
        // keyCodeB never counts as back, even with gameAction FIRE, so select wins when both match.
        return (key == GameCanvas.keyCodeA || gameAction == Canvas.FIRE) && key != GameCanvas.keyCodeB;
    }

    public final boolean isSelectKey(int key, int gameAction) {
        // Either keyCodeB or a RIGHT game action counts as select.
        return key == GameCanvas.keyCodeB || gameAction == Canvas.RIGHT;
    }

    public final void handleKeyReleased(int key, int gameAction) {
        // Only the help screen tracks releases, to stop scrolling.
        switch (state) {
            case 7:
                switch (gameAction) {
                    case Canvas.UP:
                        scrollUpHeld = false;
                        return;

                    case Canvas.DOWN:
                        scrollDownHeld = false;
                        return;

                    default:
                        return;
                }

            default:
                break;
        }
    }

    public final GameImage loadBackgroundImage() {
        return GameImage.loadWithMode(backgroundFile, 320);
    }

    /**
     * Draws one frame and advances that state's animation by one step, so the motion speed depends
     * on how often paint is called.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 1:
                g.setColor(backgroundColor);
                g.fillRect(0, 0, SCREEN_W, SCREEN_H);
                logoImage.draw(g, 0, (SCREEN_W - logoImage.width) / 2, (SCREEN_H - logoImage.height) / 2);
                // The splash stays until the timer ends and no sound is pending, then asks for the
                // intro.
                if (isTimerRunning(splashTime)) {
                    return;
                }
                if (GameController.sound.pendingCount > 0) {
                    return;
                }
                nextState = 2;
                return;

            case 2:
                // The intro is drawn by the shared title and logo code after this switch.
                break;

            case 3:
            case 12:
            {
                // bgImages[1] fills the screen; bgImages[0] is drawn later only inside the
                // highlight clip, so the cursor shows the other image through the list.
                bgImages[1].draw(g, 0, 0, 0);
                switch (menuAnim) {
                    case 0:
                        // slide the menu in
                        if (slideOffset >> 5 > 0) {
                            // Slide-in shrinks the offset by a quarter each frame, for example
                            // 3200, 2400, 1800, 1350, and stops once it is under one pixel.
                            slideOffset -= slideOffset / 4;
                            break;
                        }
                        menuAnim = 2;
                        break;

                    case 1:
                        // slide the menu out
                        if (slideOffset >> 5 < SCREEN_H - listY - (scrollOffset >> 5) + menuSlideExtra) {
                            slideOffset += slideOffset / 4;
                            break;
                        }
                        menuAnim = 3;
                        break;

                    case 2:
                        // keep the selected item inside the visible area
                        if (selectedTop < listTop()) {
                            // Moves a fifth of the overshoot per frame; for example a selected
                            // item 10 pixels above listTop adds 320 / 5 = 64, or 2 pixels.
                            scrollOffset += (listTop() - selectedTop << 5) / 5;
                        }
                        if (selectedBottom > listBottom()) {
                            scrollOffset -= (selectedBottom - listBottom() << 5) / 5;
                        }
                        break;

                    case 3:
                        if (state == 3) {
                            // Runs once the slide-out has finished, turning the chosen item into
                            // the next state.
                            lastSelectedIndex = selectedIndex;
                            switch (selectedIndex) {
                                case 0:
                                    nextState = 5;
                                    break;

                                case 1:
                                    nextState = 9;
                                    // With fewer than two images, item 1 goes straight to state 5
                                    // instead of the prompt.
                                    if (GameController.imageCount < 2) {
                                        nextState = 5;
                                    }
                                    break;

                                case 2:
                                    nextState = 6;
                                    break;

                                case 3:
                                    nextState = 7;
                                    break;

                                case 4:
                                    stopSound();
                                    GameController.canvas.stopThread();
                                    break;

                                default:
                                    break;
                            }

                            // Shift binds looser than subtraction, so this is half the space left
                            // above the font height.
                            int centreY = SCREEN_H - GameController.font.height >> 1;
                            GameController.drawString(g, waitText, 10000, centreY - (menuLineHeight >> 1));
                        }
                        if (state == 12) {
                            nextState = 3;
                            // Selected entry i is read from the even slot paired with its label at
                            // slot 2i + 1.
                            GameController.selectedEntry = GameController.readString(2 + (selectedIndex << 1), "/k60.hex");
                        }
                        break;

                    default:
                        break;
                }
                // Fixed-point row of the current item, combining the rest position with the slide
                // and scroll offsets.
                int currPosY = slideOffset + (listY << 5) + scrollOffset;
                g.setClip(0, menuTop(), SCREEN_W, menuHeight());
                // d1 reads two steps ahead of d0 in the eight-entry table, so width and height
                // wobble out of phase.
                int d0 = animDelta[loopCounter % animDelta.length];
                int d1 = animDelta[(loopCounter + animDelta.length / 4) % animDelta.length];
                int y = selectedTop - cursorPadY - d1;
                // Skips the highlight while the selected row is still below the screen, as on the
                // first frame.
                if (y < SCREEN_H) {
                    // highlight behind the selected item
                    g.clipRect(cursorMarginX - d0, y, SCREEN_W - cursorMarginX2 + d0 + d0, menuLineHeight + cursorPadY2 + d1 + d1);
                    bgImages[0].draw(g, 0, 0, 0);
                    g.setClip(0, menuTop(), SCREEN_W, menuHeight());
                }

                for (int i = 0; i < menuLabels.length; i++) {
                    String label = menuLabels[i];
                    int posY = currPosY >> 5;
                    if (selectedIndex == i) {
                        // Recorded for the next frame's scroll check and highlight.
                        selectedTop = posY;
                        selectedBottom = posY + menuLineHeight;
                    }
                    // This swaps the shared font per item: disabled items use disabledFont.
                    // It leaves GameController.font set to whichever was used for the last item.
                    GameController.font = menuItemEnabled[i] ? enabledFont : disabledFont;
                    GameController.drawString(g, label, (SCREEN_W - menuLabelWidths[i]) / 2, posY);
                    // Adding slideOffset per item spreads later items further apart while the list
                    // slides, and they close up as it reaches 0.
                    currPosY += slideOffset + (menuLineHeight + menuLabelPadding << 5);
                }
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                break;
            }

            case 6:
            {
                // A white backdrop shows around images smaller than the screen.
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, SCREEN_W, SCREEN_H);
                if (bgImages[1] != null) {
                    bgImages[0] = bgImages[1];
                    bgImages[1] = null;
                }
                bgImages[0].draw(g, 0, 0, 0);
                // Captions blink on odd values of loopCounter; the B caption appears only when
                // there are more than two images, that is more than one to browse.
                if ((loopCounter & 1) == 1) {
                    GameController.drawString(g, btnACaption, 1, SCREEN_H - menuLineHeight - 1);
                    if (GameController.imageCount > 2) {
                        GameController.drawString(g, btnBCaption, SCREEN_W - GameController.drawString(null, btnBCaption, 0, 0) - 1, SCREEN_H - menuLineHeight - 1);
                        return;
                    }
                }
                return;
            }

            case 7:
            {
                bgImages[1].draw(g, 0, 0, 0);
                // A reset from GameController clears both scroll flags so scrolling cannot stick.
                if (GameController.keysReset) {
                    GameController.keysReset = false;
                    scrollUpHeld = false;
                    scrollDownHeld = false;
                }
                switch (menuAnim) {
                    case 0:
                        if (textSlideX >> 5 > 0) {
                            textSlideX -= textSlideX / 5;
                            break;
                        }
                        menuAnim = 2;
                        break;

                    case 1:
                        // accelerate the text off the screen
                        if (textSlideX < SCREEN_W << 5) {
                            textSlideX += slideOutStep;
                            slideOutStep += 33;
                            break;
                        }
                        nextState = 3;
                        break;

                    case 2:
                        if (scrollRange > 0) {
                            if (textY < textDestY) {
                                // Eases a quarter of the gap per frame, rounded up, so it lands
                                // exactly; a gap of 5 moves 2, then 1, then 1, then 1.
                                textY += (textDestY - textY + 3) / 4;
                            }
                            if (textY > textDestY) {
                                textY -= (textY - textDestY + 3) / 4;
                            }
                        }
                        break;

                    default:
                        break;
                }
                // Clips to the band between the margins and translates so lineY 0 is helpMargin
                // pixels down.
                g.setClip(0, helpMargin, SCREEN_W, SCREEN_H - helpMargin * 2);
                int line = 0;
                int lineY = textY >> 5;
                int slideX = textSlideX >> 5;
                g.translate(0, helpMargin);

                for (; lineY < SCREEN_H - helpMargin - helpMargin && line < textLines.length; lineY += textLineStep, line++) {
                    // Lines wholly above the band are skipped; drawing stops at the band's bottom
                    // or the last line.
                    if (lineY + textLineHeight >= 0) {
                        GameController.drawString(g, textLines[line], lineX[line] + slideX, lineY);
                    }
                }

                g.translate(0, -helpMargin);
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                if (menuAnim == 2 && scrollRange > 0) {
                    if (scrollUpHeld) {
                        // textDestY stays within -scrollRange .. 0.
                        textDestY = Math.min(textDestY + scrollStep, 0);
                    }
                    if (scrollDownHeld) {
                        textDestY = Math.max(textDestY - scrollStep, -scrollRange);
                    }
                    // blinking scroll arrows
                    if ((loopCounter & 7) > 3) {
                        // The up arrow shows while the text is scrolled down from its top, and
                        // frame 1 of arrowImage, the down arrow, while more lies below; both blink
                        // on loopCounter.
                        if (textDestY >> 5 < 0) {
                            arrowImage.draw(g, 0, SCREEN_W - arrowImage.width >> 1, 3);
                        }
                        if (textDestY > -scrollRange) {
                            arrowImage.draw(g, 1, SCREEN_W - arrowImage.width >> 1, SCREEN_H - 3 - arrowImage.height);
                        }
                        return;
                    }
                }
                return;
            }

            case 9:
            {
                bgImages[1].draw(g, 0, 0, 0);
                // Centres the block of lines vertically: half of the screen height less all line
                // steps.
                int y = SCREEN_H - textLineStep * textLines.length >> 1;
                for (int i = 0; i < textLines.length; i++) {
                    GameController.drawString(g, textLines[i], lineX[i], y);
                    y += textLineStep;
                }

                if (labelsShown) {
                    GameController.drawString(g, menuLabels[0], 1, SCREEN_H - menuLineHeight - 1);
                    GameController.drawString(g, menuLabels[1], SCREEN_W - GameController.drawString(null, menuLabels[1], 0, 0) - 1, SCREEN_H - menuLineHeight - 1);
                }
                // Toggled every frame, so the two captions blink.
                labelsShown = !labelsShown;
                return;
            }

            default:
                return;
        }

        if (state == 2) {
            bgImages[0].draw(g, 0, 0, 0);
            if (overlayImage.image != null) {
                overlayImage.draw(g, 0, 0, 0);
            }
        }
        // States 2, 3 and 12 reach here; title and logo move a fifth of the way per frame, for
        // example 9600 towards 1600 becomes 8000, then 6400.
        titleY += (titleDestY - titleY) / 5;
        logoY += (logoDestY - logoY) / 5;
        titleImage.draw(g, 0, (SCREEN_W - titleImage.width) / 2, titleY >> 5);
        logoImage.draw(g, 0, (SCREEN_W - logoImage.width) / 2, logoY >> 5);
        // The intro waits until both images sit on their pixel targets, then for introHoldTime,
        // then opens the entry list if there is more than one entry, else the menu.
        if (state == 2 && titleY >> 5 == titleDestY >> 5 && logoY >> 5 == logoDestY >> 5) {
            if (isTimerRunning(introHoldTime)) {
                return;
            }
            if (GameController.entryCount > 1) {
                nextState = 12;
            } else {
                nextState = 3;
            }
        }
        if (whiteFlash) {
            whiteFlash = false;
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        }
    }

    public final void finishGame() {
        // Sets GameController's exit flag before calling its shutdown.
        GameController.exitFlag = 1;
        GameController.shutdown();
    }

    public final void setLabel(int slot, int index, String fileName) {
        // A null fileName takes the label from the text table by id; otherwise it reads that slot
        // of the named file. Every label starts enabled.
        menuLabels[index] = fileName == null ? GameController.getText(slot) : GameController.readString(slot, fileName);
        // Widths are measured once here so paint can centre labels without measuring them each
        // frame.
        menuLabelWidths[index] = GameController.drawString(null, menuLabels[index], 0, 0);
        menuItemEnabled[index] = true;
    }

    /**
     * Returns 0 until some handler or paint chooses a target; this class never clears it.
     */
    public final int getNextState() {
        return nextState;
    }
}
