/*
 * Builds the per-account-type widgets of an accounts screen on demand, and assembles them into one
 * panel per service with a tab bar of buttons above. Each get method creates its node on the first
 * call, caches it in a map keyed by AccountType and returns that same instance afterwards, so
 * initialize can ask for a node several times and always get one object. initialize walks the
 * services from the resolver, stacks their panels under the tab bar, hooks a connection listener
 * to each service and hands the panels to the inherited panel switching. Check boxes and fields
 * are bound to settings or to service properties. The upload check boxes stay in step with the
 * stored settings in both directions, guarded by the isUpdating flag.
 */
package com.ralrino.ui;

import com.evernote.edam.type.Notebook;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.AccountServiceResolver;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.ConnectionListener;
import com.ralrino.service.account.EvernoteService;
import com.ralrino.service.account.GmailService;
import com.ralrino.service.account.UploadType;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.tools.Statistics;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccountPanelController extends AbstractController implements Initializable {
    /**
     * Root container injected from FXML; initialize inserts the tab bar and every account panel
     * into it and registers it as the root panel.
     */
    @FXML
    private VBox accountPanel;

    @Autowired
    private StageFactory stageFactory;
    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private AccountServiceResolver serviceResolver;
    @Autowired
    private EvernoteService evernoteService;
    @Autowired
    private GmailService gmailService;
    @Autowired
    private ScheduledExecutorService taskExecutor;
    @Autowired
    private ThemeResolver themeResolver;

    private final static Logger LOGGER = Logger.getLogger(AccountPanelController.class);

    /**
     * Built once by getTabBar and reused, so a later call ignores its types argument.
     */
    private HBox tabBar;
    private ComboBox<String> notebookBox;

    /**
     * Each map below caches one node per account type; a type is absent until its getter first
     * runs.
     */
    private Map<AccountType, Button> accountTabs;
    private Map<AccountType, VBox> accountPanels;

    private Map<AccountType, Label> titleLabels;
    private Map<AccountType, Label> statusLabels;
    private Map<AccountType, Label> tipLabels;

    private Map<AccountType, CheckBox> autoSendBoxes;
    private Map<AccountType, CheckBox> confirmBoxes;

    private Map<AccountType, HBox> forms;

    private Map<AccountType, VBox> shareForms;
    private Map<AccountType, Map<UploadType, CheckBox>> uploadBoxes;
    private Map<AccountType, CheckBox> allBoxes;

    private Map<AccountType, ToolBar> controlBars;
    private Map<AccountType, Button> connectButtons;
    private Map<AccountType, Button> disconnectButtons;

    // Set while upload boxes are synced from settings, so their listeners don't write back
    private boolean isUpdating;

    /**
     * Same lazy pattern as the getters below: the map is created on first access, so callers never
     * get null from it.
     */
    public Map<AccountType, Button> getAccountTabs() {
        if (accountTabs == null) {
            accountTabs = new HashMap<>();
        }

        return accountTabs;
    }

    public Map<AccountType, VBox> getAccountPanels() {
        if (accountPanels == null) {
            accountPanels = new HashMap<>();
        }

        return accountPanels;
    }

    public Map<AccountType, Label> getTitleLabels() {
        if (titleLabels == null) {
            titleLabels = new HashMap<>();
        }

        return titleLabels;
    }

    public Map<AccountType, Label> getStatusLabels() {
        if (statusLabels == null) {
            statusLabels = new HashMap<>();
        }

        return statusLabels;
    }

    public Map<AccountType, Label> getTipLabels() {
        if (tipLabels == null) {
            tipLabels = new HashMap<>();
        }

        return tipLabels;
    }

    public Map<AccountType, CheckBox> getAutoSendBoxes() {
        if (autoSendBoxes == null) {
            autoSendBoxes = new HashMap<>();
        }

        return autoSendBoxes;
    }

    public Map<AccountType, CheckBox> getConfirmBoxes() {
        if (confirmBoxes == null) {
            confirmBoxes = new HashMap<>();
        }

        return confirmBoxes;
    }

    public Map<AccountType, HBox> getForms() {
        if (forms == null) {
            forms = new HashMap<>();
        }

        return forms;
    }

    public Map<AccountType, VBox> getShareForms() {
        if (shareForms == null) {
            shareForms = new HashMap<>();
        }

        return shareForms;
    }

    public Map<AccountType, Map<UploadType, CheckBox>> getUploadBoxes() {
        if (uploadBoxes == null) {
            uploadBoxes = new HashMap<>();
        }

        return uploadBoxes;
    }

    public Map<AccountType, CheckBox> getAllBoxes() {
        if (allBoxes == null) {
            allBoxes = new HashMap<>();
        }

        return allBoxes;
    }

    public Map<AccountType, ToolBar> getControlBars() {
        if (controlBars == null) {
            controlBars = new HashMap<>();
        }

        return controlBars;
    }

    public Map<AccountType, Button> getConnectButtons() {
        if (connectButtons == null) {
            connectButtons = new HashMap<>();
        }

        return connectButtons;
    }

    public Map<AccountType, Button> getDisconnectButtons() {
        if (disconnectButtons == null) {
            disconnectButtons = new HashMap<>();
        }

        return disconnectButtons;
    }

    /**
     * Returns a new Pane on each call rather than a cached one, because a JavaFX node can sit in
     * only one parent and each gap goes into a different place.
     */
    public Pane getBoxTitleGap() {
        Pane titleGap = new Pane();
        titleGap.getStyleClass().add("box-title-gap");

        return titleGap;
    }

    public Label getTitleLabel(AccountType type) {
        if (!getTitleLabels().containsKey(type)) {
            Label title = new Label();
            title.getStyleClass().add("title");
            // The service name is bound with a flag saying whether the light theme is active; the
            // theme is read once here, so a later theme change does not rebind an existing label.
            title.textProperty().bind(serviceResolver.getService(type).serviceNameProperty(themeResolver.getTheme() == Theme.LIGHT));
            getTitleLabels().put(type, title);
        }

        return getTitleLabels().get(type);
    }

    public Label getStatusLabel(AccountType type) {
        if (!getStatusLabels().containsKey(type)) {
            Label status = new Label();
            status.getStyleClass().add("status");
            status.visibleProperty().bind(serviceResolver.getService(type).connectedProperty());
            // Binding managed to visible makes the hidden label take no layout space while the
            // service is disconnected; the same pair of bindings recurs below for forms, gaps and
            // buttons.
            status.managedProperty().bind(status.visibleProperty());
            getStatusLabels().put(type, status);
        }

        return getStatusLabels().get(type);
    }

    public Label getTipLabel(AccountType type) {
        if (!getTipLabels().containsKey(type)) {
            Label tipLabel = new Label();
            tipLabel.getStyleClass().add("tip");
            tipLabel.setWrapText(true);
            // Only YouTube gets a tip; for any other type nothing is cached and null is returned,
            // and getAccountPanel then puts a title gap in its place.
            if (type == AccountType.YOUTUBE) {
                tipLabel.textProperty().bind(messageSource.messageProperty("youtube.tip"));
                getTipLabels().put(type, tipLabel);
            }
        }

        return getTipLabels().get(type);
    }

    public CheckBox getAutoSendBox(AccountType type) {
        if (!getAutoSendBoxes().containsKey(type)) {
            CheckBox box = new CheckBox();
            // The setting key is the service id plus a suffix, so an id of "abc" gives
            // "abc-auto-send", and the bidirectional binding writes every toggle straight back to
            // that setting.
            box.selectedProperty().bindBidirectional(settingService.getPropertyBoolean(serviceResolver.getService(type).getServiceId() + "-auto-send"));
            box.textProperty().bind(messageSource.messageProperty("option.auto.send", serviceResolver.getService(type).getServiceName()));
            getAutoSendBoxes().put(type, box);
        }

        return getAutoSendBoxes().get(type);
    }

    public CheckBox getConfirmBox(AccountType type) {
        if (!getConfirmBoxes().containsKey(type)) {
            CheckBox box = new CheckBox();
            box.selectedProperty().bindBidirectional(settingService.getPropertyBoolean(serviceResolver.getService(type).getServiceId() + "-confirm-before-send"));
            box.textProperty().bind(messageSource.messageProperty("option.confirm.before.send", serviceResolver.getService(type).getServiceName()));
            getConfirmBoxes().put(type, box);
        }

        return getConfirmBoxes().get(type);
    }

    public ComboBox<String> getNotebookBox() {
        if (notebookBox == null) {
            notebookBox = new ComboBox<>();
            notebookBox.setMaxWidth(300D);
            // Maps the chosen name back to a notebook and stores its guid. If two notebooks share
            // a name, the first in the service's list wins. A null value becomes the text "null",
            // so it normally matches nothing and no setting is written.
            notebookBox.valueProperty().addListener((observable, oldValue, newValue) -> {
                Notebook notebook = evernoteService.getNotebooks().stream()
                        .filter(n -> StringUtils.equals(n.getName(), newValue + ""))
                        .findFirst().orElse(null);
                if (notebook != null) {
                    settingService.setSetting("evernote-notebook", notebook.getGuid());
                }
            });
        }

        return notebookBox;
    }

    /**
     * Evernote gets a notebook chooser and Gmail a recipients field; any other type gets an empty
     * bar that still shows and hides with the connection state.
     */
    public HBox getForm(AccountType type) {
        if (!getForms().containsKey(type)) {
            HBox bar = new HBox();
            if (type == AccountType.EVERNOTE) {
                Label label = new Label();
                label.textProperty().bind(messageSource.messageProperty("option.evernote.notebook"));
                label.setWrapText(true);
                bar.getChildren().addAll(label, getNotebookBox());
            } else if (type == AccountType.GMAIL) {
                Label label = new Label();
                TextField field = new TextField();
                label.textProperty().bind(messageSource.messageProperty("option.recipients"));
                label.setWrapText(true);
                field.setPrefWidth(200D);
                // Edits in the field flow straight to the Gmail service's recipients property, and
                // changes to that property flow back into the field.
                field.textProperty().bindBidirectional(gmailService.recipientsProperty());
                bar.getChildren().addAll(label, field);
            }
            bar.getStyleClass().add("form");
            bar.visibleProperty().bind(serviceResolver.getService(type).connectedProperty());
            bar.managedProperty().bind(bar.visibleProperty());
            getForms().put(type, bar);
        }

        return getForms().get(type);
    }

    /**
     * LinkedHashMap keeps the boxes in the order they were first created, which getShareForm makes
     * the order of the service's supported uploads.
     */
    public Map<UploadType, CheckBox> getUploadBoxes(AccountType type) {
        if (!getUploadBoxes().containsKey(type)) {
            getUploadBoxes().put(type, new LinkedHashMap<>());
        }

        return getUploadBoxes().get(type);
    }

    /**
     * Returns null when the service does not support the upload type, since no box is created for
     * it; callers must check for that.
     */
    public CheckBox getUploadBox(AccountType accountType, UploadType uploadType) {
        if (!getUploadBoxes(accountType).containsKey(uploadType)
                && serviceResolver.getService(accountType).supports(uploadType)) {
            CheckBox box = new CheckBox();
            box.textProperty().bind(messageSource.messageProperty(uploadType.getId()));
            getUploadBoxes(accountType).put(uploadType, box);
        }

        return getUploadBoxes(accountType).get(uploadType);
    }

    public CheckBox getAllBox(AccountType type) {
        if (!getAllBoxes().containsKey(type)) {
            CheckBox box = new CheckBox();
            box.textProperty().bind(messageSource.messageProperty("share.page.checkbox.everything"));
            getAllBoxes().put(type, box);
        }

        return getAllBoxes().get(type);
    }

    public VBox getShareForm(AccountType type) {
        if (!getShareForms().containsKey(type)) {
            VBox formBox = new VBox();
            Label label = new Label();
            CheckBox allBox = getAllBox(type);
            HBox boxes = new HBox();
            if (Theme.LIGHT.equals(themeResolver.getTheme())) {
                boxes.getStyleClass().add("account-media-box");
            }
            label.getStyleClass().add("title");
            if (themeResolver.getTheme() == Theme.LIGHT) {
                label.textProperty().bind(messageSource.messageUpperProperty("dialog.forward.auto.sharing.options"));
            } else {
                label.textProperty().bind(messageSource.messageUpperProperty("dialog.forward.sharing.options"));
            }
            // Creating the boxes here, in supported order, fills the cache before the loop below,
            // which goes over every UploadType and skips the null ones.
            serviceResolver.getService(type).getSupportedUploads().forEach(
                    uploadType -> boxes.getChildren().add(getUploadBox(type, uploadType)));
            formBox.getChildren().addAll(label, allBox, boxes);
            formBox.getStyleClass().add("form");
            // Starts true so that the everything box ends up checked when all existing boxes are
            // checked; with no supported uploads it stays true.
            boolean isAllSelected = true;
            for (UploadType uploadType : UploadType.values()) {
                CheckBox field = getUploadBox(type, uploadType);
                if (field != null) {
                    // The initial selection is set before the listener is attached, so loading
                    // from settings does not write the same list back.
                    field.setSelected(settingService.getUploads(type, new ArrayList<>()).contains(uploadType));
                    isAllSelected = isAllSelected && field.isSelected();
                    field.selectedProperty().addListener((observable, oldValue, newValue) -> {
                        // Recomputes the everything box as the AND of all boxes, so three boxes
                        // with one unchecked give false. setSelected does not fire the box's
                        // action handler, so this cannot loop into it.
                        allBox.setSelected(true);
                        getUploadBoxes(type).values().forEach(checkBox -> allBox.setSelected(allBox.isSelected() && checkBox.isSelected()));
                        // When the change came from the settings sync below, writing the list back
                        // is skipped; otherwise the selected types are saved in box order.
                        if (!isUpdating) {
                            settingService.setUploads(type, getUploadBoxes(type).keySet().stream()
                                    .filter(t -> getUploadBoxes(type).get(t).isSelected())
                                    .collect(Collectors.toList()));
                        }
                    });
                }
            }
            settingService.getUploadsProperty(type).addListener((observable, oldValue, newValue) -> {
                // The new list is read at once on the notifying thread, and the boxes are changed
                // later on the JavaFX thread.
                final List<UploadType> newUploads = settingService.getUploads(type, new ArrayList<>());
                Platform.runLater(() -> {
                    // isUpdating is one field shared by all account types. It is cleared after the
                    // catch, so a failing update does not stop later user clicks from being saved.
                    isUpdating = true;
                    try {
                        getUploadBoxes(type).keySet().forEach(upload ->
                                getUploadBoxes(type).get(upload).setSelected(newUploads.contains(upload)));
                    } catch (Throwable e) {
                        LOGGER.error(e.getMessage(), e);
                    }

                    isUpdating = false;
                });
            });
            allBox.setSelected(isAllSelected);
            // Only a user action on the everything box fires this. Each box it changes then fires
            // its own listener, so the settings are written once per changed box.
            allBox.setOnAction(event -> {
                boolean isSelected = allBox.isSelected();
                getUploadBoxes(type).values().forEach(field -> field.setSelected(isSelected));
            });
            getShareForms().put(type, formBox);
        }

        return getShareForms().get(type);
    }

    public Button getConnectButton(final AccountType type) {
        if (!getConnectButtons().containsKey(type)) {
            Button button = new Button();
            button.textProperty().bind(messageSource.messageUpperProperty("button.connect"));
            // Only one of the connect and disconnect buttons is visible at a time, because their
            // visibility binds to the connected property and to its negation.
            button.setOnAction(event -> showConnectDialog(serviceResolver.getService(type)));
            button.visibleProperty().bind(serviceResolver.getService(type).connectedProperty().not());
            button.managedProperty().bind(button.visibleProperty());

            getConnectButtons().put(type, button);
        }

        return getConnectButtons().get(type);
    }

    public Button getDisconnectButton(final AccountType type) {
        if (!getDisconnectButtons().containsKey(type)) {
            Button button = new Button();
            button.textProperty().bind(messageSource.messageUpperProperty("button.disconnect"));
            button.setOnAction(event -> serviceResolver.getService(type).disconnect());
            button.visibleProperty().bind(serviceResolver.getService(type).connectedProperty());
            button.managedProperty().bind(button.visibleProperty());

            getDisconnectButtons().put(type, button);
        }

        return getDisconnectButtons().get(type);
    }

    public ToolBar getControlBar(final AccountType type) {
        if (!getControlBars().containsKey(type)) {
            ToolBar bar = new ToolBar();
            bar.getStyleClass().add("controls");
            // Both buttons always sit in the toolbar, and their bindings decide which one shows.
            bar.getItems().addAll(getConnectButton(type), getDisconnectButton(type));

            getControlBars().put(type, bar);
        }

        return getControlBars().get(type);
    }

    /**
     * The nodes go in this order: title, status, then the tip with its gap or a plain title gap,
     * the two option boxes with gaps, the form, a form gap only when the form has content, the
     * share form and the control bar.
     */
    public VBox getAccountPanel(final AccountType type) {
        if (!getAccountPanels().containsKey(type)) {
            VBox panel = new VBox();
            List<Node> nodes = panel.getChildren();
            Label tipLabel = getTipLabel(type);
            VBox.setVgrow(panel, Priority.ALWAYS);
            nodes.addAll(Arrays.asList(getTitleLabel(type), getStatusLabel(type)));
            if (tipLabel != null) {
                nodes.addAll(Arrays.asList(tipLabel, getBoxGap(tipLabel)));
            } else {
                nodes.add(getBoxTitleGap());
            }
            nodes.addAll(Arrays.asList(getAutoSendBox(type), getBoxGap(), getConfirmBox(type), getBoxGap(), getForm(type)));
            if (!getForm(type).getChildren().isEmpty()) {
                Pane gap = getBoxGap();
                // The extra gap follows the form's visibility, so it vanishes with the form when
                // the service is disconnected.
                gap.visibleProperty().bind(getForm(type).visibleProperty());
                gap.managedProperty().bind(gap.visibleProperty());
                nodes.add(gap);
            }
            nodes.addAll(Arrays.asList(getShareForm(type), getControlBar(type)));
            getAccountPanels().put(type, panel);
        }

        return getAccountPanels().get(type);
    }

    public Button getTabButton(AccountType type) {
        if (!getAccountTabs().containsKey(type)) {
            Button button = new Button();
            button.getStyleClass().add(serviceResolver.getService(type).getServiceId());
            button.textProperty().bind(serviceResolver.getService(type).serviceNameProperty());
            button.setOnAction(event -> setCurrentPanel(getAccountPanel(type)));
            getAccountTabs().put(type, button);
        }

        return getAccountTabs().get(type);
    }

    public HBox getTabSeparator() {
        HBox separator = new HBox();
        separator.getStyleClass().add("separator");
        if (themeResolver.getTheme() == Theme.LIGHT) {
            HBox.setHgrow(separator, Priority.ALWAYS);
        }

        return separator;
    }

    /**
     * For three types the bar first holds button, separator, button, separator, button, separator.
     * Removing the last child leaves five, with separators only between buttons; an empty list
     * leaves the bar empty.
     */
    public HBox getTabBar(List<AccountType> types) {
        if (tabBar == null) {
            tabBar = new HBox();
            tabBar.getStyleClass().add("tabs");
            types.forEach(type -> tabBar.getChildren().addAll(getTabButton(type), getTabSeparator()));
            if (!tabBar.getChildren().isEmpty()) {
                tabBar.getChildren().remove(tabBar.getChildren().size() - 1);
            }
        }

        return tabBar;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Maps each panel to its tab button, kept in the order the services come back from the
        // resolver.
        Map<Node, Button> panels = new LinkedHashMap<>();
        HBox tabBar = getTabBar(serviceResolver.getServices(true).stream()
                .map(AccountService::getType)
                .collect(Collectors.toList()));
        Statistics.start(getClass().getName());
        // Guarded so that running initialize again does not add the cached tab bar a second time.
        if (!accountPanel.getChildren().contains(tabBar)) {
            accountPanel.getChildren().add(0, tabBar);
        }
        for (AccountService service : serviceResolver.getServices(true)) {
            AccountType type = service.getType();
            panels.put(getAccountPanel(type), getTabButton(type));
            // Each panel goes in at index 1, right after the tab bar, so later services push
            // earlier ones down: services A, B, C leave the children tab bar, C, B, A, then
            // whatever the FXML already held.
            accountPanel.getChildren().add(1, getAccountPanel(type));
            // The listener is registered under this class's name before check() runs, so any
            // connection callback raised by the check finds it in place.
            service.addConnectionListener(getClass().getName(), getConnectionListener(type));
            service.check();
        }
        setRootPanel(accountPanel);
        setPanels(panels);
        // 1 is the index the panels were inserted at, just past the tab bar.
        setPanelIndex(1);
        // The panel to show is looked up from settings by the root panel's id, so setRootPanel
        // must run first.
        setCurrentPanel(settingService.getCurrentPanel(getRootPanel().getId()));
        setInitialized(true);
        Statistics.stop(getClass().getName());
    }

    public ConnectionListener getConnectionListener(final AccountType type) {
        return new ConnectionListener() {
            @Override
            public void onConnect(String username) {
                // Callbacks may arrive on any thread, so the label and the notebook list are
                // changed on the JavaFX thread.
                Platform.runLater(() -> {
                    getStatusLabel(type).setText(messageSource.getMessage("status.connected.as", username));
                    if (type == AccountType.EVERNOTE) {
                        List<Notebook> notebooks = evernoteService.getNotebooks();
                        // Picks the notebook whose guid matches the saved setting. With no match
                        // the first name is chosen, and with no notebooks the value is left as it
                        // is after clearing.
                        String id = settingService.getSettingValue("evernote-notebook");
                        Notebook notebook = notebooks.stream()
                                .filter(n -> StringUtils.equals(n.getGuid(), id))
                                .findAny().orElse(null);
                        List<String> names = notebooks.stream()
                                .map(Notebook::getName)
                                .collect(Collectors.toList());
                        // When the value changes, the chooser's listener writes the guid back.
                        // With duplicate names, that can store the guid of the first notebook of
                        // that name rather than the saved one.
                        getNotebookBox().getItems().clear();
                        getNotebookBox().getItems().addAll(names);
                        if (notebook != null) {
                            getNotebookBox().setValue(notebook.getName());
                        } else if (!names.isEmpty()) {
                            getNotebookBox().setValue(names.get(0));
                        }
                    }
                });
            }

            @Override
            public void onDisconnect() {

            }
        };
    }

    public void showConnectDialog(AccountService service) {
        showDialog(stageFactory.getConnectDialog(getWindow(), service, null, null));
        // open() runs two seconds after showDialog returns, on the executor's thread rather than
        // the JavaFX thread; a ConnectException is only logged.
        taskExecutor.schedule(() -> {
            try {
                service.open();
            } catch (ConnectException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }, 2, TimeUnit.SECONDS);
    }

    public void handleProblemsAction() {
        // Needs the root panel to be in a scene, so it can only work after initialize has run and
        // the panel has been placed in a scene.
        showDialog(stageFactory.getContactUsDialog(getRootPanel().getScene().getWindow()));
    }
}
