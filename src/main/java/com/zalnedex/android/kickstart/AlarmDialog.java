package com.zalnedex.android.kickstart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Keypad screen for entering a 12-hour alarm time. The result hands back the hour, minutes and
 * am/pm text as string extras.
 */
public class AlarmDialog extends Activity {

	public static final String HOURS = "HOURS";
	public static final String MINUTES = "MINUTES";
	public static final String AM_PM = "AM_PM";

	private Button oneButton;
	private Button twoButton;
	private Button threeButton;
	private Button fourButton;
	private Button fiveButton;
	private Button sixButton;
	private Button sevenButton;
	private Button eightButton;
	private Button nineButton;
	private Button zeroButton;
	private Button amButton;
	private Button pmButton;
	private Button okButton;
	private ImageButton deleteButton;
	private TextView timeTextView;
	private TextView amPmTextView;
	/**
	 * Formatted display text whose digits fill in from the right, e.g. "--:-1", "-1:23", "12:34".
	 * The entered digits are always re-read from this string by getValidDigits.
	 */
	private String currentTimeValue;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_select);

		// Starting with no digits makes the first updateButtonState take case 0, so zero, am/pm,
		// delete and ok start disabled.
		currentTimeValue = "--:--";

		findGuiElements();

		// Must run after findGuiElements, because it touches every button and the am/pm view.
		updateButtonState();
	}

	/**
	 * This method is meant to disable buttons that are not valid for the time
	 * entered so far.
	 */
	public void updateButtonState(){
		// Each branch below only disables buttons. Re-enabling first keeps a button disabled by an
		// earlier state (before a delete, say) from staying off.
		enableAllButtons(); 
		
		
		// once am or pm has been selected, the time is complete
		if(!"--".equals(amPmTextView.getText().toString())){
			// Any type of am/pm selection means no more numbers are entered.
			oneButton.setEnabled(false);
			twoButton.setEnabled(false);
			threeButton.setEnabled(false);
			fourButton.setEnabled(false);
			fiveButton.setEnabled(false);
			sixButton.setEnabled(false);
			sevenButton.setEnabled(false);
			eightButton.setEnabled(false);
			nineButton.setEnabled(false);
			zeroButton.setEnabled(false);
			amButton.setEnabled(false);
			pmButton.setEnabled(false);
		} else {
			String validDigits = getValidDigits();
			
			// Length stays within 0-4, because case 4 disables every digit. In every case OK is
			// disabled, so OK is only usable once am or pm has been chosen.
			switch (validDigits.length()) {
				// use length to determine valid buttons for entry
				case 0:
				{
					// first number being entered, a leading 0 is not allowed
					// can't press delete, ok, or am/pm until first number has
					// been pressed
					zeroButton.setEnabled(false);
					amButton.setEnabled(false);
					pmButton.setEnabled(false);
					deleteButton.setEnabled(false);
					okButton.setEnabled(false);
					break;
				}
				case 1:
				{
					// can't use 6-9 as the second digit
					// ok button invalid until time is complete
					sixButton.setEnabled(false);
					sevenButton.setEnabled(false);
					eightButton.setEnabled(false);
					nineButton.setEnabled(false);
					okButton.setEnabled(false);
					break;
				}
				case 2:
				{
					okButton.setEnabled(false);
					// if string value is greater then 12, then am and pm is not valid
					if(Integer.parseInt(validDigits) > 12){
						amButton.setEnabled(false);
						pmButton.setEnabled(false);
					}
					break;
				}
				case 3:
				{
					okButton.setEnabled(false);
					
					// a fourth digit is only possible when the hour is 10, 11 or 12
					// and the first minute digit is no greater than 5
					if("10".equals(validDigits.substring(0, 2)) || "11".equals(validDigits.substring(0, 2)) || "12".equals(validDigits.substring(0, 2))){
						
						// the 3rd digit entered is the first minute digit
						int lastValue = Integer.parseInt(validDigits.substring(2, 3));
						if(lastValue > 5){
							oneButton.setEnabled(false);
							twoButton.setEnabled(false);
							threeButton.setEnabled(false);
							fourButton.setEnabled(false);
							fiveButton.setEnabled(false);
							sixButton.setEnabled(false);
							sevenButton.setEnabled(false);
							eightButton.setEnabled(false);
							nineButton.setEnabled(false);
							zeroButton.setEnabled(false);
						}						
					} else {
						// disable all of them if the entered numbers aren't
						// matching the pattern above
						oneButton.setEnabled(false);
						twoButton.setEnabled(false);
						threeButton.setEnabled(false);
						fourButton.setEnabled(false);
						fiveButton.setEnabled(false);
						sixButton.setEnabled(false);
						sevenButton.setEnabled(false);
						eightButton.setEnabled(false);
						nineButton.setEnabled(false);
						zeroButton.setEnabled(false);
					}
					break;
				}
				case 4:
				{
					// no more numbers at all allowed
					oneButton.setEnabled(false);
					twoButton.setEnabled(false);
					threeButton.setEnabled(false);
					fourButton.setEnabled(false);
					fiveButton.setEnabled(false);
					sixButton.setEnabled(false);
					sevenButton.setEnabled(false);
					eightButton.setEnabled(false);
					nineButton.setEnabled(false);
					zeroButton.setEnabled(false);
					okButton.setEnabled(false);
					break;
				}
			}
		}
	}
	
	private void enableAllButtons(){
		oneButton.setEnabled(true);
		twoButton.setEnabled(true);
		threeButton.setEnabled(true);
		fourButton.setEnabled(true);
		fiveButton.setEnabled(true);
		sixButton.setEnabled(true);
		sevenButton.setEnabled(true);
		eightButton.setEnabled(true);
		nineButton.setEnabled(true);
		zeroButton.setEnabled(true);
		amButton.setEnabled(true);
		pmButton.setEnabled(true);
		okButton.setEnabled(true);
		deleteButton.setEnabled(true);
	}

	private void findGuiElements() {
		oneButton = (Button) findViewById(R.id.btn_one);
		twoButton = (Button) findViewById(R.id.btn_two);
		threeButton = (Button) findViewById(R.id.btn_three);
		fourButton = (Button) findViewById(R.id.btn_four);
		fiveButton = (Button) findViewById(R.id.btn_five);
		sixButton = (Button) findViewById(R.id.btn_six);
		sevenButton = (Button) findViewById(R.id.btn_seven);
		eightButton = (Button) findViewById(R.id.btn_eight);
		nineButton = (Button) findViewById(R.id.btn_nine);
		zeroButton = (Button) findViewById(R.id.btn_zero);
		amButton = (Button) findViewById(R.id.btn_am);
		pmButton = (Button) findViewById(R.id.btn_pm);
		okButton = (Button) findViewById(R.id.btn_ok);
		deleteButton = (ImageButton) findViewById(R.id.btn_delete);

		timeTextView = (TextView) findViewById(R.id.tv_time);
		amPmTextView = (TextView) findViewById(R.id.tv_am_pm);
	}

	/**
	 * 
	 * @param digit -
	 *            a String representation of the digit in question. For
	 *         example - 1, 2, 3, 0 etc.
	 */
	private void addDigit(String digit) {
		// New digits always go on the right end, so earlier digits shift toward the hour.
		String justDigits = getValidDigits() + digit;
		
		currentTimeValue = formatDigits(justDigits);
		timeTextView.setText(currentTimeValue);
		// update button state for re-display
		updateButtonState();
	}

	/**
	 * Examples: "1" -> "--:-1", "12" -> "--:12", "123" -> "-1:23", "1234" -> "12:34". Any length
	 * outside 0-4 returns null.
	 */
	private String formatDigits(String justDigits) {
		// at this point, justDigits should be a string that consists of just
		// digits ranging in size from 0 - 4
		String timeWithFormatting = null;
		switch (justDigits.length()) {
		case 0:
			timeWithFormatting = "--:--";
			break;
		case 1:
			timeWithFormatting = "--:-" + justDigits;
			break;
		case 2:
			timeWithFormatting = "--:" + justDigits;
			break;
		case 3:
			timeWithFormatting = "-" + justDigits.charAt(0) + ":"
					+ justDigits.substring(1);
			break;
		case 4:
			timeWithFormatting = justDigits.substring(0, 2) + ":"
					+ justDigits.substring(2);
			break;
		}
		return timeWithFormatting;
	}

	/**
	 * This method is responsible for stripping all non-digits from the time
	 * entered by the user.
	 * 
	 * @return - a String containing nothing but digits
	 */
	private String getValidDigits() {
		
		// Dashes and the colon fail to parse and are skipped, e.g. "-1:23" gives "123".
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < currentTimeValue.length(); i++) {
			// we don't really care if we get a number format exception, we're
			// only
			// interested in digits, all other characters we can ignore.
			try {
				int j = Integer.parseInt(currentTimeValue.substring(i, i + 1));
				buff.append(j);
			} catch (NumberFormatException nfe) {
				// swallow this exception. As we expect some values to be characters
				// instead of numbers.
			}
		}
		return buff.toString();
	}

	public void onePressed(View view) {
		addDigit("1");
	}

	public void twoPressed(View view) {
		addDigit("2");
	}

	public void threePressed(View view) {
		addDigit("3");
	}

	public void fourPressed(View view) {
		addDigit("4");
	}

	public void fivePressed(View view) {
		addDigit("5");
	}

	public void sixPressed(View view) {
		addDigit("6");
	}

	public void sevenPressed(View view) {
		addDigit("7");
	}

	public void eightPressed(View view) {
		addDigit("8");
	}

	public void ninePressed(View view) {
		addDigit("9");
	}

	public void zeroPressed(View view) {
		addDigit("0");
	}

	public void deleteNumber(View view) {
		// we need to remove the last character from the string,
		// unless the am/pm setting has been selected		
		
		// if am/pm has been selected, only that selection is cleared.
		if(!"--".equals(amPmTextView.getText().toString())){
			// updateButtonState treats only the literal "--" as no selection, so this resource has
			// to read exactly that.
			amPmTextView.setText(getResources().getString(R.string.dash_dash));			
		} else {
			String justDigits = getValidDigits();
			if (justDigits.length() == 0) {
				// nothing entered yet, so there is nothing to delete.
				return;
			}
			currentTimeValue = formatDigits(justDigits.substring(0, justDigits
					.length() - 1));
			timeTextView.setText(currentTimeValue);
		}
		// update button state for re-display
		updateButtonState();
	}

	public void amPressed(View view) {
		amPmTextView.setText(getResources().getString(R.string.am));
		updateButtonState();
	}

	public void pmPressed(View view) {
		amPmTextView.setText(getResources().getString(R.string.pm));
		updateButtonState();
	}

	/**
	 * With 3 or 4 digits the last two are minutes, e.g. "123" -> "1" and "1234" -> "12". With 1 or
	 * 2 digits the whole entry is the hour, e.g. "7" -> "7".
	 */
	private String getHour() {
		String validDigits = getValidDigits();
		int validDigitLength = validDigits.length();
		if (validDigitLength >= 3) {
			// removing the trailing two charaters, minutes won't 
			// be counted here
			validDigits = validDigits.substring(0, validDigits.length() - 2);
		}
		return validDigits;
	}

	/**
	 * Fewer than three digits means only an hour was typed, so minutes default to "00". Otherwise
	 * "123" -> "23".
	 */
	private String getMinutes() {
		String minutes = "00";
		
		String validDigits = getValidDigits();
		int validDigitLength = validDigits.length();
		
		// with three or more digits, we have minutes set
		if (validDigitLength >= 3) {
			// getting the last two character of the string, 
			// which represent the minutes
			minutes = validDigits.substring(validDigits.length() - 2);
		}
		return minutes;
	}

	public void okPressed(View view) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(HOURS, getHour());
		resultIntent.putExtra(MINUTES, getMinutes());
		resultIntent.putExtra(AM_PM, amPmTextView.getText().toString());
		// When running inside a parent activity, the result has to be set on the parent for the
		// caller to receive it.
		if (getParent() == null) {
			setResult(RESULT_OK, resultIntent);
		} else {
			getParent().setResult(RESULT_OK, resultIntent);
		}
		finish();
	}

	/**
	 * Cancel returns no data intent.
	 */
	public void cancelPressed(View view) {
		if (getParent() == null) {
			setResult(RESULT_CANCELED);
		} else {
			getParent().setResult(RESULT_CANCELED);
		}
		finish();
	}
}
