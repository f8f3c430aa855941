package example;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;

import com.crashlytics.java.Crashlytics;
import com.crashlytics.tools.eclipse.workbench.WorkbenchPlugin;

/**
 * Plays the host application. Arguments: the settings URL, the API key and the data folder.
 * Each run ends in a real crash, which the next run reports and uploads.
 */
public class ExampleApp {

	public static void main(String[] args) throws InterruptedException {
		Crashlytics.getInstance().setListener(
				() -> System.out.println("ExampleApp: the previous run crashed"));
		Crashlytics.getInstance().setDebugMode(true);
		Crashlytics.startWithAPIKey(args[1], args[0], new File(args[2]), new ExampleApp(), "1.0");

		Crashlytics.setString("user", "alice");
		Crashlytics.setInt("documents_open", 3);
		Crashlytics.setBool("dark_theme", true);
		Crashlytics.log("Opened the main window");
		Crashlytics.log("ExampleApp", "Loaded 3 documents");

		Crashlytics.logException(new IllegalStateException("a handled problem"));
		WorkbenchPlugin.getDefault().handle(
				new StatusAdapter(new Status(IStatus.ERROR, "example", "The workbench reported an error")),
				StatusManager.LOG);

		Thread.sleep(3000);
		Crashlytics.getInstance().crash();
	}
}
