package com.midara.client.gui;

import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * A button that can be set to light up in a
 * colour representative of the application state.
 * 
 * When an error state supervenes, the state is locked; when no error state has
 * occurred but another error has supervened, a warning state is returned.
 *
 */
public class LEDButton extends JButton {
	private final String	text;
	private final String 	error = "FF0000";
	private final String 	warn  = "FFBB22";
	private final String 	info  = "00DD00";

	private String			state;
	
	public LEDButton(String text) {
		super("<html>" + text + "&hellip; &#9632</html>"); // create a square
		this.text = text;
		this.setHorizontalAlignment(SwingConstants.RIGHT);
		set(info);
	}
	
	public void error() {
		state = error;
		set(error);
	}
	
	public void warn() {
	  if (state != error)
	    set(warn);
	}
	
	public void clear() {
	  set(info);
	}
	
	///////////////////////////////
	// PRIVATE METHODS
	///////////////////////////////
	
	private void set(String state) {
	  this.state = state;
		StringBuilder toDisplay = new StringBuilder();
		toDisplay.append("<html>");
		toDisplay.append(text + "&hellip;");
		toDisplay.append(" <font color=#'" + this.state + "'>&#9632</font>");
		toDisplay.append("</html>");
		setText(toDisplay.toString());		
	}
	
	private String getHex(int r, int g, int b) {
		return getHex(r) + getHex(g) + getHex(b);
	}
		  
	private String getHex(int shade) {
		return Integer.toHexString(shade);
	}
	
}
