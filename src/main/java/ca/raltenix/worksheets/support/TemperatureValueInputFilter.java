package ca.raltenix.worksheets.support;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Input filter for the manual temperature field: keeps only the typed characters that can still
 * form a signed decimal temperature, e.g. "-", "-1", "12.", "12.5".
 */
public class TemperatureValueInputFilter implements InputFilter {

	private static final Pattern PARTIAL_TEMPERATURE = Pattern.compile("-?\\d*(\\.\\d*)?");

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String before = dest.subSequence(0, dstart).toString();
		String after = dest.subSequence(dend, dest.length()).toString();
		StringBuilder kept = new StringBuilder();
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			// Each character is tried in place with the text around it, so a second '.' or a '-'
			// after digits is dropped.
			if (PARTIAL_TEMPERATURE.matcher(before + kept + c + after).matches()) {
				kept.append(c);
			}
		}
		// null keeps the source as typed
		return kept.length() == end - start ? null : kept.toString();
	}

}
