/*
 * Tests Evernote and Facebook accounts through the main window. The tests cover connecting and
 * disconnecting in the account panel, sending through the share popup and the forward dialog,
 * auto-send when a recording stops, the prompt to connect before uploading, and the errors the
 * services return. Sign-in pages are fetched over HTTP as a browser would load them. Results are
 * checked as files under CloudServer storage, and UI nodes are found by walking every showing
 * window for visible nodes by selector or text. Tests have no fixed order, so each one connects or
 * disconnects the accounts it needs, and closeWindows restores the theme.
 */
package com.ralrino.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.FxTestSupport;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.entities.Message;
import com.ralrino.record.Recorder;
import com.ralrino.service.CallService;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.EvernoteService;
import com.ralrino.service.account.FacebookService;
import com.ralrino.service.account.UploadType;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.evernote.EvernoteServer;
import stubs.server.CloudServer;

/**
 * Accounts against the Evernote and Facebook stand-ins. The browser is not available under Xvfb,
 * so the test opens the sign-in pages as the browser would.
 */
class AccountsTest extends FxTestSupport {

    /**
     * The main window opened by the current test; the first test looks up the notebook combo box
     * in its scene.
     */
    private Stage stage;

    @AfterEach
    void closeWindows() throws Exception {
        hideWindows();
        // Settings outlive a test, and one test switches to the dark theme, so the light theme is
        // put back for the next one.
        bean(SettingService.class).setSetting("theme", "LIGHT");
    }

    @Test
    void evernoteAndFacebookConnectAndDisconnectInTheAccountsPanel() throws Exception {
        // Both accounts start disconnected so that the panels show their connect buttons.
        bean(EvernoteService.class).disconnect();
        bean(FacebookService.class).disconnect();
        stage = mainWindow();
        fx(() -> button("#accountTabButton").fire());
        fx(() -> button(".evernote").fire());
        click(message("button.connect"));
        // Connecting asks the Evernote server for a request token; the test waits up to 30 s for
        // it before approving it.
        assertTrue(await(() -> EvernoteServer.getPendingToken() != null, 30000));
        // Loading the authorisation page with the pending token approves it, as signing in through
        // a browser would.
        browse(System.getProperty("evernote.url") + "/OAuth.action?oauth_token=" + EvernoteServer.getPendingToken());
        click(message("button.ok"));
        // The expected label is built from the same localized message with the user name, so it
        // matches in any locale.
        assertTrue(await(() -> label(message("status.connected.as", "evernote-user")) != null, 30000));
        // The first combo box in the main window's scene is the notebook list.
        ComboBox<?> notebooks = fx(() -> (ComboBox<?>) stage.getScene().lookup(".combo-box"));
        // Both notebooks from the Evernote server are listed in the order given here.
        assertEquals(Arrays.asList("First Notebook", "Recordings"), fx(() -> notebooks.getItems()));
        click(message("button.disconnect"));
        assertFalse(bean(EvernoteService.class).isConnected());
        assertTrue(await(() -> label(message("status.connected.as", "evernote-user")) == null, 30000));

        fx(() -> button(".facebook").fire());
        click(message("button.connect"));
        // The account panel waits for this Facebook sign-in before the OK in its dialog completes
        // the connection.
        signInToFacebook();
        click(message("button.ok"));
        assertTrue(await(() -> label(message("status.connected.as", "Facebook User")) != null, 30000));
        click(message("button.disconnect"));
        assertFalse(bean(FacebookService.class).isConnected());
    }

    @Test
    void sharePopupSendsChosenUploadsToEachAccountAskingFirstWhenSet() throws Exception {
        connect();
        // With confirm-before-send on, the Evernote upload waits for a yes in a dialog.
        bean(SettingService.class).setSetting("evernote-confirm-before-send", true);
        Call call = videoRecording();
        forwardAllCalls();
        fx(() -> {
            button("#frowardEvernoteButton").fire();
            button("#frowardFacebookButton").fire();
            // Video, chat and snapshot are all ticked, so the Evernote note is expected with the
            // chat and snapshot.
            Arrays.asList("#videoBox", "#chatBox", "#snapBox").forEach(box -> ((CheckBox) node(box)).setSelected(true));
            button("#sendButton").fire();
        });
        // While the Evernote question is open, no Facebook file for the call may exist yet; its
        // upload is sent only after the answer.
        assertTrue(await(() -> label(bean(EvernoteService.class).getDialogConfirmMessage()) != null, 30000));
        assertTrue(facebookPosts(call).isEmpty());
        click(message("button.yes"));
        // true: the chat text and the snapshot must both be in the note.
        assertEvernoteNote(call, true);
        // Facebook ends with two stored files whose names contain the call id.
        assertTrue(await(() -> facebookPosts(call).size() == 2, 30000));
    }

    @Test
    void forwardDialogInTheDarkThemeSendsToTheTickedAccount() throws Exception {
        connect();
        // Confirmation is off, so the send goes straight through, and the dark theme makes the
        // forward dialog open instead.
        bean(SettingService.class).setSetting("evernote-confirm-before-send", false);
        bean(SettingService.class).setSetting("theme", "DARK");
        Call call = videoRecording();
        forwardAllCalls();
        fx(() -> {
            ((CheckBox) text(bean(EvernoteService.class).getServiceName())).setSelected(true);
            ((CheckBox) node("#videoBox")).setSelected(true);
            text(message("button.send")).fire();
        });
        // false: only the video was ticked, so the note has no chat and no snapshot.
        assertEvernoteNote(call, false);
    }

    @Test
    void autoSendUploadsARecordingWhenItIsSaved() throws Exception {
        connect();
        SettingService settings = bean(SettingService.class);
        settings.setSetting("facebook-auto-send", true);
        // Facebook auto-sends video and snapshot, giving the two posts awaited at the end.
        settings.setUploads(AccountType.FACEBOOK, Arrays.asList(UploadType.VIDEO, UploadType.SNAPSHOT));
        settings.setSetting("evernote-auto-send", true);
        settings.setSetting("evernote-confirm-before-send", true);
        stage = mainWindow();
        Call call = videoRecording();
        // Calls onStop only on the library panel among the record listeners, as when a recording
        // ends, which starts auto-send for both accounts.
        bean(Recorder.class).getRecordListeners().stream().filter(LibraryPanelController.class::isInstance)
                .forEach(listener -> listener.onStop(call));
        // Evernote asks first, then which uploads to send; Facebook's upload waits in the queue.
        click(message("button.yes"));
        // The chat box appearing shows that the upload choice dialog is open after the yes.
        assertTrue(await(() -> node("#chatBox") != null, 30000));
        fx(() -> {
            ((CheckBox) node("#videoBox")).setSelected(true);
            ((CheckBox) node("#chatBox")).setSelected(false);
            ((CheckBox) node("#snapBox")).setSelected(false);
            text(message("button.send")).fire();
        });
        assertEvernoteNote(call, false);
        assertTrue(await(() -> facebookPosts(call).size() == 2, 30000));
        // These auto-send settings persist, so they are switched off again to keep later tests
        // from sending on save.
        settings.setSetting("facebook-auto-send", false);
        settings.setSetting("evernote-auto-send", false);
    }

    @Test
    void uploadingWhileNotConnectedAsksToConnectFirst() throws Exception {
        AccountService facebook = bean(FacebookService.class);
        // With Facebook disconnected, forwarding to it must first ask to connect.
        facebook.disconnect();
        Call call = videoRecording();
        forwardAllCalls();
        fx(() -> {
            button("#frowardFacebookButton").fire();
            ((CheckBox) node("#videoBox")).setSelected(true);
            button("#sendButton").fire();
        });
        // The dialog's message is taken from the service itself.
        assertTrue(await(() -> label(facebook.getDialogConnectMessage()) != null, 30000));
        signInToFacebook();
        click(message("button.ok"));
        // Only the video was ticked, so one post follows once the sign-in completes and OK is
        // pressed.
        assertTrue(await(() -> facebookPosts(call).size() == 1, 30000));
        assertTrue(facebook.isConnected());
    }

    @Test
    void refusalsOfTheServicesComeBackAsMessages() throws Exception {
        connect();
        // an open account panel stores its chosen notebook once the connection reaches the FX thread
        fx(() -> { });
        SettingService settings = bean(SettingService.class);
        List<Call> calls = Collections.singletonList(videoRecording());
        List<UploadType> video = Collections.singletonList(UploadType.VIDEO);
        // A notebook name the Evernote server does not know must fail with the localized notebook
        // error.
        settings.setSetting("evernote-notebook", "deleted-notebook");
        UploadException noNotebook = assertThrows(UploadException.class, () -> bean(EvernoteService.class).upload(calls, video));
        assertEquals(message("error.evernote.notebook"), noNotebook.getMessage());
        // A known notebook is restored for the tests that come after.
        settings.setSetting("evernote-notebook", "notebook-1");

        FacebookService facebook = bean(FacebookService.class);
        // A second connect with no new sign-in is refused with the localized disconnected message
        // that names the service.
        ConnectException notSignedIn = assertThrows(ConnectException.class, facebook::connect);
        assertEquals(message("error.account.disconnected", facebook.getServiceName()), notSignedIn.getMessage());
        // With a token the Facebook server rejects, its error text comes back unchanged as the
        // exception message.
        settings.setSetting("facebook-token", "revoked");
        UploadException revoked = assertThrows(UploadException.class, () -> facebook.upload(calls, video));
        assertEquals("Invalid OAuth access token.", revoked.getMessage());
        // The refused upload must leave no file for the call.
        assertTrue(facebookPosts(calls.get(0)).isEmpty());
    }

    /** Clicks the button with this text once it is shown. */
    private static void click(String text) throws Exception {
        // Waits up to 30 s for the button to show, then looks it up again on the FX thread before
        // firing it.
        assertTrue(await(() -> text(text) != null, 30000));
        fx(() -> text(text).fire());
    }

    /** The library's forward button with every call selected. */
    private void forwardAllCalls() throws Exception {
        // Opens the main window, selects every call in the library and presses forward, which
        // opens the sending UI for the chosen calls.
        stage = mainWindow();
        fx(() -> button("#libraryTabButton").fire());
        fx(() -> button("#selectAllButton").fire());
        fx(() -> button("#forwardButton").fire());
    }

    /** Signs in to both accounts through the stand-ins' pages and the services. */
    private static void connect() throws Exception {
        // When open() throws UnsupportedOperationException, the pending request token is approved
        // here by loading its authorisation page directly.
        try {
            bean(EvernoteService.class).open();
        } catch (UnsupportedOperationException noBrowser) {
            browse(System.getProperty("evernote.url") + "/OAuth.action?oauth_token=" + EvernoteServer.getPendingToken());
        }
        // connect() is called only after the token has been approved, whichever way that happened.
        bean(EvernoteService.class).connect();
        signInToFacebook();
        bean(FacebookService.class).connect();
    }

    private static void signInToFacebook() throws Exception {
        // The state parameter carries the user's email, and the redirect points at the server
        // host's recorder path for adding the token.
        browse(System.getProperty("facebook.url") + "/dialog/oauth?client_id=app&redirect_uri=http://"
                + System.getProperty("server.host") + "/recorder/facebook/token/add&state="
                + bean(SettingService.class).getEmail());
    }

    private static void browse(String url) throws Exception {
        // The body is read and discarded; only the request's effect on the server matters.
        IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
    }

    /** A video recording with a snapshot and a chat, stored in the library. */
    private static Call videoRecording() throws Exception {
        CallService calls = bean(CallService.class);
        // A random UUID serves as id, file name and title, so calls from different tests never
        // share files or folders.
        String id = UUID.randomUUID().toString();
        // The video file is 4096 zero bytes, enough for a non-empty upload.
        File file = new File(bean(SettingService.class).getStoreDirectory(), id + ".mp4");
        Call call = new Call(id, "Call " + id, new Date(), file, RecordType.Video, ConversationType.SKYPE);
        FileUtils.writeByteArrayToFile(file, new byte[4096]);
        // The snapshot is named "<id>-snap.jpg" in the call's snapshot directory;
        // assertEvernoteNote checks for that name.
        FileUtils.writeByteArrayToFile(new File(calls.getSnapDirectory(call), id + "-snap.jpg"), new byte[2048]);
        Message message = new Message();
        message.setSender("echo");
        message.setContent("Hello from the chat");
        message.setTime(new Date());
        // One chat message and a matching HTML note, which give the "Hello from the chat" text
        // checked in the uploads.
        call.setMessages(Collections.singletonList(message));
        call.setNote("<p>Hello from the chat</p>");
        // The call must be saved before the library can list and select it.
        calls.saveOrUpdate(call);
        return call;
    }

    private static void assertEvernoteNote(Call call, boolean withChat) throws Exception {
        // Evernote uploads are stored in a folder named after the call title, with the note as
        // note.enml.
        File folder = new File(CloudServer.storage("evernote"), call.getTitle());
        assertTrue(await(() -> new File(folder, "note.enml").exists(), 30000));
        // The chat text is in the note only when the chat was sent.
        assertEquals(withChat, FileUtils.readFileToString(new File(folder, "note.enml"), StandardCharsets.UTF_8)
                .contains("Hello from the chat"));
        assertTrue(new File(folder, call.getFile().getName()).exists());
        // Callers pass true only when video, chat and snapshot were all ticked, so the snapshot's
        // presence follows the same flag.
        assertEquals(withChat, new File(folder, call.getId() + "-snap.jpg").exists());
    }

    private static List<File> facebookPosts(Call call) {
        // Lists every file under the Facebook storage recursively, with null meaning any
        // extension, and keeps those whose names contain the call id.
        return Arrays.asList(FileUtils.listFiles(CloudServer.storage("facebook"), null, true).stream()
                .filter(file -> file.getName().contains(call.getId()))
                .toArray(File[]::new));
    }

    private static String message(String key, Object... args) {
        return bean(LocaleMessageSource.class).getMessage(key, args);
    }

    /**
     * Takes the first match of the selector in each showing window and keeps the first one that is
     * visible up through its parents; returns null when none is.
     */
    private static Node node(String selector) {
        return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot().lookup(selector))
                .filter(node -> node != null && shown(node)).findFirst().orElse(null);
    }

    private static Button button(String selector) {
        // A selector that matches a node which is not a Button throws ClassCastException.
        return (Button) node(selector);
    }

    /** The shown button or check box with this text, in any case. */
    private static ButtonBase text(String text) {
        // Compares text ignoring case over every node of the showing windows, so both buttons and
        // check boxes match; returns null when none is shown.
        return Window.getWindows().stream().filter(Window::isShowing)
                .flatMap(w -> nodes(w.getScene().getRoot()))
                .filter(node -> node instanceof ButtonBase && shown(node)
                        && text.equalsIgnoreCase(((ButtonBase) node).getText()))
                .map(ButtonBase.class::cast).findFirst().orElse(null);
    }

    private static Label label(String text) {
        // Unlike text(), the label text has to match exactly, case included.
        return (Label) Window.getWindows().stream().filter(Window::isShowing)
                .flatMap(w -> nodes(w.getScene().getRoot()))
                .filter(node -> node instanceof Label && shown(node) && text.equals(((Label) node).getText()))
                .findFirst().orElse(null);
    }

    private static Stream<Node> nodes(Node node) {
        // Pre-order walk of the node and all its descendants through getChildrenUnmodifiable, so
        // nodes inside control skins are reached too.
        return Stream.concat(Stream.of(node), node instanceof Parent
                ? ((Parent) node).getChildrenUnmodifiable().stream().flatMap(AccountsTest::nodes) : Stream.empty());
    }

    private static boolean shown(Node node) {
        // isVisible on a node does not reflect its parents, so any hidden ancestor also makes the
        // node count as not shown.
        for (Node n = node; n != null; n = n.getParent()) {
            if (!n.isVisible()) {
                return false;
            }
        }
        return true;
    }
}
