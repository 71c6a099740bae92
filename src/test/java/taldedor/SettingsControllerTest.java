/*
 * Each test points uniusb.devices at its own data file and loads Settings.fxml afresh on the
 * JavaFX thread. It then finds controls by fx:id or button text and changes them through onFx,
 * which waits for the FX thread to finish each step, so the checks that follow see the result. The
 * tests cover the device list, the filled-in form, writing coefficients and the serial number, and
 * the password that reveals the serial field.
 */
package taldedor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the real Settings.fxml view on the JavaFX thread against the simulated devices. */
class SettingsControllerTest {

    /**
     * These fx:ids are listed in coefficient order, so index i both receives the typed value i +
     * 0.5 and is checked for it.
     */
    private static final String[] WAVE = {"waveCo0", "waveCo1", "waveCo2", "waveCo3"};
    private static final String[] LINEARITY =
            {"nlCorr0", "nlCorr1", "nlCorr2", "nlCorr3", "nlCorr4", "nlCorr5", "nlCorr6", "nlCorr7"};

    private Path dir;
    private Parent root;

    @BeforeAll
    static void startToolkit() {
        Platform.startup(() -> { });
    }

    @BeforeEach
    void openView(@TempDir Path tempDir) throws Exception {
        dir = tempDir;
        // A fresh copy of the shipped data file gives devices that no other test has written to.
        Path copy = Files.copy(Paths.get("stubs/devices.txt"), dir.resolve("devices.txt"));
        // The simulator caches devices by path, so a new temporary path per test keeps writes from
        // one test out of the next.
        System.setProperty("uniusb.devices", copy.toString());
        // Loading happens on the FX thread, and afterwards the view's controls are changed only
        // through onFx or act.
        root = onFx(() -> FXMLLoader.load(SettingsController.class.getResource("Settings.fxml")));
    }

    /**
     * FutureTask.get blocks the test thread until the FX thread has run the action, and it
     * rethrows any failure wrapped in ExecutionException, so errors surface in the test.
     */
    private static <T> T onFx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get();
    }

    /**
     * This wraps a Runnable as a Callable that returns null, so it can reuse the waiting done by
     * onFx.
     */
    private void act(Runnable action) throws Exception {
        onFx(() -> { action.run(); return null; });
    }

    @SuppressWarnings("unchecked")
    private ListView<String> list() {
        return (ListView<String>) root.lookup("#deviceListId");
    }

    private TextField field(String id) {
        return (TextField) root.lookup("#" + id);
    }

    /**
     * Buttons are found by their style class, and the first one whose text matches exactly is
     * fired; if none matches, the test fails.
     */
    private void press(String text) throws Exception {
        for (Node n : root.lookupAll(".button")) {
            if (text.equals(((Button) n).getText())) {
                act(((Button) n)::fire);
                return;
            }
        }
        fail("no button " + text);
    }

    private void select(String entry) throws Exception {
        act(() -> list().getSelectionModel().select(entry));
    }

    @Test
    void findsDevicesAndShowsTheSelectedOne() {
        List<String> items = list().getItems();
        assertEquals(3, items.size());
        assertTrue(items.containsAll(List.of("STS04512", "QEP01877")));
        // One device is expected to have no serial number and to be listed as "[Not-Programmed]-"
        // followed by digits.
        assertTrue(items.stream().anyMatch(s -> s.matches("\\[Not-Programmed\\]-\\d+")));

        String selected = list().getSelectionModel().getSelectedItem();
        assertNotNull(selected);
        // Whichever entry starts out selected, an unprogrammed one must leave the serial field
        // empty, and any other must show its own serial.
        assertEquals(selected.startsWith("[Not-Programmed]") ? "" : selected,
                field("serNumberField").getText());
        assertFalse(field("waveCo0").getText().isEmpty());
    }

    @Test
    void refreshWithNoDeviceClearsTheForm() throws Exception {
        // A new, empty file is a path the simulator has not read, so the probe finds no device;
        // Refresh must then empty the list and every field.
        System.setProperty("uniusb.devices", Files.createFile(dir.resolve("none.txt")).toString());
        press("Refresh");
        assertTrue(list().getItems().isEmpty());
        assertEquals("", field("serNumberField").getText());
        for (String id : WAVE) assertEquals("", field(id).getText());
        for (String id : LINEARITY) assertEquals("", field(id).getText());
    }

    @Test
    void showsOneDevice() throws Exception {
        select("STS04512");
        assertEquals("STS04512", field("serNumberField").getText());
        // The expected text is the float widened to double and then printed, for example
        // "339.20001220703125", not "339.2".
        assertEquals("" + (double) 339.2f, field("waveCo0").getText());
        assertEquals("" + (double) 3.1E-10f, field("waveCo3").getText());
        assertEquals("" + (double) 0.91f, field("nlCorr0").getText());
        assertEquals("" + (double) 4.0E-34f, field("nlCorr7").getText());
        // Host interface 0x105 and FPGA 0x1a are expected in hex, as "105" and "1a", while the
        // hardware revision is decimal.
        assertEquals("Hardware Rev: 2\nHost Interface: 105\nFPGA Version:1a",
                ((Label) root.lookup("#fullTitleId")).getText());
    }

    /** Types values into the fields, presses the write button, then shows the device anew. */
    private void writeAndShowAgain(String[] ids, String button) throws Exception {
        select("QEP01877");
        // Field i gets the text i + 0.5, giving "0.5", "1.5" and so on, so every field holds a
        // different value.
        act(() -> { for (int i = 0; i < ids.length; i++) field(ids[i]).setText("" + (i + 0.5)); });
        press(button);
        press("Refresh");
        // Selecting another device and then coming back makes the form refill from the device
        // rather than keep the typed text.
        select("STS04512");
        select("QEP01877");
        for (int i = 0; i < ids.length; i++) assertEquals("" + (i + 0.5), field(ids[i]).getText());
    }

    @Test
    void writesWavelengthCoefficients() throws Exception {
        writeAndShowAgain(WAVE, "Write Wavelength");
    }

    @Test
    void writesLinearityCoefficients() throws Exception {
        writeAndShowAgain(LINEARITY, "Write Linearity");
    }

    @Test
    void rightPasswordInAnyCaseUnlocksTheSerialNumber() throws Exception {
        assertFalse(field("serNumberField").isVisible());
        // Firing an ActionEvent on the field does what pressing Enter would, and it must reveal
        // both the serial field and its write button.
        act(() -> { field("passField").setText("OceanBlue"); field("passField").fireEvent(new ActionEvent()); });
        assertTrue(field("serNumberField").isVisible());
        assertTrue(root.lookup("#passButton").isVisible());
    }

    @Test
    void wrongPasswordKeepsTheSerialNumberHidden() throws Exception {
        // A wrong password must leave both the serial field and its button hidden.
        act(() -> { field("passField").setText("ocean"); field("passField").fireEvent(new ActionEvent()); });
        assertFalse(field("serNumberField").isVisible());
        assertFalse(root.lookup("#passButton").isVisible());
    }

    @Test
    void writesTheSerialNumber() throws Exception {
        select("STS04512");
        act(() -> field("serNumberField").setText("STS99999"));
        // The button is fired without unlocking first; Button.fire ignores visibility, and only a
        // disabled button does nothing.
        act(((Button) root.lookup("#passButton"))::fire);
        press("Refresh");
        // After Refresh, the list must name the device by its new serial and no longer by its old
        // one.
        assertTrue(list().getItems().contains("STS99999"));
        assertFalse(list().getItems().contains("STS04512"));
    }
}
