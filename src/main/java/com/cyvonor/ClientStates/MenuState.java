/*
 * Builds every menu screen of the client once, in initialize, as tonegod elements, and keeps them
 * in the pages array at the indices given by the PAGE_ constants. DisplayPage shows exactly one of
 * those pages, hides the rest and refreshes the shown page's content. Buttons made by the button
 * helper run a Runnable on left mouse release, and those actions call into Main for sign in, the
 * games list, game start, chat and leaving a game, and into Globals for saved preferences.
 * Navigation goes through showPage, showSignIn or showGameHud, which record the page in
 * main.iMenuPosition before displaying it. The companion roster and its selected index are shared
 * by the companions page, the opponent page and the exhibition picker.
 */
package com.cyvonor.ClientStates;

import com.cyvonor.ChatterGames.ChatInputField;
import com.cyvonor.ChatterGames.GamesData;
import com.cyvonor.ChatterGames.Globals;
import com.cyvonor.ChatterGames.Main;
import com.jme3.app.Application;
import com.jme3.app.state.AbstractAppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.font.BitmapFont;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;

import java.util.ArrayList;
import java.util.List;

import tonegod.gui.controls.buttons.ButtonAdapter;
import tonegod.gui.controls.text.Label;
import tonegod.gui.controls.text.TextField;
import tonegod.gui.core.Element;
import tonegod.gui.core.Screen;

/**
 * The menu pages: connecting / sign in, the lobby, new game, settings, and the in-game HUD.
 */
public class MenuState extends AbstractAppState {

    /**
     * Each value is the position of its page in the array built in initialize, so the two orders
     * must stay in step.
     */
    public static final int PAGE_CONNECT = 0;
    public static final int PAGE_LOBBY = 1;
    public static final int PAGE_NEW_GAME = 2;
    public static final int PAGE_OPPONENT = 3;
    public static final int PAGE_SETTINGS = 4;
    public static final int PAGE_GAME = 5;
    public static final int PAGE_COMPANIONS = 6;
    public static final int PAGE_DIAGNOSTICS = 7;

    /**
     * main holds the session and game state that the page actions read and change; screen is the
     * tonegod screen that every element here is created on.
     */
    private final Main main;
    private final Screen screen;

    //----------------------------------------------------------------------
    // Members other classes use
    //----------------------------------------------------------------------
    public ButtonAdapter CloseButton;
    /**
     * Starts hidden, and showGameHud hides it again each time a game is entered.
     */
    public ButtonAdapter SGCloseButton2;
    public Element lblProgress;
    public Element Player1Label;
    public Element Player2Label;
    public Element NextMoveLabel;

    //----------------------------------------------------------------------
    // Pages
    //----------------------------------------------------------------------
    private Element[] pages;
    private Label lblTitle;
    private Label lblStatus;
    private Label lblMessage;
    private Label lblConnect;
    private Label lblSignInResult;
    private Element signInForm;
    private TextField txtEmail;
    private TextField txtPassword;
    private TextField txtName;
    private Label lblGames;
    /**
     * The fixed lobby rows; their count (seven) is the page length used by the paging arithmetic
     * in refreshGames and openGameRow.
     */
    private final List<ButtonAdapter> gameButtons = new ArrayList<>();
    /**
     * Zero-based lobby page. The Next button raises it without a bound, and refreshGames clamps it
     * to the last page.
     */
    private int iGamesPage = 0;
    /**
     * The game type code chosen on the new-game page and sent by startNewGame; "Chess" until
     * another type is picked.
     */
    private String sNewGameType = "Chess";
    private TextField txtInviteID;
    private TextField txtClock;
    private ButtonAdapter btnAnimations;
    private ButtonAdapter btnConfirm;
    private Label lblClocks;
    private Label lblChat;
    private Element chatBar;
    private ChatInputField txtChat;
    private ButtonAdapter btnBlock;
    private ButtonAdapter btnOfferDraw;

    public MenuState(Main main, Screen screen) {
        this.main = main;
        this.screen = screen;
    }

    @Override
    public void initialize(AppStateManager stateManager, Application app) {
        // Title, status and message labels go straight onto the screen rather than into a page, so
        // they stay put when pages switch.
        super.initialize(stateManager, app);
        lblTitle = new Label(screen, "Title", new Vector2f(0, 20), new Vector2f(screen.getWidth(), 60));
        lblTitle.setText("ChatterGames");
        lblTitle.setFontSize(40);
        lblTitle.setFontColor(ColorRGBA.White);
        lblTitle.setTextAlign(BitmapFont.Align.Center);
        screen.addElement(lblTitle);
        lblStatus = new Label(screen, "Status", new Vector2f(20, screen.getHeight() - 40), new Vector2f(screen.getWidth() - 40, 30));
        lblStatus.setText("");
        screen.addElement(lblStatus);
        lblMessage = new Label(screen, "Message", new Vector2f(20, 80), new Vector2f(screen.getWidth() - 40, 30));
        lblMessage.setTextAlign(BitmapFont.Align.Center);
        lblMessage.setFontColor(ColorRGBA.Yellow);
        lblMessage.setText("");
        screen.addElement(lblMessage);

        // The roster is loaded before the pages are built so the saved default companion can be
        // matched. If no entry's id equals the saved kindroidAiId the selection stays 0, and if
        // several match, the last one wins.
        kindroidRoster = Globals.loadKindroidRoster();
        for (int i = 0; i < kindroidRoster.size(); i++) {
            if (kindroidRoster.get(i).id.equals(Globals.loadPrefString("kindroidAiId", ""))) {
                kindroidRosterSelected = i;
            }
        }
        // The array order must match PAGE_CONNECT (0) through PAGE_DIAGNOSTICS (7), because
        // DisplayPage shows pages by index.
        pages = new Element[] {buildConnectPage(), buildLobbyPage(), buildNewGamePage(), buildOpponentPage(),
            buildSettingsPage(), buildGameHud(), buildCompanionsPage(), buildDiagnosticsPage()};
        // The picker is a separate screen element outside pages, so DisplayPage never shows or
        // hides it; it has its own show and hide calls.
        buildExhibitionPicker();
        // pages is set by now, so this call is the first DisplayPage that does anything; it
        // restores the page saved in main.iMenuPosition.
        DisplayPage(main.iMenuPosition);
    }

    //----------------------------------------------------------------------
    // Page 0: connecting / sign in
    //----------------------------------------------------------------------
    private Element buildConnectPage() {
        Element page = newPage("ConnectPage");
        lblConnect = label(page, "ConnectLabel", 40, 30, 520, "Connecting to the game server...");
        // The form is a transparent child placed 70 pixels down, under the status line, and is
        // shown only by showSignIn.
        signInForm = new Element(screen, "SignInForm", new Vector2f(0, 70), new Vector2f(600, 440));
        signInForm.setColor(new ColorRGBA(0, 0, 0, 0));
        page.addChild(signInForm);
        label(signInForm, "EmailLabel", 40, 10, 150, "Email");
        txtEmail = field(signInForm, "Email", 190, 10, 360);
        label(signInForm, "PasswordLabel", 40, 60, 150, "Password");
        txtPassword = field(signInForm, "Password", 190, 60, 360);
        txtPassword.setMaskCharacter('*');
        label(signInForm, "NameLabel", 40, 110, 150, "Name");
        txtName = field(signInForm, "Name", 190, 110, 360);
        label(signInForm, "NameHint", 190, 145, 360, "(only needed to create an account)").setFontSize(14);
        // Both buttons send the same three fields; the last argument is true only for account
        // creation.
        button(signInForm, "SignInButton", 40, 200, 250, "Sign in", () ->
            main.SignIn(txtEmail.getText(), txtPassword.getText(), txtName.getText(), false));
        button(signInForm, "CreateButton", 310, 200, 250, "Create account", () ->
            main.SignIn(txtEmail.getText(), txtPassword.getText(), txtName.getText(), true));
        lblSignInResult = label(signInForm, "SignInResult", 40, 260, 520, "");
        lblSignInResult.setFontColor(ColorRGBA.Orange);
        button(signInForm, "QuitButton0", 40, 360, 520, "Quit", () -> main.closeAll(""));
        // Hidden so the page first shows just the connecting text until showSignIn is called.
        signInForm.hide();
        return page;
    }

    /** Shows the sign-in form, with the server's result message when a sign in failed. */
    public void showSignIn(String resultMessage) {
        // Recording the page in main before displaying it keeps a later
        // DisplayPage(main.iMenuPosition) on the sign-in page.
        main.iMenuPosition = PAGE_CONNECT;
        DisplayPage(PAGE_CONNECT);
        lblConnect.setText("Sign in or create an account");
        // Email and name are prefilled from main, while the password is cleared on every call.
        txtEmail.setText(main.getMyUserEmail());
        txtName.setText(main.getMyUsername());
        txtPassword.setText("");
        // A null message shows as an empty result line.
        lblSignInResult.setText(resultMessage == null ? "" : resultMessage);
        signInForm.show();
    }

    //----------------------------------------------------------------------
    // Page 1: the lobby (games list)
    //----------------------------------------------------------------------
    private Element buildLobbyPage() {
        Element page = newPage("LobbyPage");
        lblGames = label(page, "GamesLabel", 20, 10, 560, "Your games");
        // Rows sit 48 pixels apart from y 50, so the seventh lands at y 338, above the Previous
        // and Next buttons at y 392.
        for (int i = 0; i < 7; i++) {
            // A final copy of the loop index is needed for the lambda to capture.
            final int row = i;
            ButtonAdapter b = button(page, "GameRow" + i, 20, 50 + i * 48, 560, "", () -> openGameRow(row));
            b.setFontSize(15);
            b.setTextAlign(BitmapFont.Align.Left);
            gameButtons.add(b);
        }
        // Previous stops at page 0; Next only increments and relies on refreshGames to pull an
        // out-of-range page back.
        button(page, "PrevGames", 20, 392, 270, "< Previous", () -> { iGamesPage = Math.max(0, iGamesPage - 1); refreshGames(); });
        button(page, "NextGames", 310, 392, 270, "Next >", () -> { iGamesPage++; refreshGames(); });
        // Only asks main for the list; the rows are redrawn by refreshGames, which runs whenever
        // the lobby page is displayed.
        button(page, "RefreshButton", 20, 450, 130, "Refresh", () -> main.RequestGamesList());
        button(page, "NewGameButton", 160, 450, 130, "New game", () -> showPage(PAGE_NEW_GAME));
        button(page, "SettingsButton", 300, 450, 130, "Options", () -> showPage(PAGE_SETTINGS));
        button(page, "QuitButton", 440, 450, 140, "Quit", () -> main.closeAll(""));
        return page;
    }

    /**
     * Sorts by descending id. refreshGames and openGameRow both call it, so a row index maps to
     * the same game as long as the stored list has not changed between drawing and clicking.
     */
    private List<GamesData> sortedGames() {
        List<GamesData> games = GamesData.getGames();
        games.sort((a, b) -> b.getId().compareTo(a.getId()));
        return games;
    }

    private void refreshGames() {
        List<GamesData> games = sortedGames();
        // Ceiling division with a floor of one page: 15 games over 7 rows gives (15 + 6) / 7 = 3
        // pages, and 0 games gives 0, raised to 1 so the page clamps to 0.
        int pageCount = Math.max(1, (games.size() + gameButtons.size() - 1) / gameButtons.size());
        // For example, page 5 with 3 pages becomes page 2.
        iGamesPage = Math.min(iGamesPage, pageCount - 1);
        lblGames.setText((games.isEmpty() ? "No games yet: start a new one." : "Your games (" + games.size() + ")")
            + "  -  your player id: " + main.sMyQBID);
        for (int i = 0; i < gameButtons.size(); i++) {
            // Page 2, row 0 gives index 14, the fifteenth game in sorted order.
            int idx = iGamesPage * gameButtons.size() + i;
            ButtonAdapter b = gameButtons.get(i);
            if (idx < games.size()) {
                GamesData g = games.get(idx);
                // A finished game shows "Game over" in place of status and turn; any Turn value
                // other than "W", null included, reads as Black to move.
                b.setText(" " + g.getStringData("GameType") + ": " + g.getStringData("Player1") + " v "
                    + g.getStringData("Player2") + "  -  " + ("GAMEOVER".equals(g.getStringData("GameStatusCode")) ? "Game over"
                    : g.getStringData("GameStatusDescription")
                    + "  -  " + ("W".equals(g.getStringData("Turn")) ? "White" : "Black") + " to move"));
                b.show();
            } else {
                // Rows past the end of the list are hidden, so the last page can show fewer than
                // seven.
                b.hide();
            }
        }
    }

    /**
     * Recomputes the index from a freshly sorted list and does nothing for a row past the end.
     */
    private void openGameRow(int row) {
        List<GamesData> games = sortedGames();
        int idx = iGamesPage * gameButtons.size() + row;
        if (idx >= games.size()) {
            return;
        }
        GamesData g = games.get(idx);
        // Sends the game's id and type with this user's name, player id and token.
        main.SendContinueMessage(g.getId(), main.sMyName, main.sMyQBID, main.sMyToken, g.getStringData("GameType"), false);
    }

    //----------------------------------------------------------------------
    // Pages 2 and 3: new game type and opponent
    //----------------------------------------------------------------------
    private Element buildNewGamePage() {
        Element page = newPage("NewGamePage");
        label(page, "NewGameLabel", 20, 10, 560, "New game: choose the game");
        // Each pair is the button caption and the type code sent to the server; only Connect 4 has
        // a code that differs from its caption.
        String[][] types = {{"Chess", "Chess"}, {"Checkers", "Checkers"}, {"Othello", "Othello"}, {"Connect 4", "4InARow"}};
        for (int i = 0; i < types.length; i++) {
            final String type = types[i][1];
            // Picking a type records it and moves on to the opponent page.
            button(page, "Type" + type, 150, 60 + i * 60, 300, types[i][0], () -> { sNewGameType = type; showPage(PAGE_OPPONENT); });
        }
        button(page, "NewGameBack", 150, 450, 300, "Back", () -> showPage(PAGE_LOBBY));
        return page;
    }

    private Element buildOpponentPage() {
        Element page = newPage("OpponentPage");
        label(page, "OpponentLabel", 20, 10, 560, "New game: choose the opponent");
        // The first argument of each start call is the opponent type string passed through to the
        // start message; the online option sends an empty name and id.
        button(page, "OpponentAI", 150, 50, 300, "Derek The AI", () -> startNewGame("AI", "Derek The AI", ""));
        button(page, "OpponentLocal", 150, 105, 300, "Pass and play", () -> startNewGame("Offline", "Local", ""));
        button(page, "OpponentOnline", 150, 160, 300, "Open online game", () -> startNewGame("Online", "", ""));
        label(page, "InviteLabel", 20, 225, 200, "Player id");
        txtInviteID = field(page, "InviteID", 150, 220, 300);
        // The id is trimmed here, and startNewGame refuses an empty one.
        button(page, "OpponentInvite", 150, 270, 300, "Invite this player", () -> startNewGame("Invited", "", txtInviteID.getText().trim()));
        button(page, "OpponentKindroid", 150, 380, 145, "Companion", () -> {
            // Needs at least one roster entry and a configured service; the game then starts
            // against the currently selected entry's name and id.
            if (kindroidRoster.isEmpty() || !Globals.isKindroidConfigured()) {
                main.GUIMessage("Set up a companion first (Options, then Kindroid).");
                return;
            }
            Globals.KindroidEntry e = kindroidRoster.get(kindroidRosterSelected);
            startNewGame("Kindroid", e.name, e.id);
        });
        button(page, "OpponentExhibition", 305, 380, 145, "Exhibition", this::showExhibitionPicker);
        label(page, "ClockLabel", 20, 335, 200, "Clock (s)");
        txtClock = field(page, "Clock", 150, 330, 300);
        // A clock of "0" is the default, and startNewGame also falls back to it.
        txtClock.setText("0");
        button(page, "OpponentBack", 150, 450, 300, "Back", () -> showPage(PAGE_NEW_GAME));
        return page;
    }

    private void startNewGame(String opponentType, String opponentName, String opponentID) {
        // For an exhibition, the White and Black companions are handed to main before the start
        // message goes out: White from kindroidExhibitionWhiteIndex, Black from the selected
        // entry.
        if (opponentType.equals("KindroidExhibition")) {
            main.setKindroidExhibitionPair(kindroidRoster.get(kindroidExhibitionWhiteIndex), kindroidRoster.get(kindroidRosterSelected));
        }
        // An invite with no id stops here with a message, and nothing is sent.
        if (opponentType.equals("Invited") && opponentID.isEmpty()) {
            main.GUIMessage("Type the id of the player to invite.");
            return;
        }
        String clock = txtClock.getText().trim();
        // The clock must be digits only: "90" is kept, while "", "-5" or "1.5" all become "0".
        if (!clock.matches("\\d+")) {
            clock = "0";
        }
        main.getComms().sendStartMessage(sNewGameType, main.sMyName, opponentName, main.sMyQBID, opponentID, opponentType, "", clock);
        main.GUIMessage("Starting a new " + sNewGameType + " game...");
    }

    //----------------------------------------------------------------------
    // Page 4: settings
    //----------------------------------------------------------------------
    private Element buildSettingsPage() {
        Element page = newPage("SettingsPage");
        label(page, "SettingsLabel", 20, 10, 560, "Options");
        // Each toggle flips the flag in main, saves it as the string "true" or "false", and
        // redraws the button caption.
        btnAnimations = button(page, "AnimationsButton", 150, 60, 300, "", () -> {
            main.bIsAnimationsOn = !main.bIsAnimationsOn;
            Globals.savePrefString("animationsOn", String.valueOf(main.bIsAnimationsOn));
            refreshSettings();
        });
        btnConfirm = button(page, "ConfirmButton", 150, 120, 300, "", () -> {
            main.bConfirmMove = !main.bConfirmMove;
            Globals.savePrefString("confirmMove", String.valueOf(main.bConfirmMove));
            refreshSettings();
        });
        button(page, "SignOutButton", 150, 180, 300, "Sign out", () -> main.SignOut());
        button(page, "CompanionsButton", 150, 240, 300, "Kindroid", () -> showPage(PAGE_COMPANIONS));
        button(page, "DiagnosticsButton", 150, 300, 300, "Diagnostics", () -> showPage(PAGE_DIAGNOSTICS));
        button(page, "SettingsBack", 150, 450, 300, "Back", () -> showPage(PAGE_LOBBY));
        return page;
    }

    /**
     * Captions come from main's flags, so they are right both after a toggle and whenever the
     * settings page is displayed.
     */
    private void refreshSettings() {
        btnAnimations.setText("Animations: " + (main.bIsAnimationsOn ? "on" : "off"));
        btnConfirm.setText("Confirm each move: " + (main.bConfirmMove ? "on" : "off"));
    }

    //----------------------------------------------------------------------
    // Page 7: diagnostics (DeviceInfo's report, a page of lines at a time)
    //----------------------------------------------------------------------
    private Label lblReport;
    /**
     * Index of the first report line on screen; the page shows REPORT_LINES lines from there.
     */
    private int iReportLine = 0;
    private static final int REPORT_LINES = 16;

    private Element buildDiagnosticsPage() {
        Element page = newPage("DiagnosticsPage");
        lblReport = new Label(screen, "ReportLabel", new Vector2f(15, 10), new Vector2f(570, 385));
        lblReport.setFontSize(15);
        lblReport.setTextVAlign(BitmapFont.VAlign.Top);
        page.addChild(lblReport);
        // Up steps back 16 lines and stops at 0; Down steps ahead, and refreshReport clamps the
        // result.
        button(page, "ReportUp", 15, 400, 130, "< Up", () -> { iReportLine = Math.max(0, iReportLine - REPORT_LINES); refreshReport(); });
        button(page, "ReportDown", 155, 400, 130, "Down >", () -> { iReportLine += REPORT_LINES; refreshReport(); });
        // The callback does not redraw the label itself; it queues the redraw through
        // main.enqueue.
        button(page, "ReportRefresh", 295, 400, 140, "Refresh", () ->
            com.cyvonor.ChatterGames.DeviceInfo.refreshAsync(() -> main.enqueue(() -> { refreshReport(); return null; })));
        button(page, "ReportTest", 445, 400, 140, "Test", () -> {
            main.GUIMessage("Hardware test running...");
            com.cyvonor.ChatterGames.DeviceInfo.runHardwareTest(main, () -> main.enqueue(() -> {
                main.GUIMessage("Hardware test finished");
                refreshReport();
                return null;
            }));
        });
        button(page, "DiagnosticsBack", 150, 460, 300, "Back", () -> showPage(PAGE_SETTINGS));
        return page;
    }

    /**
     * Splits the report into lines and clamps the start to the last line. With 40 lines and a
     * start of 48, the start becomes 39 and one line shows; an empty report splits to one empty
     * line and a start of 0.
     */
    private void refreshReport() {
        String[] lines = com.cyvonor.ChatterGames.DeviceInfo.asText(main).split("\n");
        iReportLine = Math.min(iReportLine, Math.max(0, lines.length - 1));
        StringBuilder shown = new StringBuilder();
        for (int i = iReportLine; i < Math.min(lines.length, iReportLine + REPORT_LINES); i++) {
            shown.append(lines[i]).append('\n');
        }
        lblReport.setText(shown.toString());
    }

    //----------------------------------------------------------------------
    // Page 6: companions (the Kindroid roster)
    //----------------------------------------------------------------------
    public List<Globals.KindroidEntry> kindroidRoster = new ArrayList<>();
    public int kindroidRosterSelected = 0;
    public int kindroidExhibitionWhiteIndex = 0;
    private TextField txtKindroidKey;
    private TextField txtKindroidId;
    private TextField txtKindroidName;
    private TextField txtKindroidVoice;
    private Label lblRoster;

    private Element buildCompanionsPage() {
        Element page = newPage("CompanionsPage");
        label(page, "CompanionsLabel", 20, 10, 560, "Kindroid");
        label(page, "KeyLabel", 20, 55, 150, "API key");
        txtKindroidKey = field(page, "KindroidKey", 170, 50, 410);
        // The key is masked like the password field.
        txtKindroidKey.setMaskCharacter('*');
        label(page, "KinIdLabel", 20, 100, 150, "Companion id");
        txtKindroidId = field(page, "KindroidId", 170, 95, 410);
        label(page, "KinNameLabel", 20, 145, 150, "Name");
        txtKindroidName = field(page, "KindroidName", 170, 140, 410);
        label(page, "KinVoiceLabel", 20, 190, 150, "Voice id");
        txtKindroidVoice = field(page, "KindroidVoice", 170, 185, 410);
        button(page, "KinAdd", 20, 240, 270, "Add / update", this::saveCompanion);
        // Removes the selected entry, saves the roster and resets the selection to 0. The saved
        // default-companion preference is not touched here, and refreshCompanions reloads from
        // storage.
        button(page, "KinRemove", 310, 240, 270, "Remove", () -> {
            if (!kindroidRoster.isEmpty()) {
                kindroidRoster.remove(kindroidRosterSelected);
                Globals.saveKindroidRoster(kindroidRoster);
                kindroidRosterSelected = 0;
                refreshCompanions();
            }
        });
        lblRoster = label(page, "RosterLabel", 20, 300, 560, "");
        button(page, "KinPrev", 20, 350, 270, "< Previous", () -> selectCompanion(-1));
        button(page, "KinNext", 310, 350, 270, "Next >", () -> selectCompanion(1));
        // Previews the trimmed voice id with the active model, routing status messages to
        // GUIMessage.
        button(page, "KinPreview", 150, 400, 300, "Preview voice", () -> com.cyvonor.ChatterGames.KindroidTts.playPreviewAsync(
            txtKindroidVoice.getText().trim(), com.cyvonor.ChatterGames.KindroidTts.activeModel(), 1f, s -> main.GUIMessage(s), main));
        button(page, "CompanionsBack", 150, 450, 300, "Back", () -> showPage(PAGE_SETTINGS));
        return page;
    }

    /**
     * A non-blank key is saved first, even when the id or name check then fails; a blank key field
     * leaves the stored key as it was.
     */
    private void saveCompanion() {
        String id = txtKindroidId.getText().trim();
        String name = txtKindroidName.getText().trim();
        if (!txtKindroidKey.getText().trim().isEmpty()) {
            Globals.savePrefString("kindroidApiKey", txtKindroidKey.getText().trim());
        }
        if (id.isEmpty() || name.isEmpty()) {
            main.GUIMessage("A companion needs its id and a name.");
            return;
        }
        Globals.KindroidEntry e = null;
        // An entry with the same id is updated in place and selected; if several match, the last
        // one is used.
        for (int i = 0; i < kindroidRoster.size(); i++) {
            if (kindroidRoster.get(i).id.equals(id)) {
                e = kindroidRoster.get(i);
                kindroidRosterSelected = i;
            }
        }
        // An unknown id appends a new entry and selects it.
        if (e == null) {
            e = new Globals.KindroidEntry();
            kindroidRoster.add(e);
            kindroidRosterSelected = kindroidRoster.size() - 1;
        }
        e.id = id;
        e.name = name;
        e.voiceId = txtKindroidVoice.getText().trim();
        Globals.saveKindroidRoster(kindroidRoster);
        // A step of 0 keeps the selection but makes it the saved default and refreshes the page.
        selectCompanion(0);
    }

    /** Moves the selection through the roster; the selected companion is the default one (kindroidAiId / kindroidAiName). */
    private void selectCompanion(int step) {
        if (kindroidRoster.isEmpty()) {
            refreshCompanions();
            return;
        }
        // Adding the size keeps the value non-negative for a step of -1: with 3 entries and
        // selection 0, (0 - 1 + 3) % 3 = 2, the last entry.
        kindroidRosterSelected = (kindroidRosterSelected + step + kindroidRoster.size()) % kindroidRoster.size();
        Globals.KindroidEntry e = kindroidRoster.get(kindroidRosterSelected);
        Globals.savePrefString("kindroidAiId", e.id);
        Globals.savePrefString("kindroidAiName", e.name);
        // The client gets the stored key together with the new default's id and name.
        main.kindroidClient.setCredentials(Globals.loadPrefString("kindroidApiKey", ""), e.id, e.name);
        refreshCompanions();
    }

    private void refreshCompanions() {
        // Reloads from storage, then clamps the selection: with 3 entries a selection of 5 becomes
        // 2, and an empty roster gives 0.
        kindroidRoster = Globals.loadKindroidRoster();
        kindroidRosterSelected = Math.min(kindroidRosterSelected, Math.max(0, kindroidRoster.size() - 1));
        // On an empty roster the form fields keep whatever they held.
        if (kindroidRoster.isEmpty()) {
            lblRoster.setText("No companions yet.");
            return;
        }
        Globals.KindroidEntry e = kindroidRoster.get(kindroidRosterSelected);
        lblRoster.setText("Selected " + (kindroidRosterSelected + 1) + " of " + kindroidRoster.size() + ": " + e.name + " (" + e.id + ")");
        // The form fields are overwritten with the selected entry, so an unsaved edit is lost.
        txtKindroidId.setText(e.id);
        txtKindroidName.setText(e.name);
        txtKindroidVoice.setText(e.voiceId);
    }

    //----------------------------------------------------------------------
    // The exhibition picker: two companions play each other
    //----------------------------------------------------------------------
    private Element exhibitionPicker;
    private Label lblExhibition;
    private TextField txtGroupID;

    private void buildExhibitionPicker() {
        // Centred horizontally: it is 520 wide and placed at half the screen width minus 260.
        exhibitionPicker = new Element(screen, "ExhibitionPicker", new Vector2f(screen.getWidth() / 2 - 260, 200), new Vector2f(520, 300));
        screen.addElement(exhibitionPicker);
        lblExhibition = label(exhibitionPicker, "ExhibitionLabel", 20, 15, 480, "");
        label(exhibitionPicker, "GroupLabel", 20, 115, 160, "Group chat id");
        txtGroupID = field(exhibitionPicker, "GroupID", 180, 110, 320);
        // The Next and Close buttons are dedicated classes given this state, while Start uses the
        // common helper.
        ExhibitionNextWhiteButton next = new ExhibitionNextWhiteButton(this, screen, new Vector2f(20, 170), new Vector2f(230, 44));
        next.setText("Next White player");
        exhibitionPicker.addChild(next);
        // Start saves the typed group id under a key built from both companions' ids, hides the
        // picker, then starts a game whose opponent is the Black entry; startNewGame hands the
        // pair to main.
        button(exhibitionPicker, "ExhibitionStart", 270, 170, 230, "Start exhibition", () -> {
            Globals.KindroidEntry w = kindroidRoster.get(kindroidExhibitionWhiteIndex);
            Globals.KindroidEntry b = kindroidRoster.get(kindroidRosterSelected);
            Globals.savePrefString(com.cyvonor.ChatterGames.KindroidGroupSession.preferenceKey(w.id, b.id), txtGroupID.getText().trim());
            hideExhibitionPicker();
            startNewGame("KindroidExhibition", b.name, b.id);
        });
        ExhibitionCloseButton close = new ExhibitionCloseButton(this, screen, new Vector2f(20, 235), new Vector2f(480, 44));
        close.setText("Close");
        exhibitionPicker.addChild(close);
        exhibitionPicker.hide();
    }

    private void showExhibitionPicker() {
        kindroidRoster = Globals.loadKindroidRoster();
        // An exhibition needs at least two entries and a configured service.
        if (kindroidRoster.size() < 2 || !Globals.isKindroidConfigured()) {
            main.GUIMessage("An exhibition needs two companions (Options, then Kindroid).");
            return;
        }
        // White must differ from Black and lie inside the roster; otherwise it becomes the entry
        // after the selection, wrapping, so with 3 entries and selection 2 White becomes 0.
        if (kindroidExhibitionWhiteIndex == kindroidRosterSelected || kindroidExhibitionWhiteIndex >= kindroidRoster.size()) {
            kindroidExhibitionWhiteIndex = (kindroidRosterSelected + 1) % kindroidRoster.size();
        }
        configureExhibitionFromSelection();
        exhibitionPicker.show();
    }

    /**
     * Public, so it can be called again after White changes: it shows both names and loads the
     * group id stored for that pair, or "" when none is stored.
     */
    public void configureExhibitionFromSelection() {
        Globals.KindroidEntry w = kindroidRoster.get(kindroidExhibitionWhiteIndex);
        Globals.KindroidEntry b = kindroidRoster.get(kindroidRosterSelected);
        lblExhibition.setText("White: " + w.name + "\nBlack: " + b.name);
        txtGroupID.setText(Globals.loadPrefString(com.cyvonor.ChatterGames.KindroidGroupSession.preferenceKey(w.id, b.id), ""));
    }

    public void hideExhibitionPicker() {
        exhibitionPicker.hide();
    }

    //----------------------------------------------------------------------
    // Page 5: the in-game HUD
    //----------------------------------------------------------------------
    private Element buildGameHud() {
        // The HUD is page 5: a translucent panel down the left side, 260 wide and as tall as the
        // screen minus 50.
        Element hud = new Element(screen, "GameHud", new Vector2f(0, 0), new Vector2f(260, screen.getHeight() - 50));
        hud.setColor(new ColorRGBA(0, 0, 0, 0.35f));
        screen.addElement(hud);
        Player1Label = label(hud, "Player1Label", 10, 90, 240, "");
        Player2Label = label(hud, "Player2Label", 10, 150, 240, "");
        NextMoveLabel = label(hud, "NextMoveLabel", 10, 210, 240, "");
        lblClocks = label(hud, "ClocksLabel", 10, 250, 240, "");
        lblProgress = label(hud, "ProgressLabel", 10, 290, 240, "");
        // The chat label sits to the right of the panel and is bottom-aligned, so the newest lines
        // stay at the bottom.
        lblChat = new Label(screen, "ChatLabel", new Vector2f(270, screen.getHeight() - 230), new Vector2f(screen.getWidth() - 290, 125));
        lblChat.setTextVAlign(BitmapFont.VAlign.Bottom);
        lblChat.setFontSize(16);
        hud.addChild(lblChat);
        CloseButton = button(hud, "CloseButton", 10, 20, 240, "Back to games", this::leaveGame);
        // The chat bar is positioned in screen terms, and its buttons are placed at offsets
        // measured back from the screen width so they fit after the input field.
        chatBar = new Element(screen, "ChatBar", new Vector2f(270, screen.getHeight() - 98), new Vector2f(screen.getWidth() - 290, 44));
        chatBar.setColor(new ColorRGBA(0, 0, 0, 0));
        hud.addChild(chatBar);
        txtChat = new ChatInputField(screen, "ChatInput", new Vector2f(0, 0), new Vector2f(screen.getWidth() - 720, 44));
        chatBar.addChild(txtChat);
        button(chatBar, "ChatSend", screen.getWidth() - 710, 0, 120, "Send", () -> {
            main.SendChat(txtChat.getText());
            txtChat.setText("");
        });
        // Block and Offer draw share space with Mic, Call and Video, and updateHUD shows only one
        // group depending on main.bKindroidOn.
        btnBlock = button(chatBar, "BlockButton", screen.getWidth() - 580, 0, 140, "Block", () -> main.ToggleBlockOpponent());
        btnOfferDraw = button(chatBar, "OfferDraw", screen.getWidth() - 430, 0, 140, "Offer draw", () -> main.OfferDraw());
        btnKinMic = button(chatBar, "KinMic", screen.getWidth() - 580, 0, 90, "Mic", () -> main.ToggleKindroidDictation());
        btnKinCall = button(chatBar, "KinCall", screen.getWidth() - 485, 0, 95, "Call", () -> main.ToggleKindroidCall(false));
        btnKinVideo = button(chatBar, "KinVideo", screen.getWidth() - 385, 0, 95, "Video", () -> main.ToggleKindroidCall(true));
        // The second close button starts hidden, and showGameHud hides it again for each game.
        SGCloseButton2 = button(hud, "SGCloseButton2", 10, 340, 240, "Game over: close", this::leaveGame);
        SGCloseButton2.hide();
        hud.hide();
        return hud;
    }

    /**
     * Declared after use, which Java allows for fields; they are assigned in buildGameHud.
     */
    private ButtonAdapter btnKinMic, btnKinCall, btnKinVideo;

    private void leaveGame() {
        main.LeaveGame();
    }

    /**
     * DisplayPage shows the title only for non-game pages and never hides it, so this method hides
     * it explicitly. It also re-enables the close button and clears the chat history left from the
     * last game.
     */
    public void showGameHud() {
        main.iMenuPosition = PAGE_GAME;
        DisplayPage(PAGE_GAME);
        lblTitle.hide();
        SGCloseButton2.hide();
        CloseButton.setIsEnabled(true);
        chatLines.clear();
        lblChat.setText("");
    }

    /**
     * Redraws from main's fields on each call. A finished game's message replaces the next-move
     * text, and the chat bar appears only while chat is active.
     */
    public void updateHUD() {
        Player1Label.setText("White: " + main.whiteName() + "\n" + main.sPlayer1ConnectionStatus);
        Player2Label.setText("Black: " + main.Player2 + "\n" + main.sPlayer2ConnectionStatus
            + (main.bOpponentConnected ? "" : "  (away)"));
        NextMoveLabel.setText(main.GameOver ? main.GameOverMessage : main.sLabelNextMove);
        if (main.bChatActive) {
            btnBlock.setText(main.isOpponentBlocked() ? "Unblock" : "Block");
            chatBar.show();
            btnBlock.setIsVisible(!main.bKindroidOn);
            btnOfferDraw.setIsVisible(!main.bKindroidOn);
            btnKinMic.setIsVisible(main.bKindroidOn);
            btnKinCall.setIsVisible(main.bKindroidOn);
            btnKinVideo.setIsVisible(main.bKindroidOn);
        } else {
            chatBar.hide();
        }
    }

    private final List<String> chatLines = new ArrayList<>();

    /** A line in the game's chat area (the last few are shown). */
    public void addChatLine(String line) {
        // Keeps the last five lines: adding a sixth drops the oldest.
        chatLines.add(line);
        while (chatLines.size() > 5) {
            chatLines.remove(0);
        }
        lblChat.setText(String.join("\n", chatLines));
    }

    /**
     * Showing the label as well ensures the scores appear even if the label had been hidden.
     */
    public void setScores(String text) {
        lblProgress.setText(text);
        lblProgress.show();
    }

    public void setClocks(String time1, String time2) {
        lblClocks.setText("Clocks  " + time1 + "  |  " + time2);
    }

    //----------------------------------------------------------------------
    // Page switching, status and messages
    //----------------------------------------------------------------------
    private void showPage(int iPage) {
        // Records the page in main before displaying it; DisplayPage alone leaves
        // main.iMenuPosition unchanged.
        main.iMenuPosition = iPage;
        DisplayPage(iPage);
    }

    /**
     * Before initialize sets pages, this does nothing. An index with no page hides every page.
     */
    public void DisplayPage(int iPage) {
        if (pages == null) {
            return;
        }
        for (int i = 0; i < pages.length; i++) {
            if (i == iPage) {
                pages[i].show();
            } else {
                pages[i].hide();
            }
        }
        if (iPage != PAGE_GAME) {
            lblTitle.show();
        }
        // Each page refreshes its own content on display: the lobby rows, the settings captions,
        // the report or the roster.
        if (iPage == PAGE_LOBBY) {
            refreshGames();
        } else if (iPage == PAGE_SETTINGS) {
            refreshSettings();
        } else if (iPage == PAGE_DIAGNOSTICS) {
            // Diagnostics restarts at the top and draws the current report at once, then redraws
            // it when the asynchronous refresh completes.
            iReportLine = 0;
            refreshReport();
            com.cyvonor.ChatterGames.DeviceInfo.refreshAsync(() -> main.enqueue(() -> { refreshReport(); return null; }));
        } else if (iPage == PAGE_COMPANIONS) {
            refreshCompanions();
            // The key field is refilled from preferences on every visit, because saveCompanion
            // stores the key only when the field is non-blank.
            txtKindroidKey.setText(Globals.loadPrefString("kindroidApiKey", ""));
        }
    }

    public void setStatus(String text) {
        lblStatus.setText(text);
    }

    public void setMessage(String text) {
        lblMessage.setText(text);
    }

    /** Asks the ElevenLabs meta proxy an account question (op, e.g. "subscription"); its reply, or "" when it gives none. */
    public static String postElevenLabsMetaProxy(String op) {
        // With no proxy URL configured, no request is made and "" is returned.
        String url = Globals.elevenLabsMetaProxyUrl();
        if (url.isEmpty()) {
            return "";
        }
        // Posts the JSON body {"op": op} with the TTS session token as a bearer token.
        okhttp3.Request request = new okhttp3.Request.Builder().url(url)
            .header("Authorization", "Bearer " + Globals.ttsSessionToken())
            .post(okhttp3.RequestBody.create(new org.json.JSONObject().put("op", op).toString(), okhttp3.MediaType.get("application/json")))
            .build();
        // The call blocks the calling thread on a new client built through TlsTrust.applyTls.
        // try-with-resources closes the response.
        try (okhttp3.Response response = com.cyvonor.ChatterGames.TlsTrust.applyTls(new okhttp3.OkHttpClient.Builder()).build()
                .newCall(request).execute()) {
            // A non-2xx status or a missing body gives ""; an IOException is logged and also gives
            // "".
            return response.isSuccessful() && response.body() != null ? response.body().string() : "";
        } catch (java.io.IOException e) {
            System.err.println("[ElevenLabs meta proxy] " + op + " failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Passes the sound key straight to main.PlaySound.
     */
    public void QueueUpSound(String key) {
        main.PlaySound(key);
    }

    //----------------------------------------------------------------------
    // Helpers to build pages
    //----------------------------------------------------------------------
    private Element newPage(String uid) {
        // Every page is 600 by 520, centred horizontally at y 110, and added hidden so DisplayPage
        // controls what shows.
        Element page = new Element(screen, uid, new Vector2f(screen.getWidth() / 2 - 300, 110), new Vector2f(600, 520));
        screen.addElement(page);
        page.hide();
        return page;
    }

    /**
     * Labels and fields share a height of 36.
     */
    private Label label(Element parent, String uid, float x, float y, float w, String text) {
        Label l = new Label(screen, uid, new Vector2f(x, y), new Vector2f(w, 36));
        l.setText(text);
        parent.addChild(l);
        return l;
    }

    private TextField field(Element parent, String uid, float x, float y, float w) {
        TextField f = new TextField(screen, uid, new Vector2f(x, y), new Vector2f(w, 36));
        parent.addChild(f);
        return f;
    }

    /**
     * Buttons are 44 high, and the action runs on left mouse release through an anonymous
     * ButtonAdapter subclass.
     */
    private ButtonAdapter button(Element parent, String uid, float x, float y, float w, String text, Runnable action) {
        ButtonAdapter b = new ButtonAdapter(screen, uid, new Vector2f(x, y), new Vector2f(w, 44)) {
            @Override
            public void onButtonMouseLeftUp(MouseButtonEvent evt, boolean toggled) {
                action.run();
            }
        };
        b.setText(text);
        parent.addChild(b);
        return b;
    }
}
