/*
 * Builds a popup menu that edits a filter for one table column and turns the current editor state
 * into a row predicate. The constructor picks one of four editors by the value class (String, any
 * Number subclass, LocalDate, Boolean) and throws for anything else. Each create method fills the
 * shared control fields (filterNode1/2, toggleGroup, checkm0-2), and the matching getPredicate
 * method later reads them, so a create method must have run first. Text and date listeners rebuild
 * the predicate on every edit, hiding the menu rebuilds it again, and each rebuild publishes it
 * through wrappedPredicate. Building a predicate also sets or clears a filter icon on the column
 * header.
 */
package daltevia.javafx;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * The predicates built here are raw and test whatever item func accepts; func turns that item into
 * the cell value, and the predicate is then stored as a Predicate<T> in wrappedPredicate.
 */
final class SplendidFilterMenu<T> extends ContextMenu {

    /**
     * Text that a number is typed from: a sign, digits, one point and an exponent, each of them
     * possibly not finished yet.
     */
    private static final String NUMBER_START = "[-+]?\\d*\\.?\\d*([eE][-+]?\\d*)?";

    /**
     * Chosen once in the constructor; the constructor and setPredicate both dispatch on it with
     * the same order of tests, so a new supported type must be added to both.
     */
    private final Class myClass;
    /**
     * Holds the single text field for String, the lower limit for Number (TextField) and LocalDate
     * (DatePicker), and stays null for Boolean.
     */
    private Node filterNode1;
    /**
     * Upper-limit control for Number and LocalDate; null for String and Boolean, which reset
     * checks before touching it.
     */
    private Node filterNode2;
    /**
     * Created only by the String menu; each radio item carries user data "0" to "3" for contains,
     * starts-with, exact and wildcard matching.
     */
    private ToggleGroup toggleGroup;
    /**
     * Created only by the Boolean menu, where it keeps rows whose value is true.
     */
    private CheckMenuItem checkm0;
    /**
     * Keeps false rows in the Boolean menu and means case sensitivity in the String menu; null for
     * Number and LocalDate.
     */
    private CheckMenuItem checkm1;
    /**
     * The keep-empty option, created by all four menus, so reset and every getPredicate method can
     * read it without a null check.
     */
    private CheckMenuItem checkm2;
    /**
     * Last predicate built, written by the listeners and by setPredicate before it is published.
     */
    private Predicate predicate;
    /**
     * Observable output of the menu; code outside this class reads the filter from it through
     * getWrappedPredicate.
     */
    private final ObjectProperty<Predicate<T>> wrappedPredicate;

    /**
     * Maps a row item to its cell value; the predicates cast the result to String, Number,
     * LocalDate or Boolean by menu type.
     */
    private final Function func;
    /**
     * Column whose header graphic shows whether a filter is active.
     */
    private final TableColumn<?, T> col;


    /**
     * Builds the controls for the value class; callers must pass a class from the four supported
     * kinds or construction fails before any handler is attached.
     */
    SplendidFilterMenu(Class myClass, Function func, TableColumn<?, T> col) {
        super();

        this.wrappedPredicate = new SimpleObjectProperty<>();
        this.myClass = myClass;
        this.func = func;
        this.col = col;


        // String and LocalDate are matched by exact class, while Number uses isAssignableFrom so
        // Integer, Double, BigDecimal and other subclasses all share the numeric editor.
        if (this.myClass.equals(String.class)) {
            createFilterMenuString();

        } else if (Number.class.isAssignableFrom(this.myClass)) {
            createFilterMenuNumber();

        } else if (this.myClass.equals(LocalDate.class)) {
            createFilterMenuLocalDate();

        } else if (this.myClass.equals(Boolean.class)) {
            createFilterMenuBoolean();

        } else {
            throw new UnsupportedOperationException("Type " + this.myClass.getName() + " is not supported yet!");
        }


        // The check and radio items have no listeners of their own, so changes to them only reach
        // wrappedPredicate when the menu hides (or the next text or date edit happens).
        this.setOnHiding(e -> setPredicate());
        this.setAutoFix(true);
        this.setAutoHide(true);
        this.setHideOnEscape(true);
    }


    ObjectProperty<Predicate<T>> getWrappedPredicate() {
        return wrappedPredicate;
    }


    /**
     * Rebuilds the predicate for the current control state; no else branch is needed because the
     * constructor already rejected every other class.
     */
    private void setPredicate() {

        if (this.myClass.equals(String.class)) {
            predicate = getPredicateString();

        } else if (Number.class.isAssignableFrom(this.myClass)) {
            predicate = getPredicateNumber();

        } else if (this.myClass.equals(LocalDate.class)) {
            predicate = getPredicateLocalDate();

        } else if (this.myClass.equals(Boolean.class)) {
            predicate = getPredicateBoolean();
        }

        // Republishes even when the filter did not change.
        wrappedPredicate.setValue(predicate);
    }


    @Deprecated
    HBox createBoundHeader(String header) {
        HBox stackLabel = new HBox();
        stackLabel.setSpacing(5);
        stackLabel.setAlignment(Pos.CENTER_LEFT);

        Label label = new Label(header);
        stackLabel.getChildren().add(label);

        Separator sep = new Separator(Orientation.VERTICAL);
        // invisible spacer sized once the label has been laid out, so the filter controls line up
        Platform.runLater(() -> sep.setPrefWidth(150 - label.getWidth()));
        sep.setVisible(false);
        stackLabel.getChildren().add(sep);

        if (this.myClass.equals(String.class)) {
            TextField tf = new TextField();
            TextField tf0Obs = (TextField) this.filterNode1;
            tf.setText(tf0Obs.getText());
            tf.textProperty().bindBidirectional(tf0Obs.textProperty());

            stackLabel.getChildren().add(tf);

        } else if (Number.class.isAssignableFrom(this.myClass)) {
            // The middle label reads "≤ x ≤" because both numeric limits are inclusive in
            // getPredicateNumber.
            Label mid = new Label("\u2264 x \u2264");
            TextField tf0 = new TextField();
            TextField tf1 = new TextField();
            tf0.setPrefWidth(75);
            tf1.setPrefWidth(75);

            TextField tf0Obs = (TextField) this.filterNode1;
            TextField tf1Obs = (TextField) this.filterNode2;

            tf0.setText(tf0Obs.getText());
            tf0.textProperty().bindBidirectional(tf0Obs.textProperty());

            tf1.setText(tf1Obs.getText());
            tf1.textProperty().bindBidirectional(tf1Obs.textProperty());

            stackLabel.getChildren().addAll(tf0, mid, tf1);

        } else if (this.myClass.equals(LocalDate.class)) {
            Label mid = new Label("\u2264 x \u2264");
            DatePicker dp0 = new DatePicker();
            DatePicker dp1 = new DatePicker();
            dp0.setPrefWidth(125);
            dp1.setPrefWidth(125);

            DatePicker dp0Obs = (DatePicker) this.filterNode1;
            DatePicker dp1Obs = (DatePicker) this.filterNode2;

            dp0.setValue(dp0Obs.getValue());
            dp1.setValue(dp1Obs.getValue());

            dp0.valueProperty().bindBidirectional(dp0Obs.valueProperty());
            dp1.valueProperty().bindBidirectional(dp1Obs.valueProperty());

            stackLabel.getChildren().addAll(dp0, mid, dp1);

        } else if (this.myClass.equals(Boolean.class)) {
            // Three check boxes mirror true, false and keep-empty, the same order as checkm0 to
            // checkm2.
            CheckBox cb0 = new CheckBox(Localization.dispTrue);
            CheckBox cb1 = new CheckBox(Localization.dispFalse);
            CheckBox cb2 = new CheckBox(Localization.dispKeepEmpty);

            cb0.selectedProperty().bindBidirectional(checkm0.selectedProperty());
            cb1.selectedProperty().bindBidirectional(checkm1.selectedProperty());
            cb2.selectedProperty().bindBidirectional(checkm2.selectedProperty());

            stackLabel.getChildren().addAll(cb0, cb1, cb2);
        }

        return stackLabel;
    }

    /**
     * Restores the starting state: keep-empty on, both Boolean options on, case sensitivity off,
     * match mode "0" and empty fields. The check items and toggle are set before the fields are
     * cleared, so the rebuild fired by clearing a non-empty field already sees the defaults; an
     * already empty field fires nothing, and the rebuild then comes from the menu hiding after the
     * reset item is clicked.
     */
    private void reset() {
        checkm2.setSelected(true);

        // checkm1 without checkm0 is the case-sensitivity option of the string filter
        if (checkm1 != null) {
            // Both items exist only in the Boolean menu, where showing true and false is the
            // default.
            if (checkm0 != null) {
                checkm0.setSelected(true);
                checkm1.setSelected(true);
            } else {
                checkm1.setSelected(false);
            }
        }

        // Present only in the String menu; every toggle there has user data, so the equals call
        // cannot meet null.
        if (toggleGroup != null) {
            for (Toggle toggle : toggleGroup.getToggles()) {
                if (toggle.getUserData().equals("0")) {
                    toggleGroup.selectToggle(toggle);
                    break;
                }
            }
        }

        // A field is either a TextField (String, Number) or a DatePicker (LocalDate); clearing it
        // fires that control's listener if the value changes.
        if (filterNode1 != null) {
            if (filterNode1 instanceof TextField) {
                ((TextField) filterNode1).clear();
            } else {
                ((DatePicker) filterNode1).setValue(null);
            }
        }

        if (filterNode2 != null) {
            if (filterNode2 instanceof TextField) {
                ((TextField) filterNode2).clear();
            } else {
                ((DatePicker) filterNode2).setValue(null);
            }
        }
    }


    /**
     * Shows one text field plus an options submenu with case sensitivity, keep-empty and the four
     * match modes. Only the text field rebuilds the predicate at once; option changes wait for the
     * menu to hide.
     */
    private SplendidFilterMenu createFilterMenuString() {
        TextField tf0 = new TextField();
        // Each keystroke produces and publishes a new predicate, so the table filters while the
        // user types.
        tf0.textProperty().addListener((ov, oldVal, newVal) -> {
            predicate = getPredicateString();
            wrappedPredicate.setValue(predicate);
        });
        filterNode1 = tf0;

        toggleGroup = new ToggleGroup();
        RadioMenuItem chk0 = new RadioMenuItem(Localization.matchAny);
        RadioMenuItem chk1 = new RadioMenuItem(Localization.matchBegin);
        RadioMenuItem chk2 = new RadioMenuItem(Localization.matchExact);
        RadioMenuItem chk3 = new RadioMenuItem(Localization.matchPattern);

        chk0.setToggleGroup(toggleGroup);
        chk0.setUserData("0");
        // Starting with a selected toggle keeps getSelectedToggle from returning null when
        // getPredicateString reads it.
        chk0.setSelected(true);
        chk1.setToggleGroup(toggleGroup);
        chk1.setUserData("1");
        chk2.setToggleGroup(toggleGroup);
        chk2.setUserData("2");
        chk3.setToggleGroup(toggleGroup);
        chk3.setUserData("3");

        checkm1 = new CheckMenuItem(Localization.dispCaseSensitive);
        checkm2 = new CheckMenuItem(Localization.dispKeepEmpty);
        checkm2.setSelected(true);

        MenuItem removeFilter = new MenuItem(Localization.dispReset);
        removeFilter.setOnAction(e -> reset());

        Menu options = new Menu(Localization.dispOptions);
        options.getItems().addAll(checkm1, checkm2, new SeparatorMenuItem(), chk0, chk1, chk2, chk3);

        // hideOnClick is off so clicking into the text field does not close the menu.
        CustomMenuItem wrappedMenuItem = new CustomMenuItem(filterNode1);
        wrappedMenuItem.hideOnClickProperty().set(false);
        this.getItems().addAll(wrappedMenuItem, options, new SeparatorMenuItem(), removeFilter);

        return this;
    }


    /**
     * Chooses among three cases: empty text, one term, or several terms. For each match mode, a
     * null cell value raises NullPointerException and yields the keep-empty setting.
     * IllegalArgumentException from func, or from an invalid wildcard pattern, yields false.
     */
    private Predicate getPredicateString() {
        Predicate predicate;

        boolean showNull = checkm2.isSelected();
        boolean caseSens = checkm1.isSelected();
        String obsFilter = ((TextField) filterNode1).getText();
        String toggle = (String) toggleGroup.getSelectedToggle().getUserData();

        // several filter terms separated by "; " are matched as alternatives
        String[] arrFilter = caseSens ? obsFilter.split("; ") : obsFilter.toLowerCase().split("; ");


        // With no text the icon is cleared first and shown again only if keep-empty is off, since
        // that alone still hides rows.
        if (obsFilter.isEmpty()) {
            hideIcon();

            if (showNull) {
                predicate = x -> true;
            } else {
                showIcon();

                // A null value throws on isEmpty and returns false, so both null and "" are
                // dropped.
                predicate = x -> {
                    try {
                        return !((String) func.apply(x)).isEmpty();
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return false;
                    }
                };
            }


        } else if (arrFilter.length < 2) {
            // One term, so obsFilter is tested directly instead of looping over arrFilter.
            showIcon();

            if (caseSens) {
                switch (toggle) {
                    case "0" -> {
                        predicate = x -> {
                            try {
                                return ((String) func.apply(x)).contains(obsFilter);
                            } catch (IllegalArgumentException e) {
                                return false;
                            } catch (NullPointerException e) {
                                // Reached when the cell value is null, so keep-empty decides
                                // whether the row stays.
                                return showNull;
                            }
                        };
                    }
                    case "1" -> {
                        predicate = x -> {
                            try {
                                return ((String) func.apply(x)).startsWith(obsFilter);
                            } catch (IllegalArgumentException e) {
                                return false;
                            } catch (NullPointerException e) {
                                return showNull;
                            }
                        };
                    }
                    case "2" -> {
                        predicate = x -> {
                            try {
                                return ((String) func.apply(x)).equals(obsFilter);
                            } catch (IllegalArgumentException e) {
                                return false;
                            } catch (NullPointerException e) {
                                return showNull;
                            }
                        };
                    }
                    case "3" -> {
                        // "?" becomes ".?" and "*" becomes ".*?", and every other character keeps
                        // its regex meaning. "a*c" becomes "a.*?c", and matches needs the whole
                        // value to fit, so "abc" and "ac" pass while "abcd" fails. A malformed
                        // pattern throws PatternSyntaxException, an IllegalArgumentException, and
                        // the row is dropped.
                        String pattern = obsFilter.replace("?", ".?").replace("*", ".*?");

                        predicate = x -> {
                            try {
                                return ((String) func.apply(x)).matches(pattern);
                            } catch (IllegalArgumentException e) {
                                return false;
                            } catch (NullPointerException e) {
                                return showNull;
                            }
                        };
                    }
                    default -> predicate = x -> true;
                }
            } else {

                // Lowered once here so each test only lowers the cell value.
                String loweredObs = obsFilter.toLowerCase();
                switch (toggle) {
                    case "0" -> {
                        predicate = x -> {
                            try {
                                return ((String) func.apply(x)).toLowerCase().contains(loweredObs);
                            } catch (IllegalArgumentException e) {
                                return false;
                            } catch (NullPointerException e) {
                                return showNull;
                            }
                        };
                    }
                    case "1" -> {
                        predicate = x -> {
                            try {
                                return ((String) func.apply(x)).toLowerCase().startsWith(loweredObs);
                            } catch (IllegalArgumentException e) {
                                return false;
                            } catch (NullPointerException e) {
                                return showNull;
                            }
                        };
                    }
                    case "2" -> {
                        predicate = x -> {
                            try {
                                // equalsIgnoreCase gives the same result as comparing both sides
                                // lowered, as the other modes do.
                                return ((String) func.apply(x)).equalsIgnoreCase(loweredObs);
                            } catch (IllegalArgumentException e) {
                                return false;
                            } catch (NullPointerException e) {
                                return showNull;
                            }
                        };
                    }
                    case "3" -> {
                        // Translated first and lowered after, so the result matches the lowered
                        // cell value.
                        String pattern = obsFilter.replace("?", ".?").replace("*", ".*?").toLowerCase();

                        predicate = x -> {
                            try {
                                return ((String) func.apply(x)).toLowerCase().matches(pattern);
                            } catch (IllegalArgumentException e) {
                                return false;
                            } catch (NullPointerException e) {
                                return showNull;
                            }
                        };
                    }
                    default -> predicate = x -> true;
                }
            }
        } else {
            // Several terms are alternatives: a row passes if any one term matches, and none
            // matching gives false.
            if (caseSens) {
                showIcon();

                switch (toggle) {
                    case "0" -> {

                        // With "ab; cd" in contains mode, "xcdx" passes on the second term and
                        // "xyz" fails both.
                        predicate = x -> {
                            try {
                                String actual = (String) func.apply(x);
                                for (String s : arrFilter) {
                                    if (actual.contains(s)) {
                                        return true;
                                    }
                                }
                                return false;
                            } catch (IllegalArgumentException e) {
                                return false;
                            } catch (NullPointerException e) {
                                return showNull;
                            }
                        };
                    }
                    case "1" -> {
                        predicate = x -> {
                            try {
                                String actual = (String) func.apply(x);
                                for (String s : arrFilter) {
                                    if (actual.startsWith(s)) {
                                        return true;
                                    }
                                }
                                return false;
                            } catch (IllegalArgumentException e) {
                                return false;
                            } catch (NullPointerException e) {
                                return showNull;
                            }
                        };
                    }
                    case "2" -> {
                        predicate = x -> {
                            try {
                                String actual = (String) func.apply(x);
                                for (String s : arrFilter) {
                                    if (actual.equals(s)) {
                                        return true;
                                    }
                                }
                                return false;
                            } catch (IllegalArgumentException e) {
                                return false;
                            } catch (NullPointerException e) {
                                return showNull;
                            }
                        };
                    }
                    case "3" -> {
                        // Patterns are translated once when the predicate is built, not on every
                        // row.
                        String[] arrPattern = new String[arrFilter.length];
                        for (int i = 0; i < arrFilter.length; i++) {
                            arrPattern[i] = arrFilter[i].replace("?", ".?").replace("*", ".*?");
                        }

                        predicate = x -> {
                            try {
                                String actual = (String) func.apply(x);
                                for (String s : arrPattern) {
                                    if (actual.matches(s)) {
                                        return true;
                                    }
                                }
                                return false;
                            } catch (IllegalArgumentException e) {
                                return false;
                            } catch (NullPointerException e) {
                                return showNull;
                            }
                        };
                    }
                    default -> predicate = x -> true;
                }
            } else {

                // arrFilter was already lowered when split, so only the cell value needs lowering
                // here.
                showIcon();

                switch (toggle) {
                    case "0" -> {
                        predicate = x -> {
                            try {
                                String actual = ((String) func.apply(x)).toLowerCase();
                                for (String s : arrFilter) {
                                    if (actual.contains(s)) {
                                        return true;
                                    }
                                }
                                return false;
                            } catch (IllegalArgumentException e) {
                                return false;
                            } catch (NullPointerException e) {
                                return showNull;
                            }
                        };
                    }
                    case "1" -> {
                        predicate = x -> {
                            try {
                                String actual = ((String) func.apply(x)).toLowerCase();
                                for (String s : arrFilter) {
                                    if (actual.startsWith(s)) {
                                        return true;
                                    }
                                }
                                return false;
                            } catch (IllegalArgumentException e) {
                                return false;
                            } catch (NullPointerException e) {
                                return showNull;
                            }
                        };
                    }
                    case "2" -> {
                        predicate = x -> {
                            try {
                                String actual = ((String) func.apply(x)).toLowerCase();
                                for (String s : arrFilter) {
                                    if (actual.equals(s)) {
                                        return true;
                                    }
                                }
                                return false;
                            } catch (IllegalArgumentException e) {
                                return false;
                            } catch (NullPointerException e) {
                                return showNull;
                            }
                        };
                    }
                    case "3" -> {
                        String[] arrPattern = new String[arrFilter.length];
                        for (int i = 0; i < arrFilter.length; i++) {
                            // These terms are already lower case, so the patterns compare against
                            // the lowered cell value.
                            arrPattern[i] = arrFilter[i].replace("?", ".?").replace("*", ".*?");
                        }

                        predicate = x -> {
                            try {
                                String actual = ((String) func.apply(x)).toLowerCase();
                                for (String s : arrPattern) {
                                    if (actual.matches(s)) {
                                        return true;
                                    }
                                }
                                return false;
                            } catch (IllegalArgumentException e) {
                                return false;
                            } catch (NullPointerException e) {
                                return showNull;
                            }
                        };
                    }
                    default -> predicate = x -> true;
                }
            }

        }

        return predicate;
    }


    /**
     * Builds lower and upper text fields with the inclusive-range label between them, plus
     * keep-empty and reset. Either field's listener rebuilds the predicate from both fields.
     */
    private SplendidFilterMenu createFilterMenuNumber() {
        TextField tf0 = new TextField();
        tf0.setPrefWidth(75);
        tf0.textProperty().addListener((ov, oldVal, newVal) -> {
            predicate = getPredicateNumber();
            wrappedPredicate.setValue(predicate);
        });
        filterNode1 = tf0;

        TextField tf1 = new TextField();
        tf1.setPrefWidth(75);
        tf1.textProperty().addListener((ov, oldVal, newVal) -> {
            predicate = getPredicateNumber();
            wrappedPredicate.setValue(predicate);
        });
        filterNode2 = tf1;

        checkm2 = new CheckMenuItem(Localization.dispKeepEmpty);
        checkm2.setSelected(true);

        Label mid = new Label("\u2264 x \u2264");

        MenuItem removeFilter = new MenuItem(Localization.dispReset);
        removeFilter.setOnAction(e -> reset());

        HBox stackLabels = new HBox(filterNode1, mid, filterNode2);
        stackLabels.setAlignment(Pos.CENTER_LEFT);
        stackLabels.setSpacing(5.0);

        CustomMenuItem wrappedMenuItem = new CustomMenuItem(stackLabels);
        wrappedMenuItem.hideOnClickProperty().set(false);
        // Keep-empty sits directly in the menu because there are no match modes to group with it.
        this.getItems().addAll(wrappedMenuItem, checkm2, new SeparatorMenuItem(), removeFilter);

        return this;
    }


    /**
     * Parses both fields into optional BigDecimal limits and picks one of four cases: no limit,
     * lower only, upper only, or both. A null cell value takes the keep-empty setting.
     */
    private Predicate getPredicateNumber() {
        Predicate predicate;

        boolean showNull = checkm2.isSelected();
        BigDecimal lowerLim = null;
        BigDecimal upperLim = null;

        // Text that cannot be parsed, including an empty field or a lone "-" or ".", leaves the
        // limit null. Text that cannot become a number by typing on also clears the field.
        // Clearing fires the text listener again, and the recursion stops because an empty field
        // is not cleared.
        try {
            lowerLim = new BigDecimal(((TextField) filterNode1).getText());
        } catch (NumberFormatException e) {
            // "1e" does not parse yet but fits NUMBER_START, so it is kept for further typing;
            // "1x" or " 5" cannot become a number and the field is emptied.
            if (!((TextField) filterNode1).getText().matches(NUMBER_START))
                ((TextField) filterNode1).clear();
        }

        try {
            upperLim = new BigDecimal(((TextField) filterNode2).getText());
        } catch (NumberFormatException e) {
            if (!((TextField) filterNode2).getText().matches(NUMBER_START))
                ((TextField) filterNode2).clear();
        }


        // The lambdas need effectively final copies because lowerLim and upperLim are assigned
        // inside the try blocks.
        final BigDecimal fLowerLim = lowerLim;
        final BigDecimal fUpperLim = upperLim;


        // With neither limit, keep-empty alone decides whether the filter does anything.
        if (lowerLim == null && upperLim == null) {

            if (showNull) {
                hideIcon();
                predicate = every -> true;

            } else {
                showIcon();
                predicate = x -> {
                    try {
                        // Null is tested by comparison here because nothing is dereferenced that
                        // would throw.
                        return func.apply(x) != null;
                    } catch (IllegalArgumentException e) {
                        return false;
                    }
                };
            }


        } else if (lowerLim != null && upperLim == null) {
            showIcon();
            predicate = x -> {
                try {
                    // The value goes through toString into BigDecimal so any Number subclass
                    // compares exactly against the typed limit; Double 2.5 becomes 2.5, which is ≥
                    // a limit of 2. NaN or Infinity text cannot be parsed, and the
                    // NumberFormatException, an IllegalArgumentException, drops the row. A null
                    // value throws NullPointerException on toString.
                    return new BigDecimal(((Number) func.apply(x)).toString()).compareTo(fLowerLim) >= 0;
                } catch (IllegalArgumentException e) {
                    return false;
                } catch (NullPointerException e) {
                    return showNull;
                }
            };
        } else if (lowerLim == null) {
            showIcon();
            predicate = x -> {
                try {
                    return new BigDecimal(((Number) func.apply(x)).toString()).compareTo(fUpperLim) <= 0;
                } catch (IllegalArgumentException e) {
                    return false;
                } catch (NullPointerException e) {
                    return showNull;
                }
            };
        } else {
            showIcon();
            predicate = x -> {
                try {
                    BigDecimal ele = new BigDecimal(((Number) func.apply(x)).toString());
                    // Both bounds are inclusive; with lower 5 and upper 3 no value can pass.
                    return ele.compareTo(fLowerLim) >= 0 && ele.compareTo(fUpperLim) <= 0;
                } catch (IllegalArgumentException e) {
                    return false;
                } catch (NullPointerException e) {
                    return showNull;
                }
            };
        }

        return predicate;
    }


    /**
     * Same layout as the numeric menu, with date pickers instead of text fields; a picked or
     * cleared date fires the value listener.
     */
    private SplendidFilterMenu createFilterMenuLocalDate() {
        DatePicker dp0 = new DatePicker();
        dp0.setPrefWidth(125);
        dp0.valueProperty().addListener((ov, oldVal, newVal) -> {
            predicate = getPredicateLocalDate();
            wrappedPredicate.setValue(predicate);
        });
        filterNode1 = dp0;

        DatePicker dp1 = new DatePicker();
        dp1.setPrefWidth(125);
        dp1.valueProperty().addListener((ov, oldVal, newVal) -> {
            predicate = getPredicateLocalDate();
            wrappedPredicate.setValue(predicate);
        });
        filterNode2 = dp1;

        checkm2 = new CheckMenuItem(Localization.dispKeepEmpty);
        checkm2.setSelected(true);

        Label mid = new Label("\u2264 x \u2264");

        MenuItem removeFilter = new MenuItem(Localization.dispReset);
        removeFilter.setOnAction(e -> reset());

        HBox stackLabels = new HBox(filterNode1, mid, filterNode2);
        stackLabels.setAlignment(Pos.CENTER_LEFT);
        stackLabels.setSpacing(5.0);

        CustomMenuItem wrappedMenuItem = new CustomMenuItem(stackLabels);
        wrappedMenuItem.hideOnClickProperty().set(false);
        this.getItems().addAll(wrappedMenuItem, checkm2, new SeparatorMenuItem(), removeFilter);

        return this;
    }


    /**
     * The pickers already hold LocalDate values, so no parsing is needed and the limits are
     * captured directly. The four cases and the keep-empty handling follow getPredicateNumber.
     */
    private Predicate getPredicateLocalDate() {
        Predicate predicate;

        boolean showNull = checkm2.isSelected();

        LocalDate lowerLim = ((DatePicker) filterNode1).getValue();
        LocalDate upperLim = ((DatePicker) filterNode2).getValue();


        if (lowerLim == null && upperLim == null) {

            if (showNull) {
                hideIcon();
                predicate = everything -> true;
            } else {
                showIcon();
                predicate = x -> {
                    try {
                        return func.apply(x) != null;
                    } catch (IllegalArgumentException e) {
                        return false;
                    }
                };
            }

        } else if (lowerLim != null && upperLim == null) {
            showIcon();
            predicate = x -> {
                try {
                    // Not after the value means value ≥ limit, so the limit date itself passes; a
                    // null value makes isAfter throw NullPointerException, which routes to
                    // keep-empty.
                    return !lowerLim.isAfter((LocalDate) func.apply(x));
                } catch (IllegalArgumentException e) {
                    return false;
                } catch (NullPointerException e) {
                    return showNull;
                }
            };
        } else if (lowerLim == null) {
            showIcon();
            predicate = x -> {
                try {
                    // Not before the value means value ≤ upper limit, again inclusive.
                    return !upperLim.isBefore((LocalDate) func.apply(x));
                } catch (IllegalArgumentException e) {
                    return false;
                } catch (NullPointerException e) {
                    return showNull;
                }
            };
        } else {
            showIcon();
            predicate = x -> {
                try {
                    LocalDate ele = (LocalDate) func.apply(x);
                    // A null cell value throws on the first call, before either comparison.
                    return !ele.isBefore(lowerLim) && !ele.isAfter(upperLim);
                } catch (IllegalArgumentException e) {
                    return false;
                } catch (NullPointerException e) {
                    return showNull;
                }
            };
        }

        return predicate;
    }


    /**
     * All three options start on, the state in which getPredicateBoolean passes every row and
     * shows no icon.
     */
    private SplendidFilterMenu createFilterMenuBoolean() {
        checkm0 = new CheckMenuItem(Localization.dispTrue);
        checkm0.setSelected(true);
        checkm1 = new CheckMenuItem(Localization.dispFalse);
        checkm1.setSelected(true);
        checkm2 = new CheckMenuItem(Localization.dispKeepEmpty);
        checkm2.setSelected(true);

        MenuItem removeFilter = new MenuItem(Localization.dispReset);
        removeFilter.setOnAction(e -> reset());

        this.getItems().addAll(checkm0, checkm1, checkm2, new SeparatorMenuItem(), removeFilter);

        return this;
    }


    /**
     * When all three options are on, everything passes and the icon is cleared. Otherwise each
     * value picks its own option: true reads checkm0, false reads checkm1 and null reads checkm2.
     * With only "true" checked, true rows stay and false and null rows are dropped.
     */
    private Predicate getPredicateBoolean() {
        Predicate predicate;

        boolean chk0 = checkm0.isSelected();
        boolean chk1 = checkm1.isSelected();
        boolean chk2 = checkm2.isSelected();


        if (chk0 && chk1 && chk2) {
            hideIcon();
            predicate = ele -> true;
        } else {
            showIcon();

            predicate = x -> {
                try {
                    // Unboxing a null value throws NullPointerException, which is how null rows
                    // reach the keep-empty result.
                    if (!(Boolean) func.apply(x)) {
                        return chk1;
                    } else {
                        return chk0;
                    }
                } catch (IllegalArgumentException e) {
                    return false;
                } catch (NullPointerException e) {
                    return chk2;
                }
            };
        }

        return predicate;
    }

    /**
     * Loads filterSet.png from this class's package on every call; if that resource is absent,
     * getResource gives null and toExternalForm throws out of the getPredicate method that called
     * it.
     */
    private void showIcon() {
        Image image = new Image(this.getClass().getResource("filterSet.png").toExternalForm());
        col.setGraphic(new ImageView(image));
    }

    private void hideIcon() {
        // Clears whatever graphic the header has, not only one set by showIcon.
        col.setGraphic(null);
    }
}
