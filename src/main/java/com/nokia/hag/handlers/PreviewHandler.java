/*
 * Command handler that launches HAG.exe in preview mode on the active editor's project, returning
 * null.
 */
package com.nokia.hag.handlers;

import com.nokia.hag.HybridAction;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class PreviewHandler extends AbstractHandler {
    public Object execute(ExecutionEvent event) throws ExecutionException { 
		new HybridAction("preview", event);
		return null;
    }
}
