/*
 * Restricts a text field to numbers of a given class, optionally refusing negatives, and selects
 * all text on focus. The constructor installs the formatter from getFormatter; intValue and
 * longValue read the committed value and return the stored default when the text is empty.
 */
package com.midara.client.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.NumberFormatter;

/**
 * A JTextField that can contain only numeric values (floats or integers) and
 * selects all text on focus.
 * 
 */
public class NumericTextField extends JFormattedTextField {
  private final Number  defaultValue;

  public NumericTextField(Class<? extends Number> type, boolean positiveOnly, Number defaultValue) {
    super(getFormatter(type, positiveOnly));
    this.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        // Deferred so the selection is made after the current focus event has finished being
        // handled.
        SwingUtilities.invokeLater(new Runnable() {
          @Override public void run() {
            NumericTextField.this.selectAll();
          }
        });
      }
    });
    this.defaultValue = defaultValue;
  }
  
  public static NumberFormatter getFormatter(Class<? extends Number> type, boolean positiveOnly) {
    NumberFormat format;
    // Floating types show one to four decimals, so 3 displays as 3.0; other types use the default
    // locale format.
    if (type == Double.class || type == Float.class)
      format = new DecimalFormat("#.0###");
    else
      format = NumberFormat.getInstance();
    NumberFormatter result = new NumberFormatter(format) {
      // WARNING: HARDCODED DECIMALFORMAT PATTERN!
      @Override
      public Object stringToValue(String text) throws ParseException {
        if (text.isEmpty())
          return null;
        Number result = (Number) super.stringToValue(text);
        // With positiveOnly, "-3" parses to -3 and throws here; because invalid edits are
        // disallowed, that keystroke is refused.
        if (positiveOnly && result.doubleValue() < 0)
          throw new ParseException(text, 0);
        return result;
      }
    };
    result.setValueClass(type);
    result.setAllowsInvalid(false);
    result.setCommitsOnValidEdit(true);
    return result;    
  }
  
  public Integer intValue() {
    Number value = (Number) getValue();
    // Empty text gives a null value; defaultValue must then be an Integer or null.
    if (value == null)
      return (Integer) defaultValue;
    return value.intValue();
  }
  
  public Long longValue() {
    Number value = (Number) getValue();
    if (value == null)
      return (Long) defaultValue;
    return value.longValue();    
  }
  
}
