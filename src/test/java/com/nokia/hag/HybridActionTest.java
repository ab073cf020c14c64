/*
 * Runs the plug-in's commands inside the running workbench and reads the error dialogs they open.
 */
package com.nokia.hag;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

class HybridActionTest {
	String message;

	@Test
	void hagMenuItemsRunTheirHandlers() {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		Menu menu = Arrays.stream(shell.getMenuBar().getItems()).filter(item -> item.getText().equals("HAG")).findFirst().get().getMenu();
		menu.notifyListeners(SWT.Show, null);
		assertEquals(List.of("Build", "Rebuild", "Preview"), Arrays.stream(menu.getItems()).map(MenuItem::getText).toList());
		for (MenuItem item : menu.getItems())
			assertTrue(run(() -> item.notifyListeners(SWT.Selection, null)).contains("could not locate HAG installation directory"));
	}

	// Runs the action, closing each error dialog that it opens, and returns the last one's message.
	String run(Runnable action) {
		Display display = Display.getCurrent();
		boolean[] running = {true};
		message = null;
		display.timerExec(500, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells())
					if (shell.getData() instanceof MessageDialog) {
						message = text(shell);
						shell.close();
					}
				if (running[0]) display.timerExec(500, this);
			}
		});
		action.run();
		running[0] = false;
		return message;
	}

	static String text(Control control) {
		String text = control instanceof Label label ? label.getText() : "";
		if (control instanceof Composite composite) for (Control child : composite.getChildren()) text += text(child);
		return text;
	}
}
