/*
 * Tests the Drive, YouTube and Gmail services end to end. The test fetches each Google sign-in URL
 * itself, and the HTTP redirect carries it to the app's local receiver on the port chosen by the
 * extension below. The three tests must run in the order of their @Order values. Test 1 connects
 * and disconnects each service through the account panel. Test 2 connects all three directly,
 * forwards a recording from the library panel and checks the files written under CloudServer
 * storage. Test 3 reads the Drive account key that test 2 left connected.
 */
package com.ralrino.service.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.FxTestSupport;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.config.SpringFXMLLoader;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.i18n.LocaleResolver;
import com.ralrino.service.CallService;
import com.ralrino.service.account.authorisation.GoogleOAuthContainer;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;
import com.ralrino.ui.AbstractController;
import com.ralrino.ui.AccountPanelController;
import com.ralrino.ui.LibraryPanelController;
import com.ralrino.ui.ThemeResolver;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

import stubs.server.CloudServer;

/**
 * Drive, YouTube and Gmail against the Google stand-in, the test playing the browser.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GoogleServicesTest extends FxTestSupport {
    /** A free port for the sign-in receiver, set before the context is built. */
    @RegisterExtension
    static final BeforeAllCallback RECEIVER_PORT = extensionContext -> {
        // Port 0 asks the system for any free port; closing the socket at once frees it for the
        // receiver to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            // signIn builds its redirect_uri from this same property, so the address the Google
            // server redirects to and the receiver's port agree.
            System.setProperty("google.auth.port", String.valueOf(socket.getLocalPort()));
        }
    };

    @AfterEach
    void closeWindows() throws Exception {
        // The button lookup below searches every showing window, so stages left over from one test
        // would otherwise be matched by the next.
        hideWindows();
    }

    @Test
    @Order(1)
    void accountsConnectAndDisconnectInTheAccountsPanel() throws Exception {
        AccountPanelController panel = show("account-panel.fxml");
        // names[i] is the account name expected for services.get(i), so both lists must keep the
        // same order; for Gmail the name is the mail address.
        String[] names = {"Drive User", "YouTube User", "user@gmail.test"};
        List<GoogleService> services = Arrays.asList(bean(DriveService.class), bean(YoutubeService.class), bean(GmailService.class));
        for (int i = 0; i < names.length; i++) {
            GoogleService service = services.get(i);
            // fx runs each UI action on the FX thread; the tab first selects the service's section
            // so that its connect button is the one fired.
            fx(() -> panel.getTabButton(service.getType()).fire());
            fx(() -> panel.getConnectButton(service.getType()).fire());
            // The panel opens the sign-in page two seconds after its dialog; the user signs in there.
            Thread.sleep(2500);
            // signIn returns the page reached after redirects, which is the receiver's answer, so
            // it must contain the service's connected message.
            assertTrue(signIn(service).contains(service.getConnectedMessage()));
            // The OK button is found by its localized text, so the check works in any locale the
            // message source resolves.
            fx(() -> button(bean(LocaleMessageSource.class).getMessage("button.ok")).fire());
            // Connecting finishes after the dialog closes, so await polls until the disconnect
            // button appears instead of checking once.
            assertTrue(await(() -> panel.getDisconnectButton(service.getType()).isVisible()));
            assertEquals(names[i], service.getAccount().name);
            fx(() -> panel.getDisconnectButton(service.getType()).fire());
            assertTrue(await(() -> panel.getConnectButton(service.getType()).isVisible()));
            assertFalse(service.isConnected());
        }
    }

    @Test
    @Order(2)
    void sharingARecordingPutsItOnDriveYoutubeAndGmail() throws Exception {
        CallService callService = bean(CallService.class);
        // The recording gets MP3 audio, a chat with a snapshot and an HTML note, which supply the
        // AUDIO, SNAPSHOT and TEXT uploads; saveOrUpdate stores it before the library panel is
        // shown.
        Call call = callService.create(RecordType.Audio, ConversationType.SKYPE);
        writeMp3(call.getFile());
        chatAndSnapshot(call);
        call.setNote("<p>Bob: hello</p>");
        callService.saveOrUpdate(call);
        for (GoogleService service : Arrays.asList(bean(DriveService.class), bean(YoutubeService.class), bean(GmailService.class))) {
            // Signing in first leaves the receiver holding the authorisation, so connect() can
            // finish without the account panel.
            signIn(service);
            service.connect();
        }
        fx(() -> bean(GmailService.class).recipientsProperty().set("ann@mail.test; bob@mail.test"));

        LibraryPanelController library = show("library-panel.fxml");
        List<UploadType> uploads = Arrays.asList(UploadType.AUDIO, UploadType.TEXT, UploadType.SNAPSHOT);
        for (AccountType type : Arrays.asList(AccountType.DRIVE, AccountType.YOUTUBE, AccountType.GMAIL)) {
            // Each service is sent the same three upload types for the same call.
            fx(() -> library.forward(type, call, uploads));
        }

        File google = CloudServer.storage("google");
        // The Drive folder is named after the call title with '/' replaced by '_', so a title
        // "a/b" gives the folder "a_b".
        File folder = new File(google, "drive/Call Recorder/" + call.getTitle().replace('/', '_'));
        // Expected Drive files are the audio file under its own name, a .doc named after the
        // folder and the first snapshot as 1.png.
        String[] expected = {call.getFile().getName(), call.getTitle().replace('/', '_') + ".doc", "1.png"};
        // Uploads run in the background; a length above zero means a file exists and was written
        // with content.
        assertTrue(await(() -> Arrays.stream(expected).allMatch(name -> new File(folder, name).length() > 0)));
        assertTrue(FileUtils.readFileToString(new File(folder, expected[1]), StandardCharsets.UTF_8).contains("Bob: hello"));

        File youtube = new File(google, "youtube");
        // exists() is checked first so that the mp4 files are listed only once the YouTube
        // directory has been created.
        assertTrue(await(() -> youtube.exists() && FileUtils.listFiles(youtube, new String[] {"mp4"}, false).size() == 1));
        // A .json file beside the video holds its metadata; the title and the "private" setting
        // are checked in it.
        String video = FileUtils.readFileToString(FileUtils.listFiles(youtube, new String[] {"json"}, false).iterator().next(), StandardCharsets.UTF_8);
        assertTrue(video.contains(call.getTitle()) && video.contains("private"));

        File gmail = new File(google, "gmail");
        // list() returns null while the gmail directory is missing, so that case is tested before
        // its length.
        assertTrue(await(() -> gmail.list() != null && gmail.list().length == 1));
        // The stored mail is read as US-ASCII, the character set of a raw MIME message.
        String mail = FileUtils.readFileToString(gmail.listFiles()[0], StandardCharsets.US_ASCII);
        assertTrue(mail.contains("To: ann@mail.test, bob@mail.test"));
        // The three parts are the HTML note, the MP3 as audio/mpeg and the snapshot as image/png.
        assertTrue(mail.contains("Content-Type: text/html") && mail.contains("Content-Type: audio/mpeg") && mail.contains("Content-Type: image/png"));
    }

    @Test
    @Order(3)
    void refusedSignInStaleTokensAndNoRecipients() throws Exception {
        DriveService drive = bean(DriveService.class);
        GoogleOAuthContainer container = bean(GoogleOAuthContainer.class);
        // With the access token cleared and the disconnected message set to "refused", a forged
        // code sent to the receiver gets the refusal page, and the later connect fails because no
        // token is held.
        container.setAccessToken(null);
        container.setDisconnectedMessage("refused");
        assertTrue(browse("http://127.0.0.1:" + container.getPort() + "/?code=forged").contains("refused"));
        assertThrows(ConnectException.class, drive::connect);

        // An expired access token is renewed at the token URL from the settings.
        String refresh = StringUtils.split(drive.getAccount().key)[1];
        // A token that begins with "expired" is renewed from the refresh part, so the real refresh
        // token still yields the account name and a forged one throws.
        assertEquals("Drive User", drive.getName("expired " + refresh));
        assertThrows(ConnectException.class, () -> drive.getName("expired forged"));

        GmailService gmail = bean(GmailService.class);
        // A blank recipient string counts as no recipients.
        fx(() -> gmail.recipientsProperty().set(" "));
        // Empty call and upload lists show that the recipients are checked before anything is
        // sent.
        UploadException error = assertThrows(UploadException.class, () -> gmail.upload(Collections.emptyList(), Collections.emptyList()));
        assertEquals(bean(LocaleMessageSource.class).getMessage("error.gmail.recipients"), error.getMessage());
    }

    /**
     * Builds a code-flow authorisation URL with the app's client id, the loopback redirect and the
     * service's scope; browse follows the redirect to the receiver.
     */
    private static String signIn(GoogleService service) throws IOException {
        return browse(System.getProperty("google.auth.url") + "?response_type=code&client_id=" + GoogleOAuthContainer.CLIENT_ID
                + "&redirect_uri=http://127.0.0.1:" + System.getProperty("google.auth.port") + "&scope=" + service.getScope());
    }

    /** What the browser shows for the address, redirects followed. */
    private static String browse(String url) throws IOException {
        // URL.openStream follows HTTP redirects on the same protocol, so the body returned is the
        // one from the last address in the chain.
        return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
    }

    /**
     * Loads the view through Spring with the current theme's FXML and the locale's bundle, shows
     * it in its own 900 by 600 stage, and returns the controller from the FX thread through fx.
     */
    private static <T extends AbstractController> T show(String view) throws Exception {
        return fx(() -> {
            T controller = bean(SpringFXMLLoader.class).load(bean(ThemeResolver.class).getResource(view),
                    bean(LocaleResolver.class).getResource());
            Stage stage = new Stage();
            stage.setScene(new Scene(controller.getView(), 900, 600));
            stage.show();
            return controller;
        });
    }

    /**
     * Matches the text ignoring case across all showing windows; get() throws
     * NoSuchElementException when no button matches.
     */
    private static Button button(String text) {
        return Window.getWindows().stream().filter(Window::isShowing)
                .flatMap(window -> window.getScene().getRoot().lookupAll(".button").stream())
                .filter(node -> node instanceof Button && text.equalsIgnoreCase(((Button) node).getText()))
                .map(Button.class::cast).findFirst().get();
    }
}
