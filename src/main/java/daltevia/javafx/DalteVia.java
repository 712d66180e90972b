/*
 * Shows a TableView inside a VBox, between an optional header and footer node, and adds column
 * filters, row actions, counts and sums, and named column layouts on top of it. Items live in a
 * master list, which is wrapped in a FilteredList and then in a SortedList bound to the table's
 * comparator, so edits to the master list reach the table through both views. Columns queued for
 * filtering get a filter menu from initFilters once a non-null cell value exists, and each menu's
 * predicate feeds the shared predicates list that applyFilter combines. Column order, visibility
 * and width are stored under names through the shared settings manager, with keys prefixed by
 * myName, so setSaveName should come before the save and load buttons are used.
 */
package daltevia.javafx;

import csunibonn.ris.javafx.platform.settings.PlatformSettingsManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import javax.xml.transform.TransformerException;

/**
 * The table is the only child of the VBox that is always present; header and footer are added
 * around it on each rebuild.
 */
public final class DalteVia<T> extends StackPane
{
    /**
     * After setItems this shows a sorted view of items_filtered, not the master list itself.
     */
    private TableView<T> table;

    private VBox box;
    private Node header;
    private Node footer;

    // Filter
    private final ObservableList<TableColumn<T, ?>> colAddFilter = FXCollections.observableArrayList();
    /**
     * Master list; every add and delete goes here, and the filtered and sorted views derive from
     * it.
     */
    private final ObservableList<T> items = FXCollections.observableArrayList();
    /**
     * With no predicate set, every item passes; applyFilter installs the combined predicate.
     */
    private final FilteredList<T> items_filtered = new FilteredList<>(items);
    
    // Context Menu for Rows
    private ContextMenu contextmenu_row = new ContextMenu();
    /**
     * True while contextmenu_row is the internally created menu; only then may
     * addRowContextMenuItem add entries to it.
     */
    private boolean contextmenu_rowSimple = true;
    /**
     * Item of the row last clicked with the secondary button; the click handlers in
     * setRowOnDoubleClick set it.
     */
    private T contextmenu_caller;

    /**
     * Getter per column, stored raw; initFilters may replace an entry with a function that unwraps
     * observable results.
     */
    private final Map<TableColumn<T, ?>, Function> colFunc = new HashMap<>();
    /**
     * Active predicates from column filters and custom filters; entries may be null, which
     * applyFilter skips.
     */
    private final ObservableList<Predicate<T>> predicates = FXCollections.observableArrayList();
    
    /**
     * The sum and count properties below are created lazily by their getters and then kept up to
     * date by list listeners.
     */
    private ObjectProperty<BigDecimal> sumProperty;
    private ObjectProperty<BigDecimal> sumPropertySelected;
    private IntegerProperty countProperty;
    private IntegerProperty countPropertySelected;
    private StringProperty sumAsStringProperty;
    private StringProperty countAsStringProperty;
    private StringProperty sumAsStringPropertySelected;
    private StringProperty countAsStringPropertySelected;
    
    /**
     * Prefix of every settings key; it is set by setSaveName.
     */
    private String myName;
    private final PlatformSettingsManager man = PlatformSettingsManager.getInstance();
    private MenuButton menuButtonSave;
    private MenuButton menuButtonLoad;
    /**
     * Kept in a field so loadSettings can detach it while it rearranges columns and attach it
     * again afterwards.
     */
    private ListChangeListener<? super TableColumn<T, ?>> myVisibilityListener;
    
    public DalteVia() 
    {
        init();
    }

    /**
     * Header and footer are set before init, because init places them above and below the table.
     */
    public DalteVia(Node header, Node footer) 
    {
        this.header = header;
        this.footer = footer;
        init();
    }
    
    /**
     * Setting the name also restores the layout that was last saved or loaded under it, because
     * loadSettings(null) falls back to the stored lastSetting.
     */
    public void setSaveName(String name)
    {
        myName = name;
        loadSettings(null);
    }

    private void init() 
    {
        Localization.init();
        box = new VBox();
        box.setSpacing(5);
        
        if(header != null)
            box.getChildren().add(header);

        table = new TableView<>();
        table.setTableMenuButtonVisible(true);
        table.setEditable(true);
        table.setPrefHeight(1500);
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // Keeps at least one column visible: when a change removes columns (a hide, not a replace)
        // and no visible leaf column is left, the first removed column is shown again. Example:
        // only "A" is visible and the user hides it, so the visible list is empty and "A" is set
        // visible on a later pulse.
        myVisibilityListener = change -> 
        {
            while (change.next()) 
            {
                if (change.wasRemoved() && !change.wasReplaced()) 
                {
                    if(table.getVisibleLeafColumns().size() < 1)
                    {
                        TableColumn col = change.getRemoved().get(0);
                        // The visibility change is deferred until after the current change
                        // notification has finished.
                        Platform.runLater(() -> col.setVisible(true));
                        break;
                    }
                }
            }
        };
        // Attached on a later pulse, in the same way loadSettings attaches it again after it has
        // run.
        Platform.runLater(() -> table.getVisibleLeafColumns().addListener(myVisibilityListener));
        
        box.getChildren().add(table);

        if(footer != null)
            box.getChildren().add(footer);
        
        getChildren().add(box);
    }
    
    /**
     * Detaching the listener first means that columns being reordered and hidden during the
     * restore do not trigger the keep-one-visible rule. Keys have the form
     * myName.loadName.columnText.order, visible or size; for example myName "orders", setting
     * "compact" and column "Price" give "orders.compact.Price.order".
     */
    private void loadSettings(String loadName)
    {
        table.getVisibleLeafColumns().removeListener(myVisibilityListener);
        // A null or empty name falls back to the setting used last; if there is none either, only
        // the listener is attached again.
        if(loadName == null || loadName.isEmpty())
            loadName = (String)man.getCustomElement(myName+".lastSetting");

        if(loadName == null || loadName.isEmpty())
        {
            Platform.runLater(() -> table.getVisibleLeafColumns().addListener(myVisibilityListener));
            return;
        }
        // The loaded name becomes the new lastSetting, so the next setSaveName restores it.
        man.storeCustomElement(myName+".lastSetting", loadName);

        // Copied first because clearing getColumns empties the live list that order would
        // otherwise be.
        List<TableColumn> order = FXCollections.observableArrayList(table.getColumns());
        TableColumn[] orderArr = new TableColumn[order.size()];
        
        // Erstmal die Order wiederherstellen
        table.getColumns().clear();
        String prefix = myName+"."+loadName+".";
        for (TableColumn column : order)
        {
            // Each current column needs a stored order under this setting, and the stored indexes
            // must be distinct and run from 0 to the column count minus 1 so that orderArr has no
            // gaps.
            int index = Integer.parseInt((String)man.getCustomElement(prefix+column.getText()+".order"));
            orderArr[index] = column;
        }
        for (int i = 0; i < order.size(); ++i)
        {
            table.getColumns().add(orderArr[i]);
        }

        // Jetzt noch Visibility und Size
        for (TableColumn column : orderArr)
        {
            String colPrefix = prefix+column.getText()+".";
            // Visibility is compared as text, because saveSettings stored a boolean that comes
            // back as a string.
            column.setVisible( man.getCustomElement(colPrefix+"visible").equals("true") );
            // resizeColumn takes a change in width, so the stored width minus the current width is
            // passed; for example, stored 120 and current 80 give a delta of 40.
            table.resizeColumn
            (
                column, 
                Double.parseDouble((String)man.getCustomElement(colPrefix+"size")) - column.getWidth()
            );
        }
        
        Platform.runLater(() -> table.getVisibleLeafColumns().addListener(myVisibilityListener));
    }
    
    /**
     * Writes the current layout under saveName, records it as lastSetting, and adds the name to
     * the comma-separated allSettings list. A null or empty name throws.
     */
    private void saveSettings(String saveName)
    {
        if(saveName == null || saveName.isEmpty())
            throw new UnsupportedOperationException("Please specify a name for your setting or else it cannot be saved!");
        
        man.storeCustomElement(myName+".lastSetting", saveName);
        
        // Namen speichern um das nächste Mal in der Liste zu haben
        String allSaves = (String)man.getCustomElement(myName+".allSettings");
        // For example, with allSaves "a,b", saving "c" stores "a,b,c" and adds menu items, while
        // saving "b" leaves both the list and the menus unchanged.
        if(allSaves == null || allSaves.isEmpty())
        {
            man.storeCustomElement(myName+".allSettings", saveName);
            updateSaveLoadButtons(saveName);
        }
        else if(!Arrays.asList(allSaves.split(",")).contains(saveName))
        {
            man.storeCustomElement(myName+".allSettings", allSaves+","+saveName);
            updateSaveLoadButtons(saveName);
        }
        
        // Ab hier tatsächlich speichern von Order, Visibility und Size
        String prefix = myName+"."+saveName+".";
        // Order is the position in the top-level getColumns list, the same list that loadSettings
        // rebuilds.
        int index = 0;
        for (TableColumn column : table.getColumns())
        {
            String colPrefix = prefix+column.getText()+".";
            // Stored as boolean, int and double; loadSettings casts them back to String and parses
            // them.
            man.storeCustomElement(colPrefix+"visible", column.isVisible());
            man.storeCustomElement(colPrefix+"order", index++);
            man.storeCustomElement(colPrefix+"size", column.getWidth());
        }
        
        // Ganzes Dokument speichern
        try 
        {
            // Only this call writes to disk; its failures are logged and not rethrown, so the
            // caller is not told when a save did not persist.
            man.saveDocument();
        } 
        catch (IOException | TransformerException ex) 
        {
            Logger.getLogger(DalteVia.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Built once and then cached. The first entry is a "new" submenu with a text field and a save
     * button, followed by one item per stored name that overwrites that setting.
     */
    public MenuButton getSaveButton()
    {
        if(menuButtonSave == null)
        {
            menuButtonSave = new MenuButton(Localization.dispSave);
            Menu menuNew = new Menu(Localization.dispNew);
            
            TextField txtNew = new TextField();
            Button btnNew = new Button(Localization.dispSave);
            btnNew.setOnAction(ev -> 
            {
                String s = txtNew.getText();
                // Empty input is ignored here, so this button never reaches the exception in
                // saveSettings.
                if(s != null && !s.isEmpty())
                    saveSettings(s);
            });
            
            HBox hboxNew = new HBox(txtNew, btnNew);
            hboxNew.setSpacing(5);
            
            CustomMenuItem customNew = new CustomMenuItem(hboxNew);
            // Keeps the menu open while the user clicks into the text field and types.
            customNew.setHideOnClick(false);
            
            menuNew.getItems().add(customNew);
            menuButtonSave.getItems().addAll(menuNew, new SeparatorMenuItem());
            
            String allSaves = (String)man.getCustomElement(myName+".allSettings");
            if(allSaves != null && !allSaves.isEmpty())
            {
                String[] arr = allSaves.split(",");
                for (String s : arr)
                {
                    MenuItem mi = new MenuItem(s);
                    mi.setOnAction(ev -> saveSettings(s));
                    menuButtonSave.getItems().add(mi);
                }
            }
        }
        return menuButtonSave;
    }
    
    /**
     * Built once and then cached, with one item per stored name; names saved later are appended by
     * updateSaveLoadButtons.
     */
    public MenuButton getLoadButton()
    {
        if(menuButtonLoad == null)
        {
            menuButtonLoad = new MenuButton(Localization.dispLoad);
            String allSaves = (String)man.getCustomElement(myName+".allSettings");
            if(allSaves != null && !allSaves.isEmpty())
            {
                String[] arr = allSaves.split(",");
                for (String s : arr)
                {
                    MenuItem mi = new MenuItem(s);
                    mi.setOnAction(ev -> loadSettings(s));
                    menuButtonLoad.getItems().add(mi);
                }
            }
        }
        return menuButtonLoad;
    }
    
    /**
     * Only the save button saves, so it exists here. A load button that is not built yet gets the
     * name from the stored list when it is built.
     */
    private void updateSaveLoadButtons(String name)
    {
        MenuItem mil = new MenuItem(name);
        mil.setOnAction(ev -> loadSettings(name));
        if(menuButtonLoad != null)
            menuButtonLoad.getItems().add(mil);
        
        MenuItem mis = new MenuItem(name);
        mis.setOnAction(ev -> saveSettings(name));
        // This relies on menuButtonSave having been built by getSaveButton before saveSettings
        // runs.
        menuButtonSave.getItems().add(mis);
    }

    /**
     * The box is cleared and rebuilt in the order header, table, footer, so a null node simply
     * drops out.
     */
    public void setHeader(Node n) 
    {
        this.header = n;
        box.getChildren().clear();

        if(header != null) 
            box.getChildren().add(header);

        box.getChildren().add(table);

        if(footer != null)
            box.getChildren().add(footer);
    }

    public void setFooter(Node n) 
    {
        this.footer = n;
        box.getChildren().clear();

        if(header != null)
            box.getChildren().add(header);

        box.getChildren().add(table);

        if(footer != null)
            box.getChildren().add(footer);
    }

    /**
     * Copies the elements into the master list, so later changes to the passed list do not reach
     * the table. Each call creates a new SortedList bound to the table's comparator and then
     * retries the queued column filters.
     */
    public void setItems(ObservableList<T> list) 
    {
        items.clear();
        items.addAll(list);

        // Add sorting to TableView
        SortedList<T> sortedData = new SortedList<>(items_filtered);
        sortedData.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sortedData);

        initFilters();
    }

    /**
     * Builds a filter menu for each queued column that has at least one non-null cell. Columns
     * whose cells are all null stay queued, and a one-shot listener on items runs this again on
     * the next change.
     */
    private void initFilters() 
    {
        // Keine Elemente da??
        if(items == null)
            return;
        if(items.isEmpty())
        {
            // On change einen listener hinzufügen, dass initFilters nochmal ausgeführt wird
            // weil wir in dem Moment dann Elemente haben
            items.addListener(new ListChangeListener<T>() 
            {
                @Override
                public void onChanged(Change<? extends T> c) 
                {
                    items.removeListener(this);
                    initFilters();
                }
            });
            return; // auf jeden Fall raus hier
        }

        List<TableColumn<T, ?>> retryList = FXCollections.observableArrayList();
        colAddFilter.stream().forEach((colFilt) ->
        {
            boolean nul = false;
            // Spalten ohne Werte bleiben in der Liste und werden beim nächsten Change erneut versucht
            int index = 0;
            // Finds the first row with a non-null cell. Example: cells null, null, 5 give index 2,
            // and the filter is typed by the runtime class of 5.
            while(colFilt.getCellData(index) == null) 
            {
                index++;
                if(index >= items.size()) //nothing found
                {
                    nul = true;
                    break;
                }
            }
            if(nul) 
            {
                retryList.add(colFilt);
            } 
            else 
            {
                SplendidFilterMenu filter;
                Function f = colFunc.get(colFilt);
                // Every filtered column needs a registered getter, through createColumn or
                // addColumnFilter(col, getter).
                if(f == null)
                    throw new UnsupportedOperationException("Getter-Function for Column "+colFilt.getText()+" was not set!");
                // The sample row is taken from the table's view at the same index as the non-null
                // cell found above.
                Object result = f.apply(table.getItems().get(index));
                if(result instanceof ObservableValue) 
                {
                    // When the getter returns an observable, it is replaced by one that returns
                    // the plain value, so the filter and later calls compare values instead of
                    // wrappers.
                    Function unwrapped = o -> ((ObservableValue) f.apply(o)).getValue();
                    colFunc.replace(colFilt, unwrapped);
                    filter = new SplendidFilterMenu<>(colFilt.getCellData(index).getClass(), unwrapped, colFilt);
                } else if(result instanceof Property) 
                {
                    Function unwrapped = o -> ((Property) f.apply(o)).getValue();
                    colFunc.replace(colFilt, unwrapped);
                    filter = new SplendidFilterMenu<>(colFilt.getCellData(index).getClass(), unwrapped, colFilt);
                } else 
                {
                    filter = new SplendidFilterMenu<>(colFilt.getCellData(index).getClass(), f, colFilt);
                }
                colFilt.setContextMenu(filter);

                // When the filter's predicate changes, the old predicate is swapped for the new
                // one in the shared list and the filter is reapplied.
                filter.getWrappedPredicate().addListener(new ChangeListener<Predicate<T>>()
                {
                    @Override
                    public void changed(ObservableValue<? extends Predicate<T>> observable, Predicate<T> oldValue, Predicate<T> newValue) 
                    {
                        predicates.remove(oldValue);
                        predicates.add(newValue);
                        applyFilter();
                    }
                });
            }
        });

        // The queue is emptied and only the columns that had no data are put back, to be retried
        // on the next change to items.
        colAddFilter.clear();
        if(!retryList.isEmpty()) 
        {
            colAddFilter.addAll(retryList);
            items.addListener(new ListChangeListener<T>() {
                @Override
                public void onChanged(Change<? extends T> c) 
                {
                    items.removeListener(this);
                    initFilters();
                }
            });
        }
    }

    /**
     * ANDs the non-null predicates in list order. When none is non-null, the filtered list keeps
     * the predicate it already had.
     */
    private void applyFilter() 
    {
        Predicate<T> pred = null;
        for (Predicate<T> p : predicates)
        {
            if(pred == null)
                pred = p;
            else if(p != null)
                pred = pred.and(p);
        }
        if(pred != null)
            items_filtered.setPredicate(pred);
    }

    /**
     * The property's current value joins the shared predicates list, and each later change
     * replaces it there and reapplies the filter.
     */
    public void addCustomFilter(ObjectProperty<Predicate<T>> cusProperty) 
    {
        predicates.add(cusProperty.getValue());
        applyFilter();
        cusProperty.addListener((ObservableValue<? extends Predicate<T>> observable, Predicate<T> oldValue, Predicate<T> newValue) -> 
        {
            predicates.remove(oldValue);
            predicates.add(newValue);
            applyFilter();
        });
    }
    
    /**
     * Removing from the master list also removes the item from the filtered and sorted views and
     * from the table.
     */
    public void deleteItem(T item)
    {
        if(items == null)
            return;
        items.remove(item);
    }
    
    public void deleteItems(T... items)
    {
        this.items.removeAll(items);
    }
    
    public void deleteItems(Collection<T> items)
    {
        this.items.removeAll(items);
    }
    
    /**
     * When the list is empty, setItems is used so that the sorted view is bound and the queued
     * filters are retried; otherwise the item is appended directly.
     */
    public void addItem(T item)
    {
        if(items.isEmpty())
            setItems(FXCollections.observableArrayList(item));
        else
            this.items.add(item);
    }
    
    public void addItems(T... items)
    {
        if(this.items.isEmpty())
            setItems(FXCollections.observableArrayList(items));
        else
            this.items.addAll(items);
    }
    
    public void addItems(Collection<T> items)
    {
        if(this.items.isEmpty())
            setItems(FXCollections.observableArrayList(items));
        else
            this.items.addAll(items);
    }
    
    public T getSelectedItem()
    {
        return table.getSelectionModel().getSelectedItem();
    }
    
    public ObservableList<T> getSelectedItems()
    {
        return table.getSelectionModel().getSelectedItems();
    }
    
    /**
     * Column filters that are still queued are dropped along with the columns.
     */
    public void clearColumns()
    {
        table.getColumns().clear();
        colAddFilter.clear();
    }
    
    public void removeColumns(TableColumn<T, ?>... cols)
    {
        table.getColumns().removeAll(cols);
        colAddFilter.removeAll(cols);
    }
    
    public void addColumns(TableColumn<T, ?>... cols)
    {
        table.getColumns().addAll(cols);
    }
    
    public void addColumn(TableColumn<T, ?> col)
    {
        table.getColumns().add(col);
    }
    
    /**
     * Before setItems this is the table's own list; after it, the sorted and filtered view.
     */
    public ObservableList<T> getItemsFiltered()
    {
        return table.getItems();
    }
    
    public ObservableList<T> getItemsAll()
    {
        return items;
    }

    /**
     * Rows that already exist, found with lookupAll, get the handlers now, and the row factory
     * gives them to rows created later. A primary double click calls eh, and a secondary click
     * records the row's item as the context menu caller.
     */
    public void setRowOnDoubleClick(EventHandler eh) 
    {
        if(items != null && !items.isEmpty()) 
            table.lookupAll("TableRow").stream()
            .filter((node) -> node instanceof TableRow)
            .map((node) -> ((TableRow<T>) node))
            .forEach((row) -> 
            {
                row.setOnMouseClicked((MouseEvent ev) -> 
                {
                    if (!row.isEmpty()) 
                    {
                        if(ev.getButton().equals(MouseButton.PRIMARY) && ev.getClickCount() == 2)
                            eh.handle(ev);
                        else if(ev.getButton().equals(MouseButton.SECONDARY))
                            contextmenu_caller = row.getItem();
                    }
                });

                // when().then() takes the menu object present at this moment, so setRowContextMenu
                // must be called before this method for a replacement menu to be used.
                row.contextMenuProperty().bind(
                    Bindings.when(Bindings.isNotNull(row.itemProperty()))
                            .then(contextmenu_row)
                            .otherwise((ContextMenu)null));
            });
        table.setRowFactory((TableView<T> table1) -> 
        {
            final TableRow<T> row = new TableRow<>();
            row.setOnMouseClicked((MouseEvent ev) -> 
            {
                if (!row.isEmpty()) 
                {
                    if(ev.getButton().equals(MouseButton.PRIMARY) && ev.getClickCount() == 2)
                        eh.handle(ev);
                    else if(ev.getButton().equals(MouseButton.SECONDARY))
                        contextmenu_caller = row.getItem();
                }
            });

            row.contextMenuProperty().bind(
                    Bindings.when(Bindings.isNotNull(row.itemProperty()))
                            .then(contextmenu_row)
                            .otherwise((ContextMenu)null));
            return row;
        });
    }
    
    public void setRowContextMenu(ContextMenu cm)
    {
        // Passing null restores a fresh internal menu and allows addRowContextMenuItem again.
        this.contextmenu_rowSimple = cm == null;
        contextmenu_row = cm == null ? new ContextMenu() : cm;
    }
    
    public void addRowContextMenuItem(String item, EventHandler onClick)
    {
        if(!contextmenu_rowSimple)
            throw new UnsupportedOperationException("You have passed your own context menu and thus have to add new items to it yourself!");
        
        MenuItem i = new MenuItem(item);
        i.setOnAction(onClick);
        contextmenu_row.getItems().add(i);
    }
    
    public T getRowContextMenuCaller()
    {
        return contextmenu_caller;
    }
    
    /**
     * The cell value factory passes an ObservableValue returned by the getter straight through and
     * wraps any other value in a SimpleObjectProperty. The getter is recorded for filtering, and
     * with filter set the column is queued and initFilters runs at once.
     */
    public <S> TableColumn<T, S> createColumn(String colName, boolean filter, Function<T, S> getter) 
    {
        TableColumn<T, S> col = new TableColumn<>(colName);
        col.setCellValueFactory((TableColumn.CellDataFeatures<T, S> x) -> {
            Object result = getter.apply(x.getValue());
            if(result instanceof ObservableValue) {
                return (ObservableValue) result;
            } else {
                return new SimpleObjectProperty<>((S)result);
            }
        });

        colFunc.put(col, getter);
        table.getColumns().add(col);

        if(filter) 
        {
            colAddFilter.add(col);
            initFilters();
        }

        return col;
    }
    
    /**
     * The column needs a getter already in colFunc, or initFilters throws once it finds data for
     * it.
     */
    public void addColumnFilter(TableColumn<T, ?> col) 
    {
        colAddFilter.add(col);
        initFilters();
    }

    /**
     * Registers or replaces the getter before queuing the column, so initFilters finds one.
     */
    public <S> void addColumnFilter(TableColumn<T, S> col, Function<T, S> getter) 
    {
        if(colFunc.containsKey(col)) 
        {
            colFunc.replace(col, getter);
        } 
        else 
        {
            colFunc.put(col, getter);
        }
        colAddFilter.add(col);
        initFilters();
    }

    /**
     * Each column passed must already have its filter menu installed by initFilters, because its
     * context menu is cast to that type.
     */
    @Deprecated
    public void createDefaultHeader(String header, TableColumn<T, ?>... cols) 
    {
        VBox vb = new VBox();
        vb.setSpacing(5);

        if(header != null && !header.isEmpty()) 
        {
            Label text = new Label(header);
            text.setFont(Font.font(14));
            vb.getChildren().add(text);
        }

        for (TableColumn<T, ?> col : cols)
        {
            SplendidFilterMenu<?> cm = (SplendidFilterMenu<?>) col.getContextMenu();
            vb.getChildren().add(cm.createBoundHeader(col.getText()));
        }

        setHeader(vb);
    }
    
    public int getItemCount()
    {
        return items_filtered.size();
    }
    
    /**
     * The property is created once and updated by a listener on the filtered list, so it tracks
     * both filtering and item changes.
     */
    public IntegerProperty getItemCountProperty()
    {
        if(countProperty == null)
        {
            countProperty = new SimpleIntegerProperty();
            countProperty.setValue(items_filtered.size());
            items_filtered.addListener(new ListChangeListener<T>() 
            {
                @Override
                public void onChanged(Change<? extends T> c) 
                {
                    countProperty.setValue(items_filtered.size());
                }
            });
        }
        return countProperty;
    }
    
    public StringProperty getItemCountPropertyString()
    {
        if(countAsStringProperty == null)
        {
            countAsStringProperty = new SimpleStringProperty();
            countAsStringProperty.setValue(((Integer)items_filtered.size()).toString());
            items_filtered.addListener(new ListChangeListener<T>() 
            {
                @Override
                public void onChanged(Change<? extends T> c) 
                {
                    countAsStringProperty.setValue(((Integer)items_filtered.size()).toString());
                }
            });
        }
        return countAsStringProperty;
    }
    
    public int getItemCountAll()
    {
        return items.size();
    }
    
    /**
     * Each cell is summed through its toString form, so a Double cell of 0.1 and one of 0.2 give
     * exactly 0.3.
     */
    public BigDecimal getSum(TableColumn<T,? extends Number> col)
    {
        BigDecimal summe = new BigDecimal(0);
        for (T zeile : items_filtered)
        {
            summe = summe.add(new BigDecimal(col.getCellData(zeile).toString()));
        }
        return summe;
    }
    
    /**
     * Created once: the column passed on the first call is the one summed, and later calls return
     * the same property whatever column they pass.
     */
    public ObjectProperty<BigDecimal> getSumProperty(TableColumn<T, ? extends Number> col)
    {
        if(sumProperty == null)
        {
            sumProperty = new SimpleObjectProperty<BigDecimal>();
            sumProperty.setValue(getSum(col));
            items_filtered.addListener(new ListChangeListener<T>() 
            {
                @Override
                public void onChanged(Change<? extends T> c) 
                {
                    sumProperty.setValue(getSum(col));
                }
            });
        }
        return sumProperty;
    }
    
    /**
     * Like getSumProperty, this is created once for the first column passed, and it holds the sum
     * as text.
     */
    public StringProperty getSumPropertyString(TableColumn<T, ? extends Number> col)
    {
        if(sumAsStringProperty == null)
        {
            sumAsStringProperty = new SimpleStringProperty();
            sumAsStringProperty.setValue(getSum(col).toString());
            items_filtered.addListener(new ListChangeListener<T>() 
            {
                @Override
                public void onChanged(Change<? extends T> c) 
                {
                    sumAsStringProperty.setValue(getSum(col).toString());
                }
            });
        }
        return sumAsStringProperty;
    }
    
    public void setMultipleSelection(boolean multiselect)
    {
        if(multiselect)
            table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        else
            table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    }
    
    /**
     * Counts the selected items, whether or not multiple selection is on.
     */
    public int getItemCountSelected()
    {
        return table.getSelectionModel().getSelectedItems().size();
    }
    
    /**
     * Follows the selection model's selected-items list, not the filtered list.
     */
    public IntegerProperty getItemCountSelectedProperty()
    {
        if(countPropertySelected == null)
        {
            countPropertySelected = new SimpleIntegerProperty();
            countPropertySelected.setValue(getItemCountSelected());
            table.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<T>() 
            {
                @Override
                public void onChanged(Change<? extends T> c) 
                {
                    countPropertySelected.setValue(getItemCountSelected());
                }
            });
        }
        return countPropertySelected;
    }
    
    public StringProperty getItemCountSelectedPropertyString()
    {
        if(countAsStringPropertySelected == null)
        {
            countAsStringPropertySelected = new SimpleStringProperty();
            countAsStringPropertySelected.setValue(((Integer)getItemCountSelected()).toString());
            table.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<T>() 
            {
                @Override
                public void onChanged(Change<? extends T> c) 
                {
                    countAsStringPropertySelected.setValue(((Integer)getItemCountSelected()).toString());
                }
            });
        }
        return countAsStringPropertySelected;
    }
    
    /**
     * Adds up the selected rows through their toString form, in the same way getSum adds up the
     * filtered rows.
     */
    public BigDecimal getSumSelected(TableColumn<T,? extends Number> col)
    {
        BigDecimal summe = new BigDecimal(0);
        for (T zeile : table.getSelectionModel().getSelectedItems())
        {
            summe = summe.add(new BigDecimal(col.getCellData(zeile).toString()));
        }
        return summe;
    }
    
    /**
     * Created once for the first column passed, and recomputed whenever the selection changes.
     */
    public ObjectProperty<BigDecimal> getSumSelectedProperty(TableColumn<T, ? extends Number> col)
    {
        if(sumPropertySelected == null)
        {
            sumPropertySelected = new SimpleObjectProperty<BigDecimal>();
            sumPropertySelected.setValue(getSumSelected(col));
            table.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<T>() 
            {
                @Override
                public void onChanged(Change<? extends T> c) 
                {
                    sumPropertySelected.setValue(getSumSelected(col));
                }
            });
        }
        return sumPropertySelected;
    }
    
    /**
     * Like getSumSelectedProperty, this is created once for the first column passed and holds the
     * sum as text.
     */
    public StringProperty getSumSelectedPropertyString(TableColumn<T, ? extends Number> col)
    {
        if(sumAsStringPropertySelected == null)
        {
            sumAsStringPropertySelected = new SimpleStringProperty();
            sumAsStringPropertySelected.setValue(getSumSelected(col).toString());
            table.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<T>() 
            {
                @Override
                public void onChanged(Change<? extends T> c) 
                {
                    sumAsStringPropertySelected.setValue(getSumSelected(col).toString());
                }
            });
        }
        return sumAsStringPropertySelected;
    }
}
