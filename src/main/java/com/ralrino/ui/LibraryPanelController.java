/*
 * Shows the stored calls in a JavaFX table and reacts to the table's cell buttons, the recorder
 * and the transcription service. Each load runs on the shared executor: fill reads one page from
 * CallService, deletes rows whose stored data is gone and hands the rest to addData on the FX
 * thread, which replaces the table contents, updates the pager and may grow the page. Every call
 * in the data list gets a BooleanProperty in the selections map, and onSelectionsChange rebuilds
 * the bindings that enable the toolbar from that map. Uploads to account services pass through a
 * queue one request at a time, with confirm, share and connect dialogs in between. Spring runs
 * afterPropertiesSet, which starts a 500 ms scroll poll, and FXML runs initialize, which wires the
 * columns and loads the first page.
 */
package com.ralrino.ui;

import com.google.common.collect.Lists;
import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.SystemOS;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.dao.Order;
import com.ralrino.dao.Page;
import com.ralrino.entities.LicenseType;
import com.ralrino.entities.Message;
import com.ralrino.record.Recorder;
import com.ralrino.record.listener.RecordListener;
import com.ralrino.service.CallService;
import com.ralrino.service.StatusService;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.AccountServiceResolver;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.UploadType;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;
import com.ralrino.service.transcribe.TranscribeListener;
import com.ralrino.service.transcribe.TranscribeService;
import com.ralrino.tools.NetUtil;
import com.ralrino.tools.Statistics;
import com.ralrino.ui.converters.DurationConverter;
import com.ralrino.ui.listener.DeleteListener;
import com.ralrino.ui.listener.EditListener;
import com.ralrino.ui.listener.ForwardListener;
import com.ralrino.ui.listener.ReviewLightListener;
import com.ralrino.ui.listener.ReviewListener;
import com.ralrino.ui.table.cell.DateCell;
import com.ralrino.ui.table.cell.DeleteCell;
import com.ralrino.ui.table.cell.DurationCell;
import com.ralrino.ui.table.cell.EditCell;
import com.ralrino.ui.table.cell.ForwardCell;
import com.ralrino.ui.table.cell.ForwardLightCell;
import com.ralrino.ui.table.cell.ParticipantsCell;
import com.ralrino.ui.table.cell.ReviewCell;
import com.ralrino.ui.table.cell.ReviewEditCell;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LibraryPanelController extends AbstractController implements Initializable, InitializingBean, ReviewListener, EditListener,
    DeleteListener, ForwardListener, RecordListener, ReviewLightListener, TranscribeListener {
    /**
     * Lower bound for the participants column, whose preferred width the table width listener in
     * initialize sets to whatever space the other columns leave.
     */
    public static final int PARTICIPANT_MIN_COLUMN_WIDTH = 100;

    @FXML
    private VBox libraryPanel;
    @FXML
    private TableView<Call> libraryTable;
    @FXML
    private TableColumn<Call, Boolean> checkColumn;
    @FXML
    private TableColumn<Call, String> dateColumn;
    @FXML
    private TableColumn<Call, String> participantsColumn;
    @FXML
    private TableColumn<Call, Number> durationColumn;
    @FXML
    private TableColumn<Call, Boolean> reviewColumn;
    /**
     * initialize checks editColumn and deleteColumn for null, so a layout may leave them out;
     * forwardColumn and reviewColumn are used without a check and must be present.
     */
    @FXML
    public TableColumn<Call, Boolean> editColumn;
    @FXML
    public TableColumn<Call, Boolean> forwardColumn;
    @FXML
    public TableColumn<Call, Boolean> deleteColumn;
    @FXML
    private ToolBar pagerBar;
    @FXML
    private Button firstButton;
    @FXML
    private Button previousButton;
    @FXML
    private Button nextButton;
    @FXML
    private Button lastButton;
    @FXML
    private Button deleteButton;
    @FXML
    private Button forwardButton;
    @FXML
    private Button selectAllButton;
    @FXML
    private Button deselectAllButton;
    @Autowired
    private CallService callService;
    @Autowired
    private AccountServiceResolver accountServiceResolver;
    /**
     * Runs the database loads, uploads, delayed page growth, tooltip hiding, license checks and
     * the 500 ms scroll poll; the work that changes the table is posted back with
     * Platform.runLater.
     */
    @Autowired
    private ScheduledExecutorService taskExecutor;
    @Autowired
    private StatusService statusService;
    @Autowired
    private StageFactory stageFactory;
    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private DurationConverter durationConverter;
    @Autowired
    private ButtonFactory buttonFactory;
    @Autowired
    private Recorder recorder;
    @Autowired
    private ThemeResolver themeResolver;
    @Autowired
    private TranscribeService transcribeService;
    @Autowired
    private ColumnPolicy columnPolicy;

    /**
     * Used twice: subtracted from the participants width in the width listener, and added to the
     * page size each time validate grows the page, e.g. a size of 30 becomes 50.
     */
    public static final int ADDITIONAL_SIZE = 20;
    /**
     * The table's items; each call added to it gets a selection entry through onDataChanged, but
     * removing a call from it leaves its entry in the map.
     */
    private ObservableList<Call> data;
    /**
     * Maps each call to the property behind its checkbox. Entries outlive page changes and are
     * removed only by a delete or by the store-directory listener, so the keys may include calls
     * no longer shown.
     */
    private ObservableMap<Call, BooleanProperty> selections;
    private BooleanProperty hasSelection;
    private BooleanProperty hasAllSelection;
    /**
     * True after select-all was used while there was more than one page; calls that are not loaded
     * then count as selected, in getSelectedCalls and in the hasSelection binding.
     */
    private BooleanProperty hasSelectionOnOtherPages;
    /**
     * One Page object shared by every getPage overload, which change its number and size in place;
     * a fill scheduled earlier reads whatever values it holds when the task runs.
     */
    private Page page;
    private CheckBox selectAllBox;
    /**
     * Pending upload requests; the head is the one in progress. Duplicate detection and removal
     * both rely on UploadDto equality, so removeUpload must be given the same calls and uploads
     * that addUpload received.
     */
    private List<UploadDto> uploadQueue = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by checkScroll while a doubled page loads, so the 500 ms poll does not start a second
     * load; the fill callback clears it.
     */
    private boolean isFilling;
    private Tooltip tooltip;
    /**
     * Null is read as true by expands(); when false, validate never grows the page.
     */
    private Boolean expands;

    private final static Logger LOGGER = Logger.getLogger(LibraryPanelController.class);

    /**
     * Created lazily as a synchronized observable list, and the listener is registered only at
     * creation, so it is attached exactly once.
     */
    public ObservableList<Call> getData() {
        if (data == null) {
            data = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
            data.addListener((ListChangeListener<Call>) this::onDataChanged);
        }
        return data;
    }

    /**
     * The checkColumn cell value factory calls this, so each checkbox is bound to the property
     * stored in the map, and toggling the box writes straight into selections.
     */
    public BooleanProperty getSelection(Call call) {
        if (!getSelections().containsKey(call)) {
            addSelection(call);
        }
        return getSelections().get(call);
    }

    /**
     * A new entry starts checked only when other pages are flagged as selected and the call is not
     * recording, so rows loaded after a cross-page select-all show up checked. Null calls and
     * existing entries are left alone.
     */
    private void addSelection(Call call) {
        if (call != null && !getSelections().containsKey(call)) {
            getSelections().put(call,
                new SimpleBooleanProperty(hasSelectionOnOtherPages().getValue() && !call.isRecording()));
        }
    }

    /**
     * A null list is ignored; removing keys fires the map listener, which rebuilds the selection
     * bindings.
     */
    private void removeSelection(List<Call> calls) {
        if (calls != null) {
            getSelections().keySet().removeAll(calls);
        }
    }

    public BooleanProperty hasSelection() {
        if (hasSelection == null) {
            hasSelection = new SimpleBooleanProperty(false);
        }
        return hasSelection;
    }

    public BooleanProperty hasAllSelection() {
        if (hasAllSelection == null) {
            hasAllSelection = new SimpleBooleanProperty(false);
        }
        return hasAllSelection;
    }

    public BooleanProperty hasSelectionOnOtherPages() {
        if (hasSelectionOnOtherPages == null) {
            hasSelectionOnOtherPages = new SimpleBooleanProperty(false);
        }
        return hasSelectionOnOtherPages;
    }

    /**
     * @return user selected calls
     */
    public List<Call> getSelectedCalls() {
        // Collects every checked key in the map, which can include calls from pages that are no
        // longer shown.
        List<Call> current = getSelections().keySet().stream()
            .filter(call -> getSelections().get(call) != null && getSelections().get(call).getValue())
            .collect(Collectors.toList());
        // When other pages are flagged, this loads every call with getCalls(null) and removes only
        // the current-page calls whose box is unchecked. For example, with 50 stored calls, 20
        // shown and 2 of those unchecked, it returns 48. An SQLException is logged and the method
        // returns the map-based list.
        if (hasSelectionOnOtherPages().getValue()) {
            try {
                List<Call> all = callService.getCalls(null);
                // remove the unselected calls of the current page, keep all the rest
                all.removeAll(getData().stream()
                    .filter(call -> getSelections().get(call) != null && !getSelections().get(call).getValue())
                    .collect(Collectors.toList()));
                return all;
            } catch (SQLException e) {
                LOGGER.error(e);
            }
        }
        return current;
    }

    /**
     * Stores the name in the column's property map under the key "columnName"; a null column, such
     * as an edit or delete column the layout leaves out, is skipped.
     */
    private void setColumnNames(TableColumn tc, String name) {
        if (tc != null) {
            tc.getProperties().put("columnName", name);
        }
    }

    private void initColumnNames() {
        setColumnNames(checkColumn, "check");
        setColumnNames(dateColumn, "date");
        setColumnNames(participantsColumn, "participants");
        setColumnNames(durationColumn, "duration");
        setColumnNames(reviewColumn, "review");
        setColumnNames(editColumn, "edit");
        setColumnNames(forwardColumn, "forward");
        setColumnNames(deleteColumn, "delete");
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Snapshot of the FXML column order, taken before anything changes it; the column listener
        // below restores this list.
        final List<TableColumn<Call, ?>> columns = new ArrayList<>(libraryTable.getColumns());
        Statistics.start(getClass().getName());

        setRootPanel(libraryPanel);

        tooltip = new Tooltip(messageSource.getMessage("grid.double.click"));
        tooltip.setAutoHide(true);

        initColumnNames();

        // Cells are reused for different rows, so each updateItem rebinds editable to the current
        // call's recording flag; a call being recorded cannot be checked.
        checkColumn.setCellFactory(column -> {
            CheckBoxTableCell<Call, Boolean> cell = new CheckBoxTableCell<Call, Boolean>() {
                @Override
                public void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);

                    if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
                        Call call = getTableRow().getItem();
                        editableProperty().bind(call.recordingProperty().not());
                    }
                }
            };
            return cell;
        });
        // The value is the map's own property, not a copy, so the bindings built in
        // onSelectionsChange see every toggle without a map change.
        checkColumn.setCellValueFactory(cell -> getSelection(cell.getValue()));
        checkColumn.setEditable(true);
        checkColumn.setSortable(false);
        // The header holds the select-all checkbox, which getSelectAllBox creates on first use.
        checkColumn.setGraphic(getSelectAllBox());

        libraryTable.setEditable(true);
        libraryTable.setPlaceholder(new Label(messageSource.getMessage("grid.empty")));
        libraryTable.setColumnResizePolicy(resizeFeatures -> true);
        // A change reported as a replacement is undone by setting the columns back to the
        // snapshot. The suspended flag stops the listener from reacting to its own setAll. Only
        // the first sub-change is examined, because next is called once.
        libraryTable.getColumns().addListener(new ListChangeListener<TableColumn<Call, ?>>() {
            public boolean suspended;

            @Override
            public void onChanged(Change change) {
                change.next();
                if (change.wasReplaced() && !suspended) {
                    this.suspended = true;
                    libraryTable.getColumns().setAll(columns);
                    this.suspended = false;
                }
            }
        });

        // Shows the date as text in Constant.DATE_FORMAT; a call with no date gets an empty
        // property, which the comparator below treats as equal to anything.
        dateColumn.setCellValueFactory(cell -> {
            SimpleStringProperty property = new SimpleStringProperty();
            Date date = cell.getValue().getDate();
            if (date != null) {
                property.setValue(Constant.DATE_FORMAT.format(date));
            }
            return property;
        });
        dateColumn.setCellFactory(column -> new DateCell(messageSource,
            recorder.statusMessageProperty(), themeResolver.getTheme()));
        // Compares the formatted strings by parsing them back to dates. Text that is missing or
        // cannot be parsed counts as equal.
        dateColumn.setComparator((first, second) -> {
            if (first == null || second == null) {
                return 0;
            }
            try {
                Date firstDate = Constant.DATE_FORMAT.parse(first);
                Date secondDate = Constant.DATE_FORMAT.parse(second);
                return firstDate.compareTo(secondDate);
            } catch (ParseException e) {
                return 0;
            }
        });
        // The user data is the sort field that setOnSort puts into Page.order; "recorded" is also
        // the default field set in getPage.
        dateColumn.setUserData("recorded");
        toUpperCase(dateColumn);

        participantsColumn.setMinWidth(PARTICIPANT_MIN_COLUMN_WIDTH);
        // The participants cell receives half the table width as a live binding rather than a
        // fixed number.
        participantsColumn.setCellFactory(column ->
            new ParticipantsCell(messageSource, libraryTable.widthProperty().divide(2)));
        // Formats the participants once and then follows the call's participants property, so
        // later changes show without a reload.
        participantsColumn.setCellValueFactory(cell -> {
            Call call = cell.getValue();
            StringProperty participantsProperty = new SimpleStringProperty(
                ParticipantsCell.getParticipants(call.getParticipants()));
            call.participantsProperty().addListener((observable, oldValue, participants) ->
                participantsProperty.setValue(ParticipantsCell.getParticipants(participants)));
            return participantsProperty;
        });
        participantsColumn.setUserData("participants");
        // Null text counts as empty, and both sides are trimmed and compared ignoring case, so "
        // bob" sorts after "Alice".
        participantsColumn.setComparator((first, second) -> StringUtils.defaultString(first, "").trim()
            .compareToIgnoreCase(StringUtils.defaultString(second, "").trim()));
        toUpperCase(participantsColumn);

        durationColumn.setCellFactory(column -> new DurationCell(durationConverter));
        // Bound to the call's length property, so a length that changes, for example on the
        // recording call, updates the cell without a reload.
        durationColumn.setCellValueFactory(cell -> cell.getValue().lengthProperty());
        durationColumn.setUserData("length");
        // Compares whole values only: longValue drops the fraction, so 1.9 and 1.2 compare as
        // equal.
        durationColumn.setComparator((first, second) -> Long.compare(first.longValue(), second.longValue()));
        toUpperCase(durationColumn);

        initReviewButton();
        if (editColumn != null) {
            editColumn.setCellFactory(column -> new EditCell(this, messageSource));
            toUpperCase(editColumn);
        }
        initForwardColumn();
        if (deleteColumn != null) {
            deleteColumn.setCellFactory(column -> new DeleteCell(this, messageSource));
            toUpperCase(deleteColumn);
        }

        // Empty rows ignore clicks. A double click opens the call's file off the FX thread. A
        // single click shows the hint 10 px from the pointer and schedules it to hide after one
        // second on the FX thread. The first click of a double click also has count 1, so the hint
        // appears briefly there too.
        libraryTable.setRowFactory(tableView -> {
            final TableRow<Call> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (!row.isEmpty()) {
                    if (event.getClickCount() == 2) {
                        File file = row.getItem().getFile();
                        runOffFxThread(() -> FileHelper.openSelected(file));
                    } else if (event.getClickCount() == 1) {
                        tooltip.show(row, event.getScreenX() + 10, event.getScreenY() + 10);
                        taskExecutor.schedule(() -> Platform.runLater(tooltip::hide), 1, TimeUnit.SECONDS);
                    }
                }
            });
            return row;
        });

        libraryTable.setItems(getData());

        // Gives the participants column the width the other columns leave. For example, a table
        // 800 wide, other columns totalling 500 and insets of 1 on each side give 800 - 500 - 2 -
        // 20 = 278. The minimum width of 100 is the floor. This runs only when the table width
        // changes.
        libraryTable.widthProperty().addListener((observable, oldValue, newValue) -> {
            double restWidth = libraryTable.getColumns().stream()
                .filter(column -> !column.equals(participantsColumn))
                .mapToDouble(TableColumnBase::getWidth)
                .sum();
            Insets insets = libraryTable.getInsets();
            participantsColumn.setPrefWidth(newValue.doubleValue() - restWidth - insets.getLeft() - insets.getRight()
                - ADDITIONAL_SIZE);
        });

        // hasSelection also turns true when other pages are flagged and more calls exist, so both
        // buttons can be enabled with no visible row checked.
        deleteButton.disableProperty().bind(hasSelection().not());
        forwardButton.disableProperty().bind(hasSelection().not());
        toUpperCase(deleteButton);

        initForwardButton();

        toUpperCase(selectAllButton);
        toUpperCase(deselectAllButton);
        setSelectButton();

        // Both listeners are registered under the class name as key.
        recorder.addListener(getClass().getName(), this);
        transcribeService.addListener(getClass().getName(), this);
        // A new store directory drops every selection and the cross-page flag, then loads page 0,
        // so no selection from the previous directory carries over.
        settingService.getPropertyString("store-directory").addListener((observable, oldValue, newValue) -> {
            getSelections().clear();
            hasSelectionOnOtherPages().setValue(false);
            fill(getPage(0));
        });
        // show initial calls
        refresh();

        // The pager bar is hidden and takes no layout space, although updatePager still fills it;
        // more calls come into view by growing the page size.
        pagerBar.setVisible(false);
        pagerBar.setManaged(false);
        // Runs validate again each time the panel becomes visible, because it does nothing while
        // the panel is hidden.
        libraryPanel.visibleProperty().addListener((observable, oldValue, isVisible) -> {
            if (isVisible) {
                // check after the table is shown if all calls are visible
                validate(getPage());
            }
        });

        // Builds an Order from the first sort column's user data and direction, and stores it in
        // the page even when nothing is reloaded. A reload happens only when the order changed and
        // the page has more calls than are loaded, because sorting in the table alone would only
        // reorder the loaded rows.
        libraryTable.setOnSort(event -> {
            List<TableColumn<Call, ?>> sortOrder = libraryTable.getSortOrder();
            if (sortOrder != null && !sortOrder.isEmpty()) {
                TableColumn<Call, ?> column = sortOrder.get(0);
                Order order = new Order(Objects.toString(column.getUserData()),
                    column.getSortType().equals(TableColumn.SortType.ASCENDING));

                boolean hasDifferentOrder = !order.equals(getPage().order);
                getPage().order = order;

                if (getPage().hasMore() && hasDifferentOrder) {
                    refresh();
                }
            }
        });

        // In the light theme the ColumnPolicy sets minimum widths for these columns, and the
        // toolbar buttons are kept from shrinking below their preferred width.
        if (Theme.LIGHT.equals(themeResolver.getTheme())) {
            columnPolicy.layoutColumnsMinWidth(libraryTable, durationColumn, reviewColumn, forwardColumn, deleteColumn);
            forwardButton.setMinWidth(Control.USE_PREF_SIZE);
            deleteButton.setMinWidth(Control.USE_PREF_SIZE);
            selectAllButton.setMinWidth(Control.USE_PREF_SIZE);
            deselectAllButton.setMinWidth(Control.USE_PREF_SIZE);
        }

        Statistics.stop(getClass().getName());
    }

    private void initForwardColumn() {
        // The dark theme uses ForwardCell, which also gets the account resolver, and on macOS the
        // column is widened by 20 px. The light theme uses ForwardLightCell and a "grid.share"
        // header.
        if (Theme.DARK.equals(themeResolver.getTheme())) {
            forwardColumn.setCellFactory(column -> new ForwardCell(this, messageSource, accountServiceResolver));
            toUpperCase(forwardColumn);
            if (SystemOS.isMac()) {
                forwardColumn.setPrefWidth(forwardColumn.getWidth() + 20);
            }
        } else {
            forwardColumn.setCellFactory(column -> new ForwardLightCell(this, messageSource));
            forwardColumn.textProperty().setValue(messageSource.getMessage("grid.share"));
            toUpperCase(forwardColumn);
        }
    }

    private void initForwardButton() {
        toUpperCase(forwardButton);
    }

    private void initReviewButton() {
        // don't show edit button in dark theme
        if (Theme.DARK.equals(themeResolver.getTheme())) {
            reviewColumn.setCellFactory(column -> new ReviewCell(this, messageSource));
        } else {
            // In the light theme the review and edit actions share one cell, which receives this
            // controller twice, and the header text comes from "grid.review.edit".
            reviewColumn.setCellFactory(column -> new ReviewEditCell(this, this, messageSource));
            reviewColumn.textProperty().setValue(messageSource.getMessage("grid.review.edit"));
        }
        toUpperCase(reviewColumn);
    }

    /**
     * Finds the table's vertical scroll bar by CSS lookup of ".scroll-bar" and returns null when
     * the table is null or has no vertical bar. The "log.scroll" setting, false by default, turns
     * on debug logging of the result.
     */
    private ScrollBar getScrollBar() {
        boolean logScroll = settingService.getSettingValue("log.scroll", false);
        if (libraryTable != null) {
            for (Node node : libraryTable.lookupAll(".scroll-bar")) {
                if (node != null && node instanceof ScrollBar) {
                    ScrollBar bar = (ScrollBar) node;
                    if (bar.getOrientation().equals(Orientation.VERTICAL)) {
                        if (logScroll) {
                            LOGGER.debug("Got scroll bar " + bar + ": " + bar.getValue());
                        }
                        return bar;
                    }
                }
            }
        }
        if (logScroll) {
            LOGGER.debug("No scroll bar");
        }
        return null;
    }

    public void fill(Page page) {
        fill(page, null);
    }

    /**
     * Loads more calls while the page has more and the table shows no scroll bar.
     *
     * @param page page to check
     */
    private void validate(Page page) {
        ScrollBar bar = getScrollBar();
        // Grows the page only when it has more calls, no scroll bar is visible, the panel is
        // visible and expands is true. After 2 seconds it reloads the same page number with 20
        // more rows. That load ends in addData, which calls validate again, so the page keeps
        // growing in steps of 20 until a scroll bar appears or nothing is left.
        if (page.hasMore() && (bar == null || !bar.isVisible()) && libraryPanel.isVisible() && expands()) {
            LOGGER.info("Has more calls and no scroll bar");
            taskExecutor.schedule(() ->
                fill(getPage(page.getNumber(), page.size + ADDITIONAL_SIZE)), 2, TimeUnit.SECONDS);
        }
    }

    /**
     * Only the submit is synchronized; the load itself runs on the executor. Any Throwable during
     * the load is logged and leaves the table as it was.
     */
    public synchronized void fill(Page page, Runnable onFilled) {
        taskExecutor.submit(() -> {
            try {
                List<Call> calls = callService.getCalls(page);
                Iterator<Call> iterator = calls.iterator();
                BooleanProperty wasDeleted = new SimpleBooleanProperty(false);
                while (iterator.hasNext()) {
                    Call call = iterator.next();
                    // A call whose stored data no longer exists is deleted from the database and
                    // dropped from the list. The others get their snapshots attached before they
                    // reach the table.
                    if (!callService.exists(call)) {
                        // The property is a mutable holder the lambda can read later; once any
                        // delete returns true, the flag stays true.
                        wasDeleted.setValue(callService.delete(call) || wasDeleted.getValue());
                        iterator.remove();
                    } else {
                        call.setSnapshots(callService.getSnapshots(call));
                    }
                }
                Platform.runLater(() -> addData(calls, page, wasDeleted.getValue(), onFilled));
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
            }
        });
    }

    /**
     * Adds updated call by changing call in list or adding call in the list beginning.
     *
     * @param calls from database
     * @param call  new call
     */
    private synchronized void updateCall(List<Call> calls, Call call) {
        // Matching uses Call.equals. A match is updated in place through set, so rows already
        // shown keep their identity, and a new call goes to the top.
        int index = calls.indexOf(call);
        if (index > -1) {
            calls.get(index).set(call);
        } else {
            calls.add(0, call);
        }
    }

    private synchronized void addData(List<Call> calls, Page page, boolean wasDeleted, Runnable onFilled) {
        // check calls list from database contains already recorded new one
        Call recordingCall = recorder.getCall();
        // The live recorder state is merged only for a call that is still recording and is already
        // in the loaded list, so the table shows the recorder's copy rather than the stored one.
        if (recordingCall != null && recordingCall.isRecording() && calls.contains(recordingCall)) {
            updateCall(calls, recordingCall);
        }
        // Replaces all rows at once. The added calls get selection entries through onDataChanged,
        // while entries for calls that are no longer shown stay in the map.
        getData().clear();
        getData().addAll(calls);
        try {
            // The count is taken after the rows are shown, and updatePager reads isFirst, isLast
            // and getCount from the same page afterwards. An SQLException is logged and the pager
            // uses the page as it stands.
            callService.count(page);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
        LOGGER.info("Added " + calls.size() + " calls for page: " + page);
        // The callback runs before the sort and the pager update; checkScroll's callback posts
        // another runLater, so its scroll reset runs after this method returns.
        if (onFilled != null) {
            onFilled.run();
        }

        // sort with last configuration
        libraryTable.sort();
        updatePager(page);

        validate(page);
        // When missing calls were deleted, the page is reloaded so it fills up again: the same
        // page if rows remain, the previous one if it came back empty. An empty page other than
        // the first also steps back one page. getPage(long) turns -1 into 0.
        if (wasDeleted) {
            if (calls.isEmpty()) {
                fill(getPage(page.getNumber() - 1), onFilled);
            } else {
                fill(page, onFilled);
            }
        } else if (calls.isEmpty() && !page.isFirst()) {
            fill(getPage(page.getNumber() - 1), onFilled);
        }
    }

    /**
     * First and previous are disabled on the first page, and next and last on the last page. The
     * page number buttons between previous and next are then rebuilt.
     */
    private synchronized void updatePager(Page page) {
        firstButton.setDisable(page.isFirst());
        previousButton.setDisable(page.isFirst());
        nextButton.setDisable(page.isLast());
        lastButton.setDisable(page.isLast());

        removePageButtons();
        // Every button is inserted at the same index right after previous, which pushes earlier
        // insertions to the right. Inserting from the highest page down therefore leaves them in
        // ascending order from left to right.
        List<Button> buttons = Lists.reverse(getPageButtons(page));
        int maxVisibleCount = 3;
        int addIndex = pagerBar.getItems().indexOf(previousButton) + 1;
        Labeled lastAdded = null;
        int visibleCount = 0;
        // With 10 pages and label 5 selected, labels 10, 9 and 8 are added, 7 adds a "..."
        // separator, and 6 is skipped, since a separator was added last. At 5, the buttons 6, 5
        // and 4 are added and the loop steps past 4. Labels 3, 2 and 1 reset the count and are
        // added. The result is 1 2 3 4 5 6 ... 8 9 10.
        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            // always render the last 3 buttons
            if (i >= buttons.size() - maxVisibleCount) {
                visibleCount = 0;
            }
            // always render the selected button
            if (button.getStyleClass().contains("selected")) {
                // The neighbour at i - 1 is the next higher page; it is added only if it was
                // skipped earlier, so a button never appears twice.
                if (i > 0 && !pagerBar.getItems().contains(buttons.get(i - 1))) {
                    pagerBar.getItems().add(addIndex, buttons.get(i - 1));
                    visibleCount++;
                }
                pagerBar.getItems().add(addIndex, button);
                lastAdded = button;
                visibleCount++;
                // add next button too
                if (i + 1 < buttons.size()) {
                    i++;
                    pagerBar.getItems().add(addIndex, buttons.get(i));
                    lastAdded = buttons.get(i);
                    visibleCount++;
                }
            } else if (visibleCount >= maxVisibleCount) { // add "..." separator
                if (lastAdded != null && lastAdded instanceof Button) {
                    Label separator = new Label("...");
                    separator.getStyleClass().add("separator");
                    pagerBar.getItems().add(addIndex, separator);
                    lastAdded = separator;
                }
            } else { // add regular button
                pagerBar.getItems().add(addIndex, button);
                lastAdded = button;
                visibleCount++;
            }
        }
    }

    /**
     * Makes one button per page, labelled from 1, each loading its page through fill. The current
     * page gets the "selected" style class that updatePager looks for. A count of 0 gives no
     * buttons.
     */
    private List<Button> getPageButtons(Page page) {
        List<Button> buttons = new ArrayList<>();
        for (long i = 0; i < page.getCount(); i++) {
            final long number = i;
            Button button = new Button(Long.toString(number + 1));
            button.setOnAction(event -> fill(getPage(number)));
            if (number == page.getNumber()) {
                button.getStyleClass().add("selected");
            }
            buttons.add(button);
        }
        return buttons;
    }

    /**
     * Removes every item strictly between previous and next. The next check comes before the
     * removal and the previous check after it, so the two buttons themselves are kept.
     */
    private void removePageButtons() {
        Iterator<Node> iterator = pagerBar.getItems().iterator();
        boolean isPageButtons = false;
        while (iterator.hasNext()) {
            Node node = iterator.next();
            if (node.equals(nextButton)) {
                isPageButtons = false;
            }
            if (isPageButtons) {
                iterator.remove();
            }
            if (node.equals(previousButton)) {
                isPageButtons = true;
            }
        }
    }

    public void handleSelectAllBoxAction() {
        selectAll(getSelectAllBox().isSelected());
    }

    private synchronized void selectAll(boolean isSelected) {
        final String marker = "Select all(" + isSelected + ")";
        Statistics.start(marker);

        // The box is first reset to hasAllSelection; the listener added in getSelectAllBox then
        // moves it to the bound value once the entries change.
        getSelectAllBox().setSelected(hasAllSelection().getValue());
        // mark other pages as selected only when there are more pages; always clear on deselect
        if (getPage().getCount() > 1 || !isSelected) {
            hasSelectionOnOtherPages().setValue(isSelected);
        }
        // Every entry in the map is set, including calls that are no longer shown. Recording calls
        // are always forced to false, even on select.
        getSelections().keySet().forEach(call -> {
            BooleanProperty select = getSelection(call);
            if (call.isRecording()) {
                select.setValue(false);
            } else {
                select.setValue(isSelected);
            }
        });

        Statistics.stop(marker);
    }

    /**
     * Binding managed as well as visible means only one of the two buttons takes space at a time;
     * select shows until every entry and page counts as selected.
     */
    private void setSelectButton() {
        getSelectAllButton().visibleProperty().bind(hasAllSelection().not());
        getSelectAllButton().managedProperty().bind(hasAllSelection().not());

        getDeselectAllButton().visibleProperty().bind(hasAllSelection());
        getDeselectAllButton().managedProperty().bind(hasAllSelection());
    }

    //
    // Table cell listener
    //
    /**
     * The dialog edits the stored call, since the row may be older than edits saved elsewhere; a
     * save shows the rows anew.
     */
    @Override
    public void edit(Call call) {
        try {
            // The dialog receives the call reloaded by id; an SQLException is logged and no dialog
            // opens.
            showDialog(stageFactory.getEditDialog(getWindow(), callService.getCall(call.getId()), savedCall -> {
                LOGGER.info("Saved call " + savedCall);
                refresh();
            }));
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void review(Bounds buttonPosition, Call call) {
        LibraryPopupReviewController controller = stageFactory.getPopupReviewWindow(buttonPosition, call, this);
        controller.show(getWindow());
    }

    @Override
    public void delete(Call call) {
        // A single call goes through the same confirmation as the toolbar, and the list size of 1
        // picks the single-call message.
        List<Call> selected = new ArrayList<>();
        selected.add(call);
        handleDeleteButtonAction(selected);
    }

    @Override
    public void media(Call call) {
        runOffFxThread(() -> Desktop.getDesktop().open(call.getFile()));
    }

    @Override
    public void snapshots(Call call) {
        // The snapshots are read again from the service and only the first is opened; a call
        // without snapshots opens nothing.
        List<File> snapshots = callService.getSnapshots(call);
        if (!snapshots.isEmpty()) {
            runOffFxThread(() -> Desktop.getDesktop().open(snapshots.get(0)));
        }
    }

    @Override
    public void messages(Call call) {
        if (!call.getMessages().isEmpty()) {
            // Writes the messages, one line each in Constant.CHARSET, to a .txt file beside the
            // media file, e.g. calls/a.mp4 gives calls/a.txt. The file is overwritten each time
            // and then opened. A call with no messages does nothing.
            File textFile = new File(FilenameUtils.removeExtension(call.getFilePath()) + ".txt");
            runOffFxThread(() -> {
                FileUtils.writeLines(textFile, Constant.CHARSET.toString(),
                    call.getMessages().stream().map(Message::toString).collect(Collectors.toList()));
                Desktop.getDesktop().open(textFile);
            });
        }
    }

    @Override
    public void transcribe(Call call) {
        showDialog(stageFactory.getEditTranscriptionDialog(getWindow(), call));
    }

    @Override
    public void forward(AccountType type, List<Call> calls, List<UploadType> uploads) {
        // Starts the upload with none of the confirmed, connected or queued flags set, so the full
        // dialog flow applies.
        upload(calls, accountServiceResolver.getService(type), uploads);
    }

    @Override
    public void forward(AccountType type, Call call, List<UploadType> uploads) {
        forward(type, Collections.singletonList(call), uploads);
    }

    @Override
    public void forward(Bounds buttonPosition, Call call) {
        List<Call> selCalls = new ArrayList<>();
        selCalls.add(call);
        // The popup gets a one-call list, and its two flags are the reverse of those the toolbar
        // forward button passes.
        LibraryPopupShareSendController controller = stageFactory.getPopupForwardSendWindow(
            buttonPosition, selCalls, this, false,
            true);
        controller.show(getWindow());
    }

    //
    // Upload
    //

    public void upload(List<Call> calls, AccountService service, List<UploadType> uploads) {
        upload(calls, service, uploads, false, false, false);
    }

    /**
     * Uploads all calls to the service. If the upload isn't confirmed and a confirmation request is set to
     * the setting then a dialog is shown. If uploads isn't set then the uploads share dialog to ask uploads
     * is shown and in case of confirmation it will be returned back to the method.
     *
     * @param calls       all recorded calls
     * @param service     account service
     * @param uploads     uploads settings
     * @param isConfirmed true if the upload is confirmed
     * @param isConnected true if the service is connected
     * @param isNext      true if the upload is taken from the queue
     */
    public synchronized void upload(List<Call> calls, AccountService service, List<UploadType> uploads, boolean isConfirmed,
                                    boolean isConnected, boolean isNext) {
        // The request is queued first, so the size check below can tell whether another request
        // was already pending. An equal request is not added twice.
        addUpload(service, calls, uploads);
        // Only one upload is processed at a time. If another one is running
        // then the call will be added to the queue and will be processed
        // later from the queue.
        // If the call was called by the connect service we know
        // that it is the resolved upload and not new one.
        // In this case don't return from the method.
        if (!isNext && !isConfirmed && !isConnected && getUploadQueue().size() > 1) {
            // For example, while one upload waits in its confirm dialog the queue holds one entry,
            // so a second request makes it two and stops here until uploadNext reaches it.
            return;
        }
        // connect to the services before upload
        if (service.isConnected()) {
            // Confirmation is asked only when the setting for this service type requires it and
            // the request has not been confirmed. Yes re-enters with isConfirmed true; the entry
            // is still queued, so it is not added again. The first handler given to the dialog
            // drops the request and starts the next one.
            if (!isConfirmed && settingService.getConfirm(service.getType())) {
                Platform.runLater(() -> {
                    showDialog(stageFactory.getDialog(
                        getWindow(),
                        service.getDialogConfirmMessage(),
                        event -> {
                            removeUpload(service, calls, uploads);
                            uploadNext();
                        },
                        buttonFactory.getButton(messageSource.getMessage("button.yes"),
                            true,
                            event -> {
                                // don't remove upload if a user confirmed it
                                upload(calls, service, uploads, true, isConnected, false);
                            }),
                        buttonFactory.getButton(messageSource.getMessage("button.no"), false))
                    );
                });
            } else if (uploads == null) {
                // Without upload options the share dialog asks for them. Saving removes the entry
                // queued with null options and re-enters with the chosen options and isConfirmed
                // true, which queues a new entry. Cancelling drops the request and moves on.
                Platform.runLater(() -> {
                    // show dialog to ask upload option
                    showDialog(stageFactory.getShareDialog(getWindow(), service.getType(),
                        calls,
                        savedUploads -> {
                            removeUpload(service, calls, null);
                            // if the upload is already confirmed we do not need to ask anymore
                            upload(calls, service, savedUploads, true, isConnected, false);
                        },
                        event -> {
                            removeUpload(service, calls, null);
                            uploadNext();
                        })
                    );
                });
            } else {
                // The entry is removed before the work starts. Each call is uploaded on its own
                // under one status process id, so one failure is reported and the remaining calls
                // still go.
                removeUpload(service, calls, uploads);
                taskExecutor.submit(() -> {
                    String id = statusService.appendProcess(service.getUploadingMessage(calls));
                    for (Call call : calls) {
                        try {
                            service.upload(Collections.singletonList(call), uploads);
                            statusService.showProcessOk(service.getUploadingMessage(Collections.singletonList(call)), id);
                        } catch (UploadException e) {
                            LOGGER.error(e.getMessage(), e);
                            String message = e.getMessage();
                            // For an exception not yet processed, the message is replaced by a
                            // no-internet text when offline, or by a connect error naming the
                            // service when its host is set but not reachable. Otherwise the
                            // exception's own message is shown.
                            if (!e.isProcessed()) {
                                if (!NetUtil.hasInternetConnection()) {
                                    message = messageSource.getMessage("no.internet.connection");
                                } else if (StringUtils.isNotBlank(service.getHost()) && !NetUtil.isReachable(service.getHost())) {
                                    message = messageSource.getMessage("error.account.connect", service.getServiceName());
                                }
                            }
                            statusService.showProcessError(message, id);
                        }
                    }
                });
                // The next request starts right after this one is submitted, not after its uploads
                // finish, so uploads from several requests can run at the same time.
                uploadNext();
            }
        } else {
            // When not connected, the connect dialog re-enters with isConnected true once the
            // service connects; closing it while still disconnected drops the request.
            // service.open is tried 2 seconds later on the executor, and a ConnectException is
            // only logged.
            Platform.runLater(() -> {
                showDialog(stageFactory.getConnectDialog(getWindow(), service,
                    () -> {
                        upload(calls, service, uploads, isConfirmed, true, false);
                    },
                    event -> {
                        if (!service.isConnected()) {
                            removeUpload(service, calls, uploads);
                            uploadNext();
                        }
                    }));
            });
            taskExecutor.schedule(() -> {
                try {
                    service.open();
                } catch (ConnectException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }, 2, TimeUnit.SECONDS);
        }
    }

    /**
     * Processes the next upload from the queue.
     */
    private void uploadNext() {
        // Re-runs the head with isNext true so the queue-size check lets it through. It is still
        // in the queue, so addUpload does not add it again.
        if (!getUploadQueue().isEmpty()) {
            UploadDto uploadDto = getUploadQueue().get(0);
            upload(uploadDto.calls, uploadDto.service, uploadDto.uploads, false, false, true);
        }
    }

    private void addUpload(AccountService service, List<Call> calls, List<UploadType> uploads) {
        UploadDto uploadDto = new UploadDto(service, calls, uploads);
        if (!getUploadQueue().contains(uploadDto)) {
            getUploadQueue().add(uploadDto);
        }
    }

    private void removeUpload(AccountService service, List<Call> calls, List<UploadType> uploads) {
        getUploadQueue().remove(new UploadDto(service, calls, uploads));
    }

    private List<UploadDto> getUploadQueue() {
        return uploadQueue;
    }

    public void handleForwardButtonAction() {
        if (Theme.LIGHT.equals(themeResolver.getTheme())) {
            // The light theme shows a popup at the button's screen bounds and the dark theme a
            // full dialog. Both use getSelectedCalls, which may load every stored call.
            final Bounds boundsInScreen = forwardButton.localToScreen(forwardButton.getBoundsInLocal());
            LibraryPopupShareSendController controller = stageFactory.getPopupForwardSendWindow(
                boundsInScreen, getSelectedCalls(), this, true,
                false);
            controller.show(getWindow());
        } else {
            showDialog(
                stageFactory.getForwardDialog(getWindow(), this, getSelectedCalls()));
        }
    }

    public void handleDeleteButtonAction() {
        handleDeleteButtonAction(getSelectedCalls());
    }

    private void handleDeleteButtonAction(List<Call> selected) {
        String deleteConfirmation;
        // The message is chosen by count; any count other than 1 uses the plural text.
        if (selected.size() == 1) {
            deleteConfirmation = messageSource.getMessage("dialog.delete.selected.single");
        } else {
            deleteConfirmation = messageSource.getMessage("dialog.delete.selected");
        }
        showDialog(
            stageFactory.getDialog(getWindow(),
                deleteConfirmation,
                buttonFactory.getButton(messageSource.getMessage("button.yes"), true, event -> {
                    // The table and selection updates are posted to the FX thread before the
                    // database delete runs, so rows disappear even if the delete then throws. The
                    // cross-page flag is cleared after any delete.
                    taskExecutor.submit(() -> {
                        try {
                            Platform.runLater(() -> {
                                getData().removeAll(selected);
                                removeSelection(selected);
                                hasSelectionOnOtherPages().setValue(false);
                            });
                            callService.delete(selected);
                        } catch (SQLException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    });
                }),
                buttonFactory.getButton(messageSource.getMessage("button.no")))
        );
    }

    /**
     * Reloads with the page's current number, size and order.
     */
    public void refresh() {
        fill(getPage());
    }

    public void handleSelectAllButtonAction() {
        selectAll(true);
    }

    /**
     * The first page object sorts by "recorded" in descending order, the same field the date
     * column uses.
     */
    public Page getPage() {
        if (page == null) {
            page = new Page();
            page.order = new Order("recorded", false);
        }
        return page;
    }

    /**
     * Changes the shared page and returns it. A negative number becomes 0, so "previous" on page 0
     * stays there; there is no upper bound here.
     */
    public Page getPage(long number) {
        Page page = getPage();
        page.setNumber(number);
        if (page.getNumber() < 0) {
            page.setNumber(0);
        }
        return page;
    }

    public Page getPage(long number, long size) {
        Page page = getPage(number);
        page.size = size;
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public void handleFirstButtonAction() {
        fill(getPage(0));
    }

    public void handlePreviousButtonAction() {
        fill(getPage(getPage().getNumber() - 1));
    }

    public void handleNextButtonAction() {
        fill(getPage(getPage().getNumber() + 1));
    }

    /**
     * With a count of 0 the number is -1, which getPage turns into 0.
     */
    public void handleLastButtonAction() {
        fill(getPage(getPage().getCount() - 1));
    }

    //
    // Recorder listener
    //
    @Override
    public void onStart() {
    }

    /**
     * Updates the recording call in the table every second while the recorder runs.
     *
     * @param call call being recorded
     */
    @Override
    public void onInitialized(Call call) {
        // keep updating while the recorder is running
        if (recorder.isStarted() && call != null) {
            Platform.runLater(() -> updateCall(getData(), call));
            // Each round passes recorder.updateCall's result to the next one, so the loop stops
            // when the recorder stops or that call returns null.
            taskExecutor.schedule(() -> onInitialized(recorder.updateCall()), 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Save call to database on recording stop.
     *
     * @param call recorded call
     */
    @Override
    public void onStop(Call call) {
        // A null call is ignored without a status entry.
        if (call == null) {
            return;
        }
        String id = statusService.appendProcess(messageSource.getMessage("status.saving", call.getTitle()));
        try {
            callService.saveOrUpdate(call);
            Platform.runLater(() -> updateCall(getData(), call));
            statusService.showProcessOk(messageSource.getMessage("status.saved", call.getTitle()), id);

            // Each account type with auto-send on queues an upload of this call. With confirmation
            // off, the stored options are used. With it on, null is passed, so the user is asked
            // to confirm and then, since the options are still null, to pick them in the share
            // dialog.
            accountServiceResolver.getTypes().stream()
                .filter(settingService::getAutoSend)
                .forEach(type -> {
                    List<Call> calls = new ArrayList<>();
                    calls.add(call);
                    upload(calls, accountServiceResolver.getService(type),
                        !settingService.getConfirm(type)
                            ? settingService.getUploads(type, null)
                            : null);
                });
            // check the license state against the connection
            taskExecutor.submit(this::updateOnOfflineConnection);
        } catch (SQLException e) {
            LOGGER.error(e);
            statusService.showProcessError(e.getMessage(), id);
        }
    }

    private void updateOnOfflineConnection() {
        // Offline, a dialog is shown whose text depends on isPro, and its handler sets the
        // temporary Premium license on the FX thread. Online, the license window opens when the
        // last verification was offline and the online email check fails.
        if (!NetUtil.hasInternetConnection()) {
            Stage stage = getStage();
            String message = messageSource.getMessage(licenseService.isPro()
                ? "downgrade.premium.to.pro" : "downgrade.pro.to.error");
            Platform.runLater(() -> showDialog(
                stageFactory.getDialog(stage, message,
                    event -> Platform.runLater(this::downgradeToPremium),
                    buttonFactory.getButton(messageSource.getMessage("button.ok"), true)
                )));
        } else if (settingService.isLastOfflineVerification() && !licenseDataCheckOnline()) {
            Platform.runLater(() -> stageFactory.getLicenseWindow((Stage) getWindow(), null));
        }
    }

    private boolean licenseDataCheckOnline() {
        try {
            // Any exception from the check is logged and counted as a failed check.
            return licenseService.checkEmailOnlyOnline();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Downgrades to Premium temporarily.
     */
    private void downgradeToPremium() {
        licenseService.setTemporaryLicenseType(LicenseType.PREMIUM);
    }

    public void handleDeselectAllButtonAction() {
        selectAll(false);
    }

    public void handleProblemsAction() {
        // The dialog's owner is the window of the root panel's scene.
        showDialog(stageFactory.getContactUsDialog(getRootPanel().getScene().getWindow()));
    }

    /**
     * Created lazily. The box calls selectAll with its own state when clicked, and follows
     * hasAllSelection through a listener, so it shows checked only when everything counts as
     * selected.
     */
    public CheckBox getSelectAllBox() {
        if (selectAllBox == null) {
            selectAllBox = new CheckBox();
            selectAllBox.setOnAction(event -> handleSelectAllBoxAction());
            hasAllSelection().addListener(
                (observable, oldValue, selection) -> selectAllBox.setSelected(selection));
        }
        return selectAllBox;
    }

    public Button getSelectAllButton() {
        return selectAllButton;
    }

    public Button getDeselectAllButton() {
        return deselectAllButton;
    }

    public Button getDeleteButton() {
        return deleteButton;
    }

    public Button getForwardButton() {
        return forwardButton;
    }

    public Boolean expands() {
        if (expands == null) {
            expands = true;
        }
        return expands;
    }

    public void setExpands(Boolean expands) {
        this.expands = expands;
    }

    /**
     * Created lazily as a synchronized observable map; any put or remove rebuilds the selection
     * bindings.
     */
    public synchronized Map<Call, BooleanProperty> getSelections() {
        if (selections == null) {
            selections = FXCollections.synchronizedObservableMap(FXCollections.observableHashMap());
            selections.addListener((MapChangeListener<Call, BooleanProperty>) change -> onSelectionsChange());
        }
        return selections;
    }

    /**
     * Chains one or-binding and one and-binding over all entries. hasSelection is any entry
     * checked, or other pages flagged while more calls exist. hasAllSelection is every entry
     * checked, and either other pages flagged or no more calls. For example, entries true, true,
     * false give true and false. An empty map sets both to false.
     */
    private synchronized void onSelectionsChange() {
        BooleanBinding orAll = null;
        BooleanBinding andAll = null;
        hasAllSelection().unbind();
        hasSelection().unbind();
        for (BooleanProperty selection : getSelections().values()) {
            // The seed properties start the chains at false for or and true for and, so they do
            // not change the result.
            orAll = selection.or(orAll != null ? orAll : new SimpleBooleanProperty(false));
            andAll = selection.and(andAll != null ? andAll : new SimpleBooleanProperty(true));
        }
        if (orAll != null) {
            orAll = orAll.or(hasSelectionOnOtherPages().and(getPage().hasMoreProperty()));
            hasSelection().bind(orAll);
        } else {
            hasSelection().setValue(false);
        }
        if (andAll != null) {
            andAll = andAll.and(hasSelectionOnOtherPages().or(getPage().hasMoreProperty().not()));
            hasAllSelection().bind(andAll);
        } else {
            hasAllSelection().setValue(false);
        }
    }

    /**
     * Only additions are handled, and each added call gets an entry if it has none; entries are
     * never removed here.
     */
    private void onDataChanged(ListChangeListener.Change<? extends Call> change) {
        while (change.next()) {
            List<? extends Call> added = change.getAddedSubList();
            if (added != null) {
                added.forEach(this::addSelection);
            }
        }
    }

    /**
     * Loads more calls when the table is scrolled down.
     */
    private void checkScroll() {
        ScrollBar bar = getScrollBar();
        if (bar == null) {
            return;
        }
        // When the scroll value passes 0.7 and more calls exist, the page is reloaded with double
        // its size, e.g. 40 rows become 80. The callback moves the bar back to 0.5 and clears
        // isFilling.
        if (bar.getValue() > 0.7 && getPage().hasMore() && !isFilling) {
            LOGGER.info("Scroll position: " + bar.getValue() + "; page: " + getPage());
            isFilling = true;
            fill(getPage(getPage().getNumber(),
                getPage().size * 2), () ->
                    Platform.runLater(() -> {
                        // scroll back to the middle
                        bar.setValue(0.5);
                        LOGGER.info("Changed scroll position: " + bar.getValue());
                        isFilling = false;
                    }));
        }
    }

    @Override
    public void onTranscribe(Call transcribed) {
        // A null result is ignored; otherwise the current page is reloaded on the FX thread.
        if (transcribed == null) {
            return;
        }
        LOGGER.info("Transcribed call " + transcribed + ", refreshing library");
        Platform.runLater(this::refresh);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Polls the scroll position every 500 ms after a 500 ms delay. Every Throwable is caught,
        // because scheduleAtFixedRate would cancel later runs after an uncaught one.
        taskExecutor.scheduleAtFixedRate(() -> {
            try {
                checkScroll();
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }
}
