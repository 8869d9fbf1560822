/*
 * Lets tests on an ordinary thread drive JavaFX. start boots the toolkit at most once and keeps it
 * running after windows close. fx runs each callable on the FX thread and blocks until it
 * finishes. The static stage carries the last login window from one loadLogin call to the next.
 */
package com.melnevel.registrar.javafx;

import com.melnevel.registrar.javafx.controller.LoginController;
import com.melnevel.registrar.javafx.scene.LoginScene;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.stage.Stage;

/** Starts the FX toolkit once, runs code on the FX thread, loads the login screen as the start does. */
public final class FxTestSupport {

    /**
     * Replaced by each loadLogin; tests read it to reach the current scene.
     */
    public static Stage stage;
    private static boolean started;

    public static synchronized void start() throws InterruptedException {
        if (!started) {
            CountDownLatch latch = new CountDownLatch(1);
            // Platform.startup may be called only once per process, hence the started flag and the
            // synchronized method.
            Platform.startup(latch::countDown);
            // Without this, closing the last window would end the toolkit and later runLater tasks
            // would never run.
            Platform.setImplicitExit(false);
            latch.await();
            started = true;
        }
    }

    public static <T> T fx(Callable<T> callable) throws Exception {
        start();
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        try {
            // Waits at most 60 seconds, so a stuck FX task ends in a TimeoutException instead of
            // hanging the run.
            return task.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Rethrows the callable's own failure, so assertions made on the FX thread report
            // their real exception or AssertionError.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw (Error) e.getCause();
        }
    }

    /** Loads Login-alt.fxml into a shown LoginScene (closing the previous one) and returns its controller. */
    public static LoginController loadLogin() throws Exception {
        return fx(() -> {
            FXMLLoader loader = new FXMLLoader(FxTestSupport.class.getClassLoader().getResource("Login-alt.fxml"));
            Parent root = loader.load();
            if (stage != null) {
                stage.close();
            }
            stage = new Stage();
            stage.setScene(new LoginScene(root));
            stage.show();
            return loader.getController();
        });
    }
}
