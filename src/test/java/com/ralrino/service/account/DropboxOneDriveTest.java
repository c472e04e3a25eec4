/*
 * Connects, shares to and disconnects Dropbox and OneDrive against local servers started in the
 * static block. connect opens the accounts tab in the main window, presses connect, waits for the
 * sign-in URI, fetches that page as a browser would, and presses the dialog's primary button.
 * share uploads through the library controller and waits for four files in the service's storage
 * folder, and disconnect undoes connect and closes the window. The other tests call OneDrive
 * directly to check token renewal and refusal, and check that connecting without signing in fails
 * for both services.
 */
package com.ralrino.service.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.FxTestSupport;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;
import com.ralrino.ui.LibraryPanelController;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import stubs.dropbox.DropboxServer;
import stubs.server.CloudServer;

/**
 * Dropbox and OneDrive as a new user meets them: connect in the accounts panel (the test plays the
 * browser on the sign-in page), share a recording from the library, disconnect.
 */
class DropboxOneDriveTest extends FxTestSupport {
    /**
     * These are the upload types used by every upload here; VIDEO is not among them.
     */
    private static final List<UploadType> ALL = Arrays.asList(UploadType.AUDIO, UploadType.TEXT, UploadType.SNAPSHOT);

    static {
        // The trust store is set before the server starts and before any HTTPS client is made, so
        // their TLS handshakes use it.
        System.setProperty("javax.net.ssl.trustStore", "stubs/dropbox.jks");
        try {
            DropboxServer.start();
        } catch (Exception e) {
            // If the server cannot start, the class fails to initialize.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test
    void dropboxConnectsSharesARecordingAndDisconnects() throws Exception {
        DropboxService dropbox = bean(DropboxService.class);
        // The old session is cleared, so the lambda gives null until connect makes a new session
        // whose url is the sign-in page.
        dropbox.setSession(null);
        Stage stage = connect(dropbox, () -> dropbox.getSession() == null ? null : URI.create(dropbox.getSession().url));
        Call call = recording();
        // The Dropbox folder name is the title with slashes removed and colons made underscores:
        // a/b c:d becomes ab c_d.
        String name = call.getTitle().replace("/", "").replace(':', '_');
        share(call, dropbox, new File(CloudServer.storage("dropbox"), name), name);
        disconnect(stage, dropbox);
    }

    @Test
    void oneDriveConnectsSharesARecordingAndDisconnects() throws Exception {
        OneDriveService oneDrive = bean(OneDriveService.class);
        Stage stage = connect(oneDrive, oneDrive::getSignInUri);
        Call call = recording();
        String name = oneDrive.encodeFolderName(call.getTitle());
        // OneDrive stores the call under its Call Recorder folder.
        share(call, oneDrive, new File(CloudServer.storage("onedrive"), "Call Recorder/" + name), name);
        disconnect(stage, oneDrive);
    }

    @Test
    void oneDriveRenewsTheTokenBeforeUploadingAndStopsWhenItIsRefused() throws Exception {
        OneDriveService oneDrive = bean(OneDriveService.class);
        // The account has an old access key and a usable refresh key, so the upload must renew the
        // key first.
        oneDrive.setAccount(new AccountDto("ms-access-old", "ms-refresh-old", "OneDrive User"));
        Call call = recording();
        oneDrive.upload(Collections.singletonList(call), ALL);
        // The renewed key keeps the ms-access- prefix but differs from the old one.
        assertTrue(oneDrive.getAccount().key.startsWith("ms-access-") && !oneDrive.getAccount().key.equals("ms-access-old"));
        // sent again, the call goes to its folder in the app folder, not to a root folder of that name
        File atRoot = new File(CloudServer.storage("onedrive"), oneDrive.encodeFolderName(call.getTitle()));
        // An empty root folder with the same name is made first; it must still be empty after the
        // second upload.
        atRoot.mkdirs();
        oneDrive.upload(Collections.singletonList(call), ALL);
        assertEquals(0, atRoot.list().length);

        // With a refresh key the server refuses, renewal fails and the upload stops with the
        // disconnected error.
        oneDrive.setAccount(new AccountDto("ms-access-old", "revoked", "OneDrive User"));
        UploadException refused = assertThrows(UploadException.class, () -> oneDrive.upload(Collections.singletonList(call), ALL));
        assertTrue(refused.isProcessed());
        assertEquals(bean(LocaleMessageSource.class).getMessage("error.account.disconnected", "OneDrive"), refused.getMessage());
        // The account is disconnected so no token is left for the other tests.
        oneDrive.disconnect();
    }

    @Test
    void connectingWithoutSigningInFailsAndStaysDisconnected() throws Exception {
        bean(SettingService.class).setSetting("email", "nobody@example.com");
        OneDriveService oneDrive = bean(OneDriveService.class);
        assertThrows(ConnectException.class, oneDrive::connect);
        assertFalse(oneDrive.isConnected());
        DropboxService dropbox = bean(DropboxService.class);
        // The session is new and was never signed in, so connect must throw.
        dropbox.setSession(bean(DropboxProcessor.class).createSession());
        assertThrows(ConnectException.class, dropbox::connect);
        assertFalse(dropbox.isConnected());
    }

    private interface SignIn {
        URI get() throws Exception;
    }

    /** Connects in the accounts panel of the main window, as the user does with the browser. */
    private static Stage connect(AccountService service, SignIn signIn) throws Exception {
        bean(SettingService.class).setSetting("email", "user@example.com");
        Stage stage = mainWindow();
        fx(() -> {
            ((Button) stage.getScene().lookup("#accountTabButton")).fire();
            ((Button) stage.getScene().lookup("." + service.getServiceId())).fire();
        });
        // The panel switch is awaited before its connect button is fired.
        assertTrue(await(() -> button(stage, "button.connect") != null));
        fx(() -> button(stage, "button.connect").fire());
        // Any other showing window is taken as the sign-in dialog.
        assertTrue(await(() -> Window.getWindows().stream().anyMatch(window -> window != stage && window.isShowing())));
        Window dialog = fx(() -> Window.getWindows().stream().filter(window -> window != stage && window.isShowing()).findAny().get());
        // The sign-in URI may throw or be null until connect has made it; uncheckedSignIn turns a
        // throw into null.
        assertTrue(await(() -> uncheckedSignIn(signIn) != null));
        // Fetching the page plays the browser, and the page's text confirms the sign-in.
        try (InputStream page = signIn.get().toURL().openStream()) {
            assertTrue(IOUtils.toString(page, "UTF-8").contains("Return to the program"));
        }
        // The dialog's primary button completes the connect.
        fx(() -> ((Button) dialog.getScene().getRoot().lookup(".primary")).fire());
        assertTrue(await(() -> button(stage, "button.disconnect") != null));
        assertTrue(service.isConnected());
        return stage;
    }

    private static void disconnect(Stage stage, AccountService service) throws Exception {
        fx(() -> button(stage, "button.disconnect").fire());
        assertFalse(service.isConnected());
        assertTrue(await(() -> button(stage, "button.connect") != null));
        fx(stage::close);
    }

    /** Shares from the library: the folder gets the media, the chat document and the snapshots. */
    private static void share(Call call, AccountService service, File folder, String docName) throws Exception {
        bean(LibraryPanelController.class).upload(Collections.singletonList(call), service, ALL);
        // list() is null until the folder exists; the test waits for all four files.
        assertTrue(await(() -> folder.list() != null && folder.list().length == 4));
        Set<String> names = new TreeSet<>(Arrays.asList(folder.list()));
        assertEquals(new TreeSet<>(Arrays.asList(call.getFile().getName(), docName + ".doc", "1.jpg", "2.jpg")), names);
        // The shared media file must keep the content recording() wrote.
        assertEquals("ID3 audio", FileUtils.readFileToString(new File(folder, call.getFile().getName()), "UTF-8"));
        assertTrue(FileUtils.readFileToString(new File(folder, docName + ".doc"), "UTF-8").contains("hello there"));
    }

    private static URI uncheckedSignIn(SignIn signIn) {
        try {
            return signIn.get();
        } catch (Exception e) {
            return null;
        }
    }

    /** The shown button of the current account panel with the message's text. */
    private static Button button(Stage stage, String key) {
        // Buttons show the message upper-cased, so the key's text is upper-cased before matching.
        String text = bean(LocaleMessageSource.class).getMessage(key).toUpperCase();
        return stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(node -> node instanceof Button && text.equals(((Button) node).getText()) && shown(node))
                .map(Button.class::cast).findAny().orElse(null);
    }

    private static boolean shown(Node node) {
        // A node counts as shown only if it and every ancestor are visible; the null parent above
        // the root ends the recursion with true.
        return node == null || node.isVisible() && shown(node.getParent());
    }
}
