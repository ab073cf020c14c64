/*
 * Launches the external HAG.exe tool on the project of the active editor, using a mode string
 * given by each command handler. The constructor captures the active workbench window and calls
 * run at once, so each construction is one launch attempt. run reads the install directory from
 * the Windows registry through a reg query process, whose output an InputReader thread collects.
 * It then checks that HAG.exe exists there and starts it on the project location. Failures along
 * this path are reported in error dialogs on the captured window's shell.
 */
package com.nokia.hag;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class HybridAction {
	private String mode;
	private IWorkbenchWindow window;
	
	public HybridAction(String mode, ExecutionEvent event) throws ExecutionException {
		// Throws ExecutionException if no window is active, so nothing is launched.
		window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		this.mode = mode;
		run();
	}
	
	public void run() {
		String hagInstallDir = "";
		
		// Read registry key containing the installation path
		try {
			Process regProcess = Runtime.getRuntime().exec("reg query \"HKLM\\Software\\Nokia\\Hybrid Application Generator\" /v Install_Dir");
			InputReader reader = new InputReader(regProcess.getInputStream());
			reader.start();
			// Waiting for the process and then joining the reader ensures the whole query output
			// is collected before parsing.
			regProcess.waitFor();
			reader.join();
			String regResult = reader.getResult();
			String regKey = "REG_SZ";
			
			// The path is the text after the REG_SZ token; for example, output ending in 'REG_SZ
			// C:\HAG' yields 'C:\HAG' after trim. Without the token the path stays empty.
			if (regResult.indexOf(regKey) > 0)
				hagInstallDir = regResult.substring(regResult.indexOf(regKey) + regKey.length()).trim();
			
		} catch (InterruptedException e) {
			MessageDialog.openError(window.getShell(), "Error", "Interrupted!\n\n" + Arrays.toString(e.getStackTrace()));
		} catch (IOException e) {
			MessageDialog.openError(window.getShell(), "Error", "IO exception!\n\n" + Arrays.toString(e.getStackTrace()));
		}
		
		if (!hagInstallDir.isEmpty()) {
			File installDir = new File(hagInstallDir);
			File hagFile = new File(hagInstallDir + "\\" + "HAG.exe");
			
			if (hagFile.exists()) {
				// Run HAG.exe in the directory where it is installed
				try {
					IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					IFile file = activePage.getActiveEditor().getEditorInput().getAdapter(IFile.class);
					
					if (file != null) {
						String projectPath = file.getProject().getLocation().toString();
						
						String command = hagFile.getCanonicalPath() + " --mode=" + mode + " \"" + projectPath + "\"";
					
						// Started with the install directory as working directory and not waited
						// on; reader threads drain both of its streams.
						Process hagProcess = Runtime.getRuntime().exec(command, null, installDir);
						
						InputReader errorReader = new InputReader(hagProcess.getErrorStream());
						InputReader outputReader = new InputReader(hagProcess.getInputStream());
						outputReader.start();
						errorReader.start();
					}
				} catch (Exception e){
					MessageDialog.openError(window.getShell(), "Error", "Error when launching Hybrid Appication Generator!" + e.toString());
				}
			} else MessageDialog.openError(window.getShell(), "Error", "Error: could not find HAG.exe in the Hybrid Application generator directory. Please reinstall Hybrid Application Generator.");
		} else MessageDialog.openError(window.getShell(), "Error", "Error: could not locate HAG installation directory. Please reinstall Hybrid Application Generator.");
		return;
	}
}
