/*
 * Builds a window around one DalteVia table of fruit records with four filterable columns. The
 * header holds save and load buttons for layouts stored under the save name "example". The
 * footer's two labels are bound to the row count and Amount sum of the filtered rows and of the
 * selected rows. A row context menu item and a row double-click each print the row to standard
 * output.
 */
package daltevia.example;

import daltevia.javafx.DalteVia;

import java.time.LocalDate;

import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Example program: one DalteVia in a window. Its main class does not extend Application, so it
 * starts from the class path.
 */
public final class DalteViaExample
{
    public record Fruit(String name, Integer amount, LocalDate harvested, Boolean organic) {}

    public static void main(String[] args)
    {
        // launch blocks until the JavaFX application exits.
        Application.launch(Window.class, args);
    }

    public static final class Window extends Application
    {
        @Override
        public void start(Stage stage)
        {
            DalteVia<Fruit> table = new DalteVia<>();
            table.createColumn("Name", true, Fruit::name);
            // The Amount column is kept so the footer bindings below can sum its values.
            TableColumn<Fruit, Integer> amount = table.createColumn("Amount", true, Fruit::amount);
            table.createColumn("Harvested", true, Fruit::harvested);
            table.createColumn("Organic", true, Fruit::organic);
            table.setItems(FXCollections.observableArrayList(
                    new Fruit("Apple", 12, LocalDate.of(2026, 9, 1), true),
                    new Fruit("Banana", 30, LocalDate.of(2026, 10, 15), false),
                    new Fruit("Cherry", 7, LocalDate.of(2026, 6, 20), true),
                    new Fruit("Pear", 9, LocalDate.of(2026, 8, 30), false),
                    new Fruit("Quince", 3, null, true)));

            // The save name becomes the prefix of the stored setting keys, as the test's
            // saved-layout case shows with keys such as grid.wide.Name.size.
            table.setSaveName("example");
            table.setHeader(new HBox(5, table.getSaveButton(), table.getLoadButton()));

            Label filtered = new Label();
            // Bindings.concat keeps the label text current as the filtered count and the Amount
            // sum change.
            filtered.textProperty().bind(Bindings.concat("Filtered: ", table.getItemCountPropertyString(),
                    " rows, amount ", table.getSumPropertyString(amount)));
            Label selected = new Label();
            selected.textProperty().bind(Bindings.concat("Selected: ", table.getItemCountSelectedPropertyString(),
                    " rows, amount ", table.getSumSelectedPropertyString(amount)));
            table.setFooter(new HBox(20, filtered, selected));

            table.setMultipleSelection(true);
            // getRowContextMenuCaller gives the row the menu was opened on, read when the item
            // fires.
            table.addRowContextMenuItem("Print", ev -> System.out.println("Context menu: " + table.getRowContextMenuCaller()));
            // The event source is the clicked TableRow, hence the cast to read its item.
            table.setRowOnDoubleClick(ev -> System.out.println("Double-click: " + ((TableRow<?>) ev.getSource()).getItem()));

            stage.setTitle("DalteVia example");
            stage.setScene(new Scene(table, 640, 400));
            stage.show();
        }
    }
}
