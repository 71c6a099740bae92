/*
 * Drives a settings screen that finds attached spectrometers over USB, shows one device's serial
 * number, wavelength coefficients, linearity coefficients and hardware versions, and writes edited
 * values back. probeDevices closes any devices already held, rebuilds the map from serial number
 * to device for three product IDs, fills the list, and shows the chosen device through
 * populateAll. The field current is shared state: a list selection changes it, and each write
 * handler opens its raw USB link and sends it the values parsed from the text fields. The serial
 * number field and its write button stay hidden until the password handler accepts the typed word.
 */
package taldedor;

import com.oceanoptics.uniusb.USB;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

/**
 * FXML Controller class for setting various parameters with the spectrometer.
 */
public class SettingsController implements Initializable {

    @FXML
    private ListView<String> deviceListId;

    @FXML
    private TextField passField;

    @FXML
    private Label fullTitleId;
    @FXML
    private TextField serNumberField;
    @FXML
    private TextField waveCo0, waveCo1, waveCo2, waveCo3;
    @FXML
    private TextField nlCorr0, nlCorr1, nlCorr2, nlCorr3,
            nlCorr4, nlCorr5, nlCorr6, nlCorr7;
    @FXML
    private Button passButton;

    private USB usb;
    private static final int OOI_VID = 0x2457; //Ocean Optics
    private static final int STS_PID = 0x4000; //STS
    private static final int QEPRO_PID = 0x4004; //QePro
    private static final int SPARK_PID = 0x4200; //Spark
    /**
     * Keys are serial numbers, or a numbered placeholder for devices whose serial is empty; the
     * whole map is replaced on each probe.
     */
    private Map<String, OBPDevices> devices = new HashMap<>();
    /**
     * Device the form shows and the write handlers send to; null when no device was found.
     */
    private OBPDevices current;
    private boolean pass = false;
    private static final String virgin = "[Not-Programmed]";
    /**
     * Gives each unprogrammed device a distinct key such as the placeholder followed by -1, then
     * -2; it is not reset on refresh, so the numbers keep rising.
     */
    private int virginCnt = 0;
    /**
     * Set once the selection listener is added, so later probes do not add it again.
     */
    private boolean listening = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // These stay hidden until OnPassWriteAction accepts the password.
        serNumberField.setVisible(false);
        passButton.setVisible(false);
        probeDevices();
    }

    /**
     * Gets handles for every device with the vendor ID and the given product ID, wraps each one in
     * its own OBPDevices on a fresh USB object, and files it by serial number. putIfAbsent keeps
     * the first device when two report the same serial. After the loop, current is the last device
     * found, or is left unchanged if none was found.
     */
    private void addDevices(int pid) {
        long[] ids = usb.probeDevices(OOI_VID, pid);
        OBPDevices dev = null;
        for (int i = 0; i < ids.length; i++) {
            dev = new OBPDevices(new USB(), ids[i]);
            String snum = dev.getSerialNumber();
            if ((snum.equals("")) || (snum.isEmpty())) {
                virginCnt++;
                //add NotProgrammed label so items don't overwrite
                devices.putIfAbsent(virgin + "-" + virginCnt, dev);
            } else {
                devices.putIfAbsent(dev.getSerialNumber(), dev);
            }
            current = dev;
        }
    }

    private void probeDevices() {
        usb = new USB();
        // Closes the devices from the previous probe before the map is replaced, so their handles
        // are released.
        for (OBPDevices d : devices.values()) {
            if (d.isOpen()) {
                d.close();
            }
        }
        current = null;

        devices = new HashMap<>();
        addDevices(STS_PID);
        addDevices(SPARK_PID);
        addDevices(QEPRO_PID);

        ObservableList<String> items = FXCollections.observableArrayList(devices.keySet());
        deviceListId.setItems(items);
        // With no device found, the fields are cleared and no listener is added.
        if (items.isEmpty()) {
            deflateAll();
            return;
        }
        deviceListId.getSelectionModel().selectLast();
        // The form shows the selected entry, not the last device probed.
        current = devices.get(deviceListId.getSelectionModel().getSelectedItem());
        // On a new selection, looks up the device by its key and redraws the form; picking the
        // same key again, compared ignoring case, does nothing. The listener is added once, on the
        // first probe that finds a device.
        if (!listening) {
            listening = true;
            deviceListId.getSelectionModel().selectedItemProperty()
                    .addListener((ObservableValue<? extends String> ov,
                            String oldVal, String newVal) -> {
                        System.out.println(newVal);
                        if (null == oldVal || (!oldVal.equalsIgnoreCase(newVal))) {
                            current = devices.get(newVal);
                            populateAll();
                        }

                    });
        }
        populateAll();
    }

    /**
     * Reads the serial number before opening the device, then indexes the coefficient arrays
     * directly, so it expects at least 4 wavelength values and 8 linearity values. Versions are
     * shown in hex, so 26 appears as "1a".
     */
    private void populateAll() {
        if (null == current) {
            return;
        }

        serNumberField.setText(current.getSerialNumber());
        current.open();

        double wls[] = current.getWavelengthCoeffs();
        waveCo0.setText("" + wls[0]);
        waveCo1.setText("" + wls[1]);
        waveCo2.setText("" + wls[2]);
        waveCo3.setText("" + wls[3]);

        StringBuilder sb = new StringBuilder("Hardware Rev: " + current.getHardwareRevision());
        sb.append("\nHost Interface: " + Integer.toHexString(current.getHostInterfaceVersion()));
        sb.append("\nFPGA Version:" + Integer.toHexString(current.getFPGAVersion()));
        fullTitleId.setText(sb.toString());
        double nlc[] = current.getLinearityCoeffs();
        nlCorr0.setText("" + nlc[0]);
        nlCorr1.setText("" + nlc[1]);
        nlCorr2.setText("" + nlc[2]);
        nlCorr3.setText("" + nlc[3]);
        nlCorr4.setText("" + nlc[4]);
        nlCorr5.setText("" + nlc[5]);
        nlCorr6.setText("" + nlc[6]);
        nlCorr7.setText("" + nlc[7]);

    }

    /**
     * Leaves the hardware text in fullTitleId as it was.
     */
    public void deflateAll() {
        serNumberField.clear();
        
        waveCo0.clear();
        waveCo1.clear();
        waveCo2.clear();
        waveCo3.clear();
        
        nlCorr0.clear();
        nlCorr1.clear();
        nlCorr2.clear();
        nlCorr3.clear();
        nlCorr4.clear();
        nlCorr5.clear();
        nlCorr6.clear();
        nlCorr7.clear();        
    }

    @FXML
    private void OnRefreshAction(ActionEvent event) {
        probeDevices();
    }

    @FXML
    private void OnADCWriteAction(ActionEvent event) {
        // Nothing is written when no device was found.
        if (null == current) {
            return;
        }
        // The raw USB link is opened before the fields are parsed; an IOException or a field that
        // is not a number is caught and logged.
        double nlCorr[] = new double[8];
        try {
            current.openRawUSB();
            nlCorr[0] = Double.parseDouble(nlCorr0.getText());
            nlCorr[1] = Double.parseDouble(nlCorr1.getText());
            nlCorr[2] = Double.parseDouble(nlCorr2.getText());
            nlCorr[3] = Double.parseDouble(nlCorr3.getText());
            nlCorr[4] = Double.parseDouble(nlCorr4.getText());
            nlCorr[5] = Double.parseDouble(nlCorr5.getText());
            nlCorr[6] = Double.parseDouble(nlCorr6.getText());
            nlCorr[7] = Double.parseDouble(nlCorr7.getText());

            current.writeLinearityCoeffs(nlCorr);
        } catch (IOException | NumberFormatException ex) {
            Logger.getLogger(SettingsController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @FXML
    private void OnWLWriteAction(ActionEvent event) {
        if (null == current) {
            return;
        }
        // The four coefficients go to the device as one array, in field order 0 to 3.
        double wlcal[] = new double[4];
        try {
            current.openRawUSB();
            wlcal[0] = Double.parseDouble(waveCo0.getText());
            wlcal[1] = Double.parseDouble(waveCo1.getText());
            wlcal[2] = Double.parseDouble(waveCo2.getText());
            wlcal[3] = Double.parseDouble(waveCo3.getText());
            current.writeWavelengthCoeffs(wlcal);
        } catch (IOException | NumberFormatException ex) {
            Logger.getLogger(SettingsController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @FXML
    private void OnSNWriteAction(ActionEvent event) {
        if (null == current) {
            return;
        }
        try {
            current.openRawUSB();
            // The list key for this device stays the same until the next refresh.
            current.writeSerNo(serNumberField.getText());
        } catch (IOException ex) {
            Logger.getLogger(SettingsController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @FXML
    private void OnPassWriteAction(ActionEvent event) {
        System.out.println("password..");
        // The match ignores case; a mismatch leaves both controls as they were.
        if (passField.getText().equalsIgnoreCase("oceanblue")) {
            serNumberField.setVisible(true);
            passButton.setVisible(true);
        }
    }

}
