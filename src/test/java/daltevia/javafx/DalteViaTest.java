/*
 * Drives DalteVia through its JavaFX controls the way a user would, then checks the filtered rows,
 * counts, sums, selection and saved layouts. Before each test a fresh table of five rows is built
 * and shown in its own stage, and after each test that stage is hidden. All control work runs on
 * the FX thread through fx, which also waits for any work the step queued. Filter menus are opened
 * by firing a context-menu request at a column header and are then edited through their fields and
 * check items. Layouts are saved to the file named by the system property platform.settings.file,
 * which is deleted once before all tests.
 */
package daltevia.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DalteViaTest
{
    /**
     * Four value types, one per filter kind exercised here: text, number, date and yes/no.
     */
    record Row(String name, Integer amount, LocalDate date, Boolean flag) {}

    static final Row APPLE_PIE = new Row("Apple pie", 10, LocalDate.of(2026, 1, 10), true);
    static final Row APPLE = new Row("apple", 5, LocalDate.of(2026, 2, 1), false);
    static final Row BANANA = new Row("Banana", 20, LocalDate.of(2026, 3, 15), true);
    /**
     * Every value is null; null values pass each filter until its empty-value item is cleared,
     * which is why null names appear in many expected lists.
     */
    static final Row EMPTY = new Row(null, null, null, null);
    static final Row CHERRY = new Row("Cherry", 7, LocalDate.of(2026, 1, 31), false);
    /**
     * The non-null amounts sum to 42: 10 + 5 + 20 + 7.
     */
    static final List<Row> ROWS = List.of(APPLE_PIE, APPLE, BANANA, EMPTY, CHERRY);

    DalteVia<Row> dv;
    /**
     * These fields are reassigned by each table() call, so after a call they refer to the newest
     * table's columns.
     */
    TableColumn<Row, String> name;
    TableColumn<Row, Integer> amount;
    TableColumn<Row, LocalDate> date;
    TableColumn<Row, Boolean> flag;
    Stage stage;

    @BeforeAll
    static void startFx() throws Exception
    {
        // Deleting the file keeps layouts from earlier runs out of the load list, which the
        // saved-layout test expects to hold exactly one entry; the property must be set, since new
        // File(null) throws.
        Files.deleteIfExists(new File(System.getProperty("platform.settings.file")).toPath());
        Platform.startup(() -> {});
        // Without this, hiding the last stage in close would shut the FX platform down, and later
        // tests could not run their steps.
        Platform.setImplicitExit(false);
    }

    /** Runs the step on the FX thread, then lets the work that it queued run too. */
    static void fx(Runnable step) throws Exception
    {
        // The empty second runnable queues behind anything the step posted with runLater, so once
        // it has run, that queued work has finished too.
        for (Runnable r : new Runnable[] { step, () -> {} })
        {
            FutureTask<Void> task = new FutureTask<>(r, null);
            Platform.runLater(task);
            try
            {
                // The ten-second limit makes a hung step fail with TimeoutException instead of
                // blocking the run.
                task.get(10, TimeUnit.SECONDS);
            }
            catch (ExecutionException e)
            {
                // Assertion failures are Errors and are rethrown as they are; a Runnable throws
                // only unchecked exceptions, so any other cause is a RuntimeException and the cast
                // holds.
                if (e.getCause() instanceof Error err)
                    throw err;
                throw (Exception) e.getCause();
            }
        }
    }

    DalteVia<Row> table()
    {
        DalteVia<Row> t = new DalteVia<>();
        name = t.createColumn("Name", true, Row::name);
        amount = t.createColumn("Amount", true, Row::amount);
        date = t.createColumn("Date", true, Row::date);
        flag = t.createColumn("Flag", true, Row::flag);
        // A fresh observable copy is passed, so deletions in one test never touch ROWS.
        t.setItems(FXCollections.observableArrayList(ROWS));
        return t;
    }

    @BeforeEach
    void show() throws Exception
    {
        fx(() ->
        {
            dv = table();
            stage = new Stage();
            stage.setScene(new Scene(dv, 800, 400));
            stage.show();
        });
    }

    @AfterEach
    void close() throws Exception
    {
        fx(() -> stage.hide());
    }

    @SuppressWarnings("unchecked")
    static TableView<Row> view(DalteVia<Row> t)
    {
        return (TableView<Row>) t.lookup(".table-view");
    }

    TableView<Row> view()
    {
        return view(dv);
    }

    List<String> names()
    {
        // Lists the names of the rows that pass every filter, in table order; a null entry stands
        // for EMPTY.
        return dv.getItemsFiltered().stream().map(Row::name).collect(Collectors.toList());
    }

    /** Right-clicks the column's header, as the user opens its filter menu. */
    ContextMenu openMenu(TableColumn<Row, ?> col)
    {
        // CSS and layout must run first, or the column header nodes that lookupAll searches do not
        // exist yet.
        dv.applyCss();
        dv.layout();
        Node header = dv.lookupAll(".column-header").stream()
                .filter(n -> n instanceof TableColumnHeader h && h.getTableColumn() == col)
                .findFirst().orElseThrow();
        // A context-menu request on the header opens the column's filter menu, and the assertion
        // proves it is showing.
        Event.fireEvent(header, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 1, 1, 1, 1, false, null));
        assertTrue(col.getContextMenu().isShowing());
        return col.getContextMenu();
    }

    static Node field(ContextMenu menu, int index)
    {
        // The first menu item holds the filter editor, either as a single node or as an HBox of
        // children; the range tests take the lower field at index 0 and the upper field at index
        // 2.
        Node content = ((CustomMenuItem) menu.getItems().get(0)).getContent();
        return content instanceof HBox box ? box.getChildren().get(index) : content;
    }

    static void reset(ContextMenu menu)
    {
        // The last menu item is the reset entry, as the locale test confirms by its text.
        menu.getItems().get(menu.getItems().size() - 1).fire();
        menu.hide();
    }

    @Test
    void tableAndColumnsShowGetterValues() throws Exception
    {
        fx(() ->
        {
            Label header = new Label("header"), footer = new Label("footer"), other = new Label("other");
            DalteVia<Row> t = new DalteVia<>(header, footer);
            VBox box = (VBox) t.getChildren().get(0);
            // The header and footer wrap the table view in a VBox: header first, view in the
            // middle, footer last.
            assertEquals(Arrays.asList(header, box.getChildren().get(1), footer), box.getChildren());
            t.setHeader(other);
            assertSame(other, box.getChildren().get(0));
            t.setFooter(null);
            // A null footer removes its slot instead of leaving an empty node behind.
            assertEquals(2, box.getChildren().size());

            // The getter returns an ObservableValue, and getCellData below shows its value is used
            // directly as the cell value.
            TableColumn<Row, ?> observed = dv.createColumn("Observed", false, r -> new SimpleStringProperty(r.name()));
            dv.applyCss();
            dv.layout();
            // This checks the rendered cell text, which only exists after the CSS and layout pass
            // above.
            assertTrue(dv.lookupAll(".table-cell").stream().anyMatch(c -> "Apple pie".equals(((TableCell<?, ?>) c).getText())));
            assertEquals("Banana", observed.getCellData(BANANA));
            assertEquals(20, amount.getCellData(BANANA));

            TableColumn<Row, String> a = new TableColumn<>("A"), b = new TableColumn<>("B");
            dv.addColumn(a);
            dv.addColumns(b);
            assertEquals(Arrays.asList(name, amount, date, flag, observed, a, b), view().getColumns());
            // Removal accepts columns in any order and keeps the remaining columns in their
            // existing order.
            dv.removeColumns(a, observed);
            assertEquals(Arrays.asList(name, amount, date, flag, b), view().getColumns());
            dv.clearColumns();
            assertTrue(view().getColumns().isEmpty());
        });
    }

    @Test
    void rowsAddedToAFreshTableShowAndGetFilterMenus() throws Exception
    {
        fx(() ->
        {
            DalteVia<Row> t = new DalteVia<>();
            // The column is created before any row exists, so its filter menu must appear once
            // rows are added.
            TableColumn<Row, String> col = t.createColumn("Name", true, Row::name);
            t.addItem(APPLE);
            t.addItems(BANANA, CHERRY);
            t.addItems(List.of(EMPTY));
            assertEquals(Arrays.asList(APPLE, BANANA, CHERRY, EMPTY), t.getItemsFiltered());
            assertNotNull(col.getContextMenu());
            t.deleteItem(BANANA);
            t.deleteItems(CHERRY);
            t.deleteItems(List.of(EMPTY));
            // Deletion shows in both the full list and the filtered list.
            assertEquals(List.of(APPLE), t.getItemsAll());
            assertEquals(List.of(APPLE), t.getItemsFiltered());
            assertEquals(1, t.getItemCountAll());

            t.setItems(FXCollections.observableArrayList(ROWS));
            assertEquals(ROWS, t.getItemsFiltered());
            assertEquals(5, t.getItemCountAll());
        });
    }

    @Test
    void textFilterMatchesByModeCaseAndTerms() throws Exception
    {
        fx(() ->
        {
            ContextMenu menu = openMenu(name);
            TextField text = (TextField) field(menu, 0);
            List<MenuItem> options = ((Menu) menu.getItems().get(1)).getItems();
            text.setText("apple");
            // With the default options, 'apple' keeps both Apple rows regardless of case, and the
            // null name passes too.
            assertEquals(Arrays.asList("Apple pie", "apple", null), names());
            // An active filter puts a graphic on the column header; after reset it is gone again.
            assertNotNull(name.getGraphic());

            ((CheckMenuItem) options.get(0)).setSelected(true);
            ((CheckMenuItem) options.get(1)).setSelected(false);
            // The result is checked only after the menu hides, the point at which the yes/no test
            // shows check items take effect; here only the exact-case 'apple' is left and the null
            // row is dropped.
            menu.hide();
            assertEquals(List.of("apple"), names());

            ((RadioMenuItem) options.get(4)).setSelected(true);
            text.setText("Ap");
            assertEquals(List.of("Apple pie"), names());
            ((RadioMenuItem) options.get(6)).setSelected(true);
            // With option 6, ? and * act as wildcards, so ?pple* matches both 'Apple pie' and
            // 'apple' while case is kept.
            text.setText("?pple*");
            assertEquals(List.of("Apple pie", "apple"), names());
            ((RadioMenuItem) options.get(5)).setSelected(true);
            // With option 5, the text is split at the semicolon into terms, and the rows matching
            // a term, here apple and Banana, pass.
            text.setText("apple; Banana");
            assertEquals(List.of("apple", "Banana"), names());

            reset(menu);
            // Reset clears this column's filter, so all five rows are back.
            assertEquals(5, dv.getItemCount());
            assertNull(name.getGraphic());
        });
    }

    @Test
    void numberFilterKeepsAnInclusiveRange() throws Exception
    {
        fx(() ->
        {
            ContextMenu menu = openMenu(amount);
            TextField lower = (TextField) field(menu, 0), upper = (TextField) field(menu, 2);
            lower.setText("6");
            // A lower bound of 6 drops apple at 5; the null amount still passes.
            assertEquals(Arrays.asList("Apple pie", "Banana", null, "Cherry"), names());
            upper.setText("10");
            // The upper bound is inclusive, so Apple pie at 10 stays while Banana at 20 goes.
            assertEquals(Arrays.asList("Apple pie", null, "Cherry"), names());
            lower.setText("abc");
            // Text that is not a number is rejected, and the field ends up empty.
            assertEquals("", lower.getText());
            lower.appendText("-");
            lower.appendText(".5");
            // Partial input such as '-' is accepted while typing, and -.5 is read as -0.5, so with
            // the upper bound of 10 the rows at 5, 7 and 10 pass.
            assertEquals("-.5", lower.getText());
            assertEquals(Arrays.asList("Apple pie", "apple", null, "Cherry"), names());
            ((CheckMenuItem) menu.getItems().get(1)).setSelected(false);
            menu.hide();
            // Clearing menu item 1 stops empty values from passing, which drops EMPTY.
            assertEquals(List.of("Apple pie", "apple", "Cherry"), names());
            reset(menu);
            assertEquals(5, dv.getItemCount());
        });
    }

    @Test
    void dateFilterKeepsAnInclusiveRange() throws Exception
    {
        fx(() ->
        {
            ContextMenu menu = openMenu(date);
            ((DatePicker) field(menu, 0)).setValue(LocalDate.of(2026, 1, 31));
            ((DatePicker) field(menu, 2)).setValue(LocalDate.of(2026, 2, 1));
            // Both bounds are inclusive: the rows dated exactly on the lower bound and on the
            // upper bound both pass, along with the null date.
            assertEquals(Arrays.asList("apple", null, "Cherry"), names());
            ((CheckMenuItem) menu.getItems().get(1)).setSelected(false);
            menu.hide();
            assertEquals(List.of("apple", "Cherry"), names());
            openMenu(date);
            reset(menu);
            assertEquals(5, dv.getItemCount());
        });
    }

    @Test
    void yesNoFilterAppliesWhenTheMenuCloses() throws Exception
    {
        fx(() ->
        {
            ContextMenu menu = openMenu(flag);
            ((CheckMenuItem) menu.getItems().get(0)).setSelected(false);
            // Clearing item 0 changes nothing while the menu is open; on hide, the two rows whose
            // flag is true are dropped.
            assertEquals(5, dv.getItemCount());
            menu.hide();
            assertEquals(Arrays.asList("apple", null, "Cherry"), names());
            openMenu(flag);
            ((CheckMenuItem) menu.getItems().get(2)).setSelected(false);
            menu.hide();
            assertEquals(List.of("apple", "Cherry"), names());
            openMenu(flag);
            reset(menu);
            assertEquals(5, dv.getItemCount());
        });
    }

    @Test
    void columnAndCustomFiltersMustAllAcceptARow() throws Exception
    {
        fx(() ->
        {
            ((TextField) field(openMenu(name), 0)).setText("a");
            ((TextField) field(openMenu(amount), 0)).setText("6");
            // Column filters must all accept a row: the name must contain 'a' regardless of case
            // and the amount must be at least 6, with null values passing both.
            assertEquals(Arrays.asList("Apple pie", "Banana", null), names());

            SimpleObjectProperty<Predicate<Row>> custom = new SimpleObjectProperty<>(r -> r.name() != null);
            // The custom filter is a property, so replacing its predicate refilters at once, as
            // the next check shows.
            dv.addCustomFilter(custom);
            assertEquals(List.of("Apple pie", "Banana"), names());
            custom.set(r -> !"Banana".equals(r.name()));
            assertEquals(Arrays.asList("Apple pie", null), names());

            TableColumn<Row, Boolean> own = new TableColumn<>("Own");
            own.setCellValueFactory(f -> new SimpleObjectProperty<>(f.getValue().flag()));
            dv.addColumn(own);
            // A column built outside createColumn needs a getter for its filter values; without
            // one, errorPaths shows that the call throws.
            dv.addColumnFilter(own, Row::flag);
            ContextMenu menu = openMenu(own);
            ((CheckMenuItem) menu.getItems().get(2)).setSelected(false);
            menu.hide();
            assertEquals(List.of("Apple pie"), names());

            TableColumn<Row, LocalDate> plain = dv.createColumn("Plain", false, Row::date);
            // A createColumn column needs no getter here, unlike own above.
            dv.addColumnFilter(plain);
            assertNotNull(plain.getContextMenu());
        });
    }

    @Test
    void filteredColumnCreatedOnAFilledTableGetsItsMenuAtOnce() throws Exception
    {
        fx(() ->
        {
            TableColumn<Row, String> late = dv.createColumn("Late", true, Row::name);
            ((TextField) field(openMenu(late), 0)).setText("Cherry");
            // The late column filters at once, and its null name passes, so EMPTY stays next to
            // Cherry.
            assertEquals(Arrays.asList(null, "Cherry"), names());
        });
    }

    @Test
    void countsAndSumsFollowTheFilter() throws Exception
    {
        fx(() ->
        {
            ContextMenu menu = openMenu(amount);
            ((CheckMenuItem) menu.getItems().get(1)).setSelected(false);
            // Empty amounts are excluded first, leaving 4 rows whose amounts sum to 42.
            menu.hide();
            var count = dv.getItemCountProperty();
            var countText = dv.getItemCountPropertyString();
            var sum = dv.getSumProperty(amount);
            var sumText = dv.getSumPropertyString(amount);
            assertEquals(4, count.get());
            assertEquals(new BigDecimal(42), sum.get());

            ((TextField) field(openMenu(amount), 0)).setText("6");
            // A lower bound of 6 drops apple: 42 - 5 = 37 over three rows, and the properties
            // fetched earlier follow without being fetched again.
            assertEquals(3, dv.getItemCount());
            assertEquals(3, count.get());
            assertEquals("3", countText.get());
            assertEquals(new BigDecimal(37), dv.getSum(amount));
            assertEquals(new BigDecimal(37), sum.get());
            assertEquals("37", sumText.get());
        });
    }

    @Test
    void selectionCountsAndSums() throws Exception
    {
        fx(() ->
        {
            dv.setMultipleSelection(true);
            // Indices 0 and 1 are Apple pie and apple, with amounts 10 + 5 = 15.
            view().getSelectionModel().selectIndices(0, 1);
            var count = dv.getItemCountSelectedProperty();
            var countText = dv.getItemCountSelectedPropertyString();
            var sum = dv.getSumSelectedProperty(amount);
            var sumText = dv.getSumSelectedPropertyString(amount);
            assertEquals(List.of(APPLE_PIE, APPLE), dv.getSelectedItems());
            assertEquals(new BigDecimal(15), sum.get());

            // In multiple mode, select adds index 4 to the selection, giving 15 + 7 = 22;
            // getSelectedItem returns the row selected last.
            view().getSelectionModel().select(4);
            assertEquals(CHERRY, dv.getSelectedItem());
            assertEquals(3, dv.getItemCountSelected());
            assertEquals(3, count.get());
            assertEquals("3", countText.get());
            assertEquals(new BigDecimal(22), dv.getSumSelected(amount));
            assertEquals(new BigDecimal(22), sum.get());
            assertEquals("22", sumText.get());

            dv.setMultipleSelection(false);
            // With single selection, selectIndices leaves only one row selected.
            view().getSelectionModel().selectIndices(0, 1);
            assertEquals(1, dv.getItemCountSelected());
        });
    }

    static void click(Node node, MouseButton button, int count)
    {
        // Builds a plain click whose button-down flag matches the button; a count of 2 makes it a
        // double-click.
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, button, count,
                false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY,
                true, false, true, null));
    }

    @Test
    void rowDoubleClickAndContextMenu() throws Exception
    {
        List<Row> clicked = new ArrayList<>();
        fx(() ->
        {
            dv.addRowContextMenuItem("Show", ev -> clicked.add(dv.getRowContextMenuCaller()));
            dv.setRowOnDoubleClick(ev -> clicked.add(null));
        });
        // The rows are looked up in a second fx call, after the first call's queued work has
        // finished.
        fx(() ->
        {
            dv.applyCss();
            dv.layout();
            @SuppressWarnings("unchecked")
            TableRow<Row> row = (TableRow<Row>) dv.lookupAll(".table-row-cell").stream()
                    .filter(n -> ((TableRow<?>) n).getItem() == BANANA).findFirst().orElseThrow();
            click(row, MouseButton.PRIMARY, 1);
            // A single primary click must not fire the double-click handler.
            assertTrue(clicked.isEmpty());
            click(row, MouseButton.PRIMARY, 2);
            assertEquals(Arrays.asList((Row) null), clicked);
            click(row, MouseButton.SECONDARY, 1);
            // A secondary click records the row as the menu caller before any item fires.
            assertEquals(BANANA, dv.getRowContextMenuCaller());
            row.getContextMenu().getItems().get(0).fire();
            assertEquals(Arrays.asList(null, BANANA), clicked);
        });
    }

    static MenuItem item(MenuButton button, String text)
    {
        return button.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    static void saveAs(MenuButton save, String text)
    {
        // The save button's first item is a submenu whose first entry holds a text field and a
        // button for saving under a new name.
        HBox newName = (HBox) ((CustomMenuItem) ((Menu) save.getItems().get(0)).getItems().get(0)).getContent();
        ((TextField) newName.getChildren().get(0)).setText(text);
        ((Button) newName.getChildren().get(1)).fire();
    }

    @Test
    void savedLayoutsRestoreOrderVisibilityAndWidth() throws Exception
    {
        double[] wide = new double[1];
        fx(() ->
        {
            dv.setSaveName("grid");
            MenuButton save = dv.getSaveButton(), load = dv.getLoadButton();
            view().getColumns().setAll(date, name, amount, flag);
            flag.setVisible(false);
            // resizeColumn takes a change in width, here widening the name column by 70.
            view().resizeColumn(name, 70);
            wide[0] = name.getWidth();
            saveAs(save, "wide");

            view().getColumns().setAll(name, amount, date, flag);
            flag.setVisible(true);
            view().resizeColumn(name, -70);
            // Loading restores the column order, visibility and width saved under that name.
            item(load, "wide").fire();
            assertEquals(List.of(date, name, amount, flag), view().getColumns());
            assertFalse(flag.isVisible());
            assertEquals(wide[0], name.getWidth());

            flag.setVisible(true);
            // Saving again under an existing name overwrites that layout, so the load list still
            // holds a single entry.
            item(save, "wide").fire();
            flag.setVisible(false);
            item(load, "wide").fire();
            assertTrue(flag.isVisible());
            assertEquals(1, load.getItems().size());
        });
        fx(() ->
        {
            // Setting the same save name on a fresh table restores the saved order and width;
            // table() has replaced the fields with this table's columns.
            DalteVia<Row> again = table();
            again.setSaveName("grid");
            assertEquals(List.of(date, name, amount, flag), view(again).getColumns());
            assertEquals(wide[0], name.getWidth());
            saveAs(again.getSaveButton(), "narrow");
            // This only looks the entry up, so it throws if the new name is not listed.
            item(again.getLoadButton(), "narrow");
        });
        String file = Files.readString(new File(System.getProperty("platform.settings.file")).toPath());
        // Keys are built from the save name, layout name, column name and setting, joined by dots.
        assertTrue(file.contains("grid.wide.Name.size") && file.contains("grid.narrow.Name.size"));
    }

    @Test
    void hidingEveryColumnShowsTheLastOneAgain() throws Exception
    {
        fx(() -> view().getColumns().forEach(c -> c.setVisible(false)));
        // The check runs in a later step than the hiding, and expects the last column in order to
        // be shown again.
        fx(() -> assertEquals(List.of(flag), view().getVisibleLeafColumns()));
    }

    @Test
    @SuppressWarnings("deprecation")
    void defaultHeaderControlsDriveTheFilters() throws Exception
    {
        fx(() ->
        {
            // The header gets a VBox with the title label first and then one HBox per given
            // column, whose third child is that column's filter field.
            dv.createDefaultHeader("Filters", name, amount);
            VBox header = (VBox) ((VBox) dv.getChildren().get(0)).getChildren().get(0);
            assertEquals("Filters", ((Label) header.getChildren().get(0)).getText());
            ((TextField) ((HBox) header.getChildren().get(1)).getChildren().get(2)).setText("apple");
            ((TextField) ((HBox) header.getChildren().get(2)).getChildren().get(2)).setText("6");
            assertEquals(Arrays.asList("Apple pie", null), names());
        });
    }

    @Test
    void labelsFollowTheDefaultLocale() throws Exception
    {
        Locale before = Locale.getDefault();
        try
        {
            fx(() ->
            {
                // For 'it' the English labels are expected.
                String[][] expected = { { "de", "speichern", "laden", "zurücksetzen" },
                        { "fr", "enregistrer", "charger", "annuler" }, { "it", "save", "load", "reset" } };
                for (String[] e : expected)
                {
                    Locale.setDefault(new Locale(e[0]));
                    DalteVia<Row> t = table();
                    assertEquals(e[1], t.getSaveButton().getText());
                    assertEquals(e[2], t.getLoadButton().getText());
                    // table() has replaced name with this table's column, so this is the new
                    // table's menu.
                    ContextMenu menu = name.getContextMenu();
                    assertEquals(e[3], menu.getItems().get(menu.getItems().size() - 1).getText());
                }
            });
        }
        finally
        {
            // The default locale is global, so it is restored for later tests even when an
            // assertion fails.
            Locale.setDefault(before);
        }
    }

    @Test
    void errorPaths() throws Exception
    {
        fx(() ->
        {
            TableColumn<Row, String> own = new TableColumn<>("Own");
            own.setCellValueFactory(f -> new SimpleStringProperty(f.getValue().name()));
            DalteVia<Row> t = table();
            t.addColumn(own);
            // A column with its own cell value factory and no getter is refused a filter.
            assertThrows(UnsupportedOperationException.class, () -> t.addColumnFilter(own));

            DalteVia<Row> u = table();
            // A filtered column whose value type has no matching filter kind, here StringBuilder,
            // is refused.
            assertThrows(UnsupportedOperationException.class, () -> u.createColumn("Builder", true, r -> new StringBuilder()));

            dv.setRowContextMenu(new ContextMenu());
            // Once a custom row context menu is set, addRowContextMenuItem refuses to add items to
            // it.
            assertThrows(UnsupportedOperationException.class, () -> dv.addRowContextMenuItem("Show", ev -> {}));

            dv.setSaveName("blank");
            MenuButton load = dv.getLoadButton();
            HBox newName = (HBox) ((CustomMenuItem) ((Menu) dv.getSaveButton().getItems().get(0)).getItems().get(0)).getContent();
            ((Button) newName.getChildren().get(1)).fire();
            // Saving with the name field left unset stores no layout, so the load list stays
            // empty.
            assertTrue(load.getItems().isEmpty());
        });
    }
}
