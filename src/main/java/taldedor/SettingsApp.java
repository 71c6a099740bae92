/*
 * Starts the program: loads the Settings view, whose controller probes the attached devices, and
 * shows it on the primary stage.
 */
package taldedor;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class SettingsApp extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("Settings.fxml"));
        stage.setTitle("Spectrometer Settings");
        stage.setScene(new Scene(root));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
