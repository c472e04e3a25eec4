/*
 * Handles an invalid floating license by showing a Swing warning dialog with the given message.
 */
package com.license4j;

import javax.swing.JOptionPane;

public class DefaultFloatingLicenseInvalidHandlerSwingImpl implements FloatingLicenseInvalidHandler {

	private final boolean exitSoftware;
	
	private final String message;
	
	public DefaultFloatingLicenseInvalidHandlerSwingImpl(String msg, boolean exitSoftware) {
		message = msg;
		this.exitSoftware=exitSoftware;
	}

	@Override
	public void run() {
		JOptionPane.showMessageDialog(null, message, "Warning", JOptionPane.WARNING_MESSAGE);
		// Reached only after the user dismisses the blocking dialog.
		if (exitSoftware) System.exit(0);
	}

	
}
