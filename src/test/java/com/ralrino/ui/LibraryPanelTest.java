/*
 * Drives the recordings library panel through its table, review popups, edit dialog and delete
 * dialogs, and checks both what the window shows and what CallService stores. Before any test,
 * recordCalls stores four calls and attaches a root-logger appender whose messages stand in for
 * the files the panel hands to the desktop. Each test opens a new library window with openLibrary,
 * and every window is hidden again after the test. The tests run in their declared order because
 * they share the stored calls: the edit test changes the newest call, and the last test deletes
 * every call and its files. The helpers wait on conditions because the table lays out rows and
 * loads pages on later pulses.
 */
package com.ralrino.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.FxTestSupport;
import com.ralrino.config.SpringFXMLLoader;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.i18n.LocaleResolver;
import com.ralrino.service.CallService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The library of recordings as the user works it. Four calls are recorded through CallService with
 * real MP3 files, one second apart; the last one has chat messages and a snapshot.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LibraryPanelTest extends FxTestSupport {
    /**
     * The four recorded calls in creation order, so index 0 is the oldest and index 3 the newest;
     * calls(...) and the assertions refer to them by these indexes.
     */
    private static final List<Call> calls = new ArrayList<>();
    /** What the panel handed to the desktop: under Xvfb no program opens it, so the failure is logged. */
    private static final List<String> opened = new CopyOnWriteArrayList<>();
    /**
     * Root-logger appender: every logged message lands in opened, so assertions search it with
     * contains for a file URI rather than expecting exact entries.
     */
    private static final AppenderSkeleton LOG = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            opened.add(String.valueOf(event.getMessage()));
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            // No layout is needed because only the raw message text is kept.
            return false;
        }
    };
    private static LibraryPanelController panel;

    @BeforeAll
    static void recordCalls() throws Exception {
        CallService callService = bean(CallService.class);
        // Call 1 has two participants and call 3 a capitalised one, which the participants sort
        // relies on; the lengths give the order 2, 0, 3, 1 from longest to shortest (90, 30, 12,
        // 5).
        String[][] participants = {{"carol"}, {"alice", "bob"}, {"dave"}, {"Bob"}};
        long[] lengths = {30, 5, 90, 12};
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                // Waiting over a second gives each call a distinct start time in whole seconds, so
                // the calls have distinct, increasing dates.
                Thread.sleep(1100);
            }
            Call call = callService.create(RecordType.Audio, ConversationType.SKYPE);
            writeMp3(call.getFile());
            call.setParticipants(Arrays.asList(participants[i]));
            call.setLength(lengths[i]);
            calls.add(call);
        }
        // Only the newest call gets chat messages and a snapshot; the review popup test counts its
        // buttons against those of call 2, which has neither.
        chatAndSnapshot(calls.get(3));
        // Participants, lengths and the chat were set after create, so every call is saved again
        // to store them.
        for (Call call : calls) {
            callService.saveOrUpdate(call);
        }
        // The appender is attached only after setup, and openLibrary clears opened, so only
        // messages logged during a test are searched.
        Logger.getRootLogger().addAppender(LOG);
    }

    @AfterAll
    static void dropLog() {
        Logger.getRootLogger().removeAppender(LOG);
    }

    /** The library panel in a window low enough that three rows need the scroll bar. */
    private static void openLibrary() throws Exception {
        opened.clear();
        // Each call builds a new panel from the themed FXML with the current locale's resources
        // and shows it in its own stage; the panel field is replaced, so table() and the other
        // helpers address the latest window.
        fx(() -> {
            panel = bean(SpringFXMLLoader.class).load(bean(ThemeResolver.class).getResource("library-panel.fxml"),
                bean(LocaleResolver.class).getResource());
            Stage stage = new Stage();
            stage.setScene(new Scene(panel.getView(), 900, 150));
            stage.show();
        });
        // The table fills after the stage shows, so this waits until all four stored calls are
        // listed before a test inspects it.
        assertTrue(await(() -> table().getItems().size() == 4));
    }

    @AfterEach
    void closeLibrary() throws Exception {
        // Hides the windows a test opened, so the next openLibrary starts with only its own panel.
        hideWindows();
    }

    @SuppressWarnings("unchecked")
    private static TableView<Call> table() {
        // Returns null if the loaded view has no node with this id.
        return (TableView<Call>) panel.getView().lookup("#libraryTable");
    }

    private static List<Call> rows() throws Exception {
        // Copies the items so the test compares a snapshot, not the live list the panel keeps
        // changing.
        return fx(() -> new ArrayList<>(table().getItems()));
    }

    private static List<Call> calls(int... indexes) {
        // Maps indexes to recorded calls in the given order, e.g. calls(3, 2) is the newest and
        // then the second newest.
        return Arrays.stream(indexes).mapToObj(calls::get).collect(Collectors.toList());
    }

    private static void sortBy(String columnId, TableColumn.SortType type) throws Exception {
        fx(() -> {
            // Finds the column by its id; get() throws if no column has it.
            TableColumn<Call, ?> column = table().getColumns().stream()
                .filter(c -> columnId.equals(c.getId())).findFirst().get();
            column.setSortType(type);
            // setAll replaces the whole sort order, so a column sorted earlier is not kept as a
            // secondary key.
            table().getSortOrder().setAll(Collections.singletonList(column));
        });
    }

    /**
     * Returns the first node matching the selector inside the row that shows this call; lookup
     * also matches the row itself, so ".table-row-cell" yields the row.
     */
    private static Node inRow(Call call, String selector) throws Exception {
        // rows are laid out on a later pulse than the items arrive
        assertTrue(await(() -> table().lookupAll(".table-row-cell").stream()
            .anyMatch(row -> call.equals(((TableRow<?>) row).getItem()) && row.lookup(selector) != null)));
        return fx(() -> table().lookupAll(".table-row-cell").stream()
            .filter(row -> call.equals(((TableRow<?>) row).getItem()))
            .map(row -> row.lookup(selector)).findFirst().get());
    }

    /**
     * Waits for a window of the given type whose scene holds the selector and returns its root;
     * the selector tells popups and dialogs apart when several are showing.
     */
    private static Parent shown(Class<? extends Window> type, String selector) throws Exception {
        assertTrue(await(() -> Window.getWindows().stream().anyMatch(w -> type.isInstance(w)
            && w.getScene().getRoot().lookup(selector) != null)));
        return fx(() -> Window.getWindows().stream().filter(w -> type.isInstance(w)
            && w.getScene().getRoot().lookup(selector) != null).findFirst().get().getScene().getRoot());
    }

    private static void fire(Node button) throws Exception {
        // The cast fails for nodes that are not Buttons.
        fx(((Button) button)::fire);
    }

    private static void clickMouse(Node node, int count) throws Exception {
        // Fires a synthetic primary-button click straight at the node with the given click count,
        // 2 for a double click; the coordinates are zero because no hit test is made.
        fx(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY,
            count, false, false, false, false, true, false, false, true, false, false, null)));
    }

    @Test
    @Order(1)
    void listsNewestFirstAndGrowsWhenScrolled() throws Exception {
        openLibrary();
        // Newest first: call 3, recorded last, heads the list.
        assertEquals(calls(3, 2, 1, 0), rows());

        // A page of three leaves the fourth call out, so the page reports more to come.
        fx(() -> panel.fill(panel.getPage(0, 3)));
        assertTrue(await(() -> table().getItems().size() == 3));
        assertEquals(calls(3, 2, 1), rows());
        assertTrue(panel.getPage().hasMore());

        // Moving the vertical bar (the visible one whose maximum is 1.0) to its end loads more:
        // the page size goes from 3 to 6 and the fourth call appears.
        fx(() -> ((ScrollBar) table().lookupAll(".scroll-bar").stream()
            .filter(bar -> bar.isVisible() && ((ScrollBar) bar).getMax() == 1.0).findFirst().get()).setValue(1));
        assertTrue(await(() -> table().getItems().size() == 4));
        assertEquals(6, panel.getPage().size);

        // in a window where every row fits, the hidden scroll bar lets the page grow by itself
        fx(() -> {
            Stage stage = (Stage) table().getScene().getWindow();
            stage.setWidth(900);
            stage.setHeight(600);
        });
        // Waits until the taller window has no vertical bar before refilling, so the growth below
        // comes from the rows fitting rather than from scrolling.
        assertTrue(await(() -> table().lookupAll(".scroll-bar").stream()
            .noneMatch(bar -> bar.isVisible() && ((ScrollBar) bar).getOrientation() == Orientation.VERTICAL)));
        fx(() -> panel.fill(panel.getPage(0, 2)));
        // Waiting for two rows first proves the small page took effect; without it the check for
        // four could pass on the rows already shown.
        assertTrue(await(() -> table().getItems().size() == 2));
        assertTrue(await(() -> table().getItems().size() == 4));
        assertEquals(22, panel.getPage().size);
    }

    @Test
    @Order(2)
    @SuppressWarnings("unchecked")
    void sortsByDateParticipantsAndLength() throws Exception {
        openLibrary();
        sortBy("participantsColumn", TableColumn.SortType.ASCENDING);
        // The expected order 1, 3, 0, 2 puts call 3's capitalised name second, so the participants
        // comparison ignores case.
        assertEquals(calls(1, 3, 0, 2), rows());
        sortBy("durationColumn", TableColumn.SortType.DESCENDING);
        // Lengths 90, 30, 12 and 5 give calls 2, 0, 3, 1 from longest down.
        assertEquals(calls(2, 0, 3, 1), rows());
        sortBy("dateColumn", TableColumn.SortType.ASCENDING);
        // Ascending by date reverses the default and gives recording order.
        assertEquals(calls(0, 1, 2, 3), rows());
        // a row with no date counts as equal to any other
        assertEquals(0, fx(() -> ((TableColumn<Call, String>) table().getColumns().stream()
            .filter(c -> "dateColumn".equals(c.getId())).findFirst().get()).getComparator().compare(null, "01/01/2020")));

        // with a page that does not hold every call, the store sorts: the three shortest calls come back
        fx(() -> panel.fill(panel.getPage(0, 3)));
        assertTrue(await(() -> table().getItems().size() == 3));
        sortBy("durationColumn", TableColumn.SortType.ASCENDING);
        // Only calls 1, 3 and 0 (lengths 5, 12 and 30) come back, and call 2 at 90 stays out of
        // the three-row page, so the sort was applied before paging.
        assertTrue(await(() -> calls(1, 3, 0).equals(table().getItems())));
    }

    @Test
    @Order(3)
    void rowAndReviewPopupOpenMediaChatAndSnapshots() throws Exception {
        openLibrary();
        Call call = calls.get(3);
        CallService callService = bean(CallService.class);
        // A double click on the row hands the recording's folder to the desktop, which shows up as
        // the folder's URI in the log.
        clickMouse(inRow(call, ".table-row-cell"), 2);
        assertTrue(await(() -> opened.stream().anyMatch(s -> s.contains(call.getFile().getParentFile().toURI().toString()))));

        fire(inRow(call, ".review"));
        Parent popup = shown(Popup.class, "#reviewAudioButton");
        // Call 3 has media, chat and a snapshot, so the popup offers three buttons.
        assertEquals(3, fx(() -> ((Parent) popup.lookup("#buttonsPanel")).getChildrenUnmodifiable().size()));
        fire(popup.lookup("#reviewAudioButton"));
        assertTrue(await(() -> opened.stream().anyMatch(s -> s.contains(call.getFile().toURI().toString()))));

        // The popup is opened again for each button and picked out by the button it must contain.
        fire(inRow(call, ".review"));
        Parent chatPopup = shown(Popup.class, "#reviewChatButton");
        fire(chatPopup.lookup("#reviewChatButton"));
        // The chat text is written beside the media, under the same name with .txt in place of
        // .mp3.
        File chat = new File(call.getFilePath().replace(".mp3", ".txt"));
        assertTrue(await(() -> opened.stream().anyMatch(s -> s.contains(chat.toURI().toString()))));
        // The file holds exactly one line, equal to the first message's toString, read as UTF-8.
        assertEquals(Collections.singletonList(call.getMessages().get(0).toString()),
            Files.readAllLines(chat.toPath(), StandardCharsets.UTF_8));
        assertTrue(Files.readAllLines(chat.toPath()).get(0).endsWith(" [Bob] hello"));

        fire(inRow(call, ".review"));
        Parent snapPopup = shown(Popup.class, "#reviewSnapButton");
        fire(snapPopup.lookup("#reviewSnapButton"));
        // The snapshot path comes from CallService, so the check does not depend on how snapshots
        // are named.
        File snapshot = callService.getSnapshots(call).get(0);
        assertTrue(await(() -> opened.stream().anyMatch(s -> s.contains(snapshot.toURI().toString()))));

        // a call with no chat and no snapshots only offers its media
        fire(inRow(calls.get(2), ".review"));
        Parent plain = shown(Popup.class, "#reviewAudioButton");
        // Call 2 has neither chat nor snapshot, so only the media button remains.
        assertEquals(1, fx(() -> ((Parent) plain.lookup("#buttonsPanel")).getChildrenUnmodifiable().size()));
    }

    @Test
    @Order(4)
    void editDialogSavesTitleTagsParticipantsAndNoteAndRefusesBlankTitle() throws Exception {
        openLibrary();
        Call call = calls.get(3);
        // The edit dialog is a Stage, found by its title field.
        fire(inRow(call, ".edit"));
        Parent dialog = shown(Stage.class, "#titleField");
        // Both buttons hand files to the desktop; the wait accepts the media URI and the snapshot
        // URI in either order.
        fire(dialog.lookup("#playAudioButton"));
        fire(dialog.lookup("#snapshotsButton"));
        File snapshot = bean(CallService.class).getSnapshots(call).get(0);
        assertTrue(await(() -> opened.stream().anyMatch(s -> s.contains(call.getFile().toURI().toString()))
            && opened.stream().anyMatch(s -> s.contains(snapshot.toURI().toString()))));

        TextField title = (TextField) dialog.lookup("#titleField");
        // A title of only spaces counts as blank: saving shows the error box, keeps the dialog
        // open and stores nothing, so the stored title still matches the old one.
        fx(() -> title.setText("  "));
        fire(dialog.lookup("#saveButton"));
        assertTrue(fx(() -> dialog.lookup("#titleErrorBox").isVisible() && dialog.getScene().getWindow().isShowing()));
        assertEquals(call.getTitle(), bean(CallService.class).getCall(call.getId()).getTitle());

        fx(() -> {
            title.setText("Weekly sync");
            // type a tag into the new-entry field and add it
            ((TextField) dialog.lookup("#tagsBox .text-field")).setText("work");
            ((javafx.scene.web.HTMLEditor) dialog.lookup("#noteEditor")).setHtmlText("<p>notes</p>");
        });
        // Clicking the tags box's button adds the typed text as a tag.
        clickMouse(dialog.lookup("#tagsBox .button"), 1);
        fx(() -> ((TextField) dialog.lookup("#participantsBox .text-field")).setText("erin"));
        // The participants box works the same way, and its new entry goes after the existing one.
        clickMouse(dialog.lookup("#participantsBox .button"), 1);
        // remove "Bob", the first entry after the new-entry field
        clickMouse(fx(() -> ((Parent) dialog.lookup("#participantsBox")).getChildrenUnmodifiable().get(1)
            .lookup(".button")), 1);
        // A valid save closes the dialog.
        fire(dialog.lookup("#saveButton"));
        assertFalse(fx(() -> dialog.getScene().getWindow().isShowing()));

        Call saved = bean(CallService.class).getCall(call.getId());
        assertEquals("Weekly sync", saved.getTitle());
        // Only the added tag and participant are stored, because removing the original participant
        // left just the new one; the call is also marked edited.
        assertEquals(Collections.singletonList("work"), saved.getTags());
        assertEquals(Collections.singletonList("erin"), saved.getParticipants());
        assertTrue(saved.getNote().contains("notes"));
        assertTrue(saved.isEdited());
    }

    @Test
    @Order(5)
    void selectAndSelectAllDeleteRowsAndFilesAfterConfirmation() throws Exception {
        openLibrary();
        CallService callService = bean(CallService.class);
        Call first = calls.get(0);
        Button delete = (Button) panel.getView().lookup("#deleteButton");
        // With nothing selected the delete button is disabled, and ticking one row's selection
        // enables it.
        assertTrue(fx(delete::isDisabled));
        fx(() -> panel.getSelection(first).set(true));
        assertFalse(fx(delete::isDisabled));

        fx(delete::fire);
        Parent refused = shown(Stage.class, "#messageLabel");
        // Answering with the button that is not styled primary declines, and all four rows remain.
        fx(() -> ((Button) refused.lookup("#buttonsBox").lookupAll(".button").stream()
            .filter(b -> !b.getStyleClass().contains("primary")).findFirst().get()).fire());
        assertEquals(4, rows().size());

        fx(delete::fire);
        // Confirming with the primary button deletes the row, its stored record and its media
        // file.
        confirm();
        assertTrue(await(() -> !table().getItems().contains(first) && stored() == 3));
        assertFalse(first.getFile().exists());

        // a call whose media file is gone leaves the library on the next load
        Files.delete(calls.get(1).getFile().toPath());
        // Reloading drops call 1, whose file was deleted above, from both the table and the store,
        // leaving calls 3 and 2.
        fx(() -> panel.fill(panel.getPage(0, 3)));
        assertTrue(await(() -> calls(3, 2).equals(table().getItems())));
        // Compared as sets, since the store's order is not under test.
        assertEquals(new HashSet<>(calls(2, 3)), new HashSet<>(callService.getCalls(null)));
        // select all with a page that does not hold every call deletes the unloaded ones too
        fx(() -> {
            // With one row the vertical bar is hidden, and as the first test shows the page would
            // then grow by itself; turning expansion off keeps just call 3 loaded.
            panel.setExpands(false);
            panel.fill(panel.getPage(0, 1));
        });
        assertTrue(await(() -> calls(3).equals(table().getItems())));
        // Select all also covers stored calls the table does not show, so after confirming none
        // are left in the store.
        fire(panel.getView().lookup("#selectAllButton"));
        fx(delete::fire);
        confirm();
        assertTrue(await(() -> table().getItems().isEmpty() && stored() == 0));
        // media, chat text and snapshots are all gone
        assertEquals(0, first.getFile().getParentFile().list().length);
    }

    /**
     * Wraps SQLException so the await conditions can call it without handling a checked exception.
     */
    private static int stored() {
        try {
            return bean(CallService.class).getCalls(null).size();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits for the message dialog and answers it with its primary button.
     */
    private static void confirm() throws Exception {
        Parent dialog = shown(Stage.class, "#messageLabel");
        fire(dialog.lookup(".primary"));
    }
}
