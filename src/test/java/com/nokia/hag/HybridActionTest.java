/*
 * Picks the plug-in's HAG menu items in the running workbench, with the stand-ins from stubs/ on
 * the PATH, and checks what the HAG.exe stand-in records or the error dialog that opens.
 */
package com.nokia.hag;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.*;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Before each test, the registry file is pointed at an install directory next to it, and HAG.exe
 * there is relinked to stubs/HAG.exe. An editor on index.html in project "app" is then opened.
 * Tests drive the HAG menu purely through SWT events. They check either the log named by HAG_LOG
 * or the dialog text that run captures into the shared message field.
 */
class HybridActionTest {
	Path registry = Path.of(System.getenv("REG_FILE")), install = registry.resolveSibling("hag"), hag = Path.of(install + "\\HAG.exe"), log = Path.of(System.getenv("HAG_LOG"));
	IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("app");
	String message;

	@BeforeEach
	void setUp() throws Exception {
		// The key, value name and value are separated by "|", so Install_Dir resolves to the
		// install directory.
		Files.writeString(registry, "HKLM\\Software\\Nokia\\Hybrid Application Generator|Install_Dir|" + install);
		Files.createDirectories(install);
		// createSymbolicLink throws if the link already exists, and the failure test deletes it,
		// so it is cleared and recreated every time.
		Files.deleteIfExists(hag);
		Files.createSymbolicLink(hag, Path.of("stubs/HAG.exe").toAbsolutePath());
		Files.deleteIfExists(log);
		IFile file = project.getFile("index.html");
		// The workspace persists between tests, so the project and its empty file are created
		// once.
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			file.create(new ByteArrayInputStream(new byte[0]), true, null);
		}
		IDE.openEditor(page, file);
	}

	@Test
	void menuItemsLaunchHagInItsDirectoryOnTheEditorsProject() throws Exception {
		assertEquals(List.of("Build", "Rebuild", "Preview"), Arrays.stream(hagMenu()).map(MenuItem::getText).toList());
		for (MenuItem item : hagMenu()) {
			Files.deleteIfExists(log);
			run(item);
			// The launched process may write the log after selection returns, so this polls for a
			// non-empty log for up to 50 × 100 ms = 5 s.
			for (int i = 0; i < 50 && !(Files.exists(log) && Files.size(log) > 0); i++) Thread.sleep(100);
			// For example, Rebuild must record --mode=rebuild, the quoted project location, and
			// cwd set to the install directory.
			assertEquals("--mode=" + item.getText().toLowerCase() + " \"" + project.getLocation() + "\" cwd=" + install, Files.readString(log).trim());
		}
	}

	@Test
	void failuresShowErrorDialogsAndLaunchNothing() throws Exception {
		// With no active editor there is no project, which produces the first error.
		page.closeAllEditors(false);
		assertTrue(run(hagMenu()[0]).contains("Error when launching"));
		// Each step removes one more prerequisite, so each later error is reached only past the
		// earlier checks.
		Files.delete(hag);
		assertTrue(run(hagMenu()[0]).contains("could not find HAG.exe"));
		Files.writeString(registry, "");
		assertTrue(run(hagMenu()[0]).contains("could not locate HAG installation directory"));
		// The log was deleted in setUp, so any launch would have recreated it.
		assertFalse(Files.exists(log));
	}

	MenuItem[] hagMenu() {
		Menu menu = Arrays.stream(page.getWorkbenchWindow().getShell().getMenuBar().getItems()).filter(item -> item.getText().equals("HAG")).findFirst().get().getMenu();
		// Sends Show so that menus filled when shown have their items.
		menu.notifyListeners(SWT.Show, null);
		return menu.getItems();
	}

	// Selects the item, closing each error dialog that it opens, and returns the last one's message.
	String run(MenuItem item) {
		Display display = Display.getCurrent();
		// A null result means no dialog opened.
		message = null;
		Runnable closer = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells())
					if (shell.getData() instanceof MessageDialog) {
						message = text(shell);
						shell.close();
					}
				// Reschedules itself, so every dialog the selection opens is closed.
				display.timerExec(500, this);
			}
		};
		display.timerExec(500, closer);
		item.notifyListeners(SWT.Selection, null);
		// A delay of -1 cancels the pending timer.
		display.timerExec(-1, closer);
		return message;
	}

	/**
	 * Concatenates every label's text depth-first.
	 */
	static String text(Control control) {
		String text = control instanceof Label label ? label.getText() : "";
		if (control instanceof Composite composite) for (Control child : composite.getChildren()) text += text(child);
		return text;
	}
}
