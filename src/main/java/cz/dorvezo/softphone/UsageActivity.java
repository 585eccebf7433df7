/*
 * Shows three talk-time totals read from Instance.Settings, each as a number with one unit, and
 * lets the user reset them to zero. getTimeString turns a seconds string into that text, and
 * fillData writes the three results into the layout. The reset button zeroes the three options and
 * calls fillData again so the screen matches.
 */
package cz.dorvezo.softphone;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.SoftphoneActivity;

public class UsageActivity extends SoftphoneActivity {

	private String getTimeString(String preference) {

		final String timeSeconds = Instance.Settings
				.getOptionValue(preference);

		final Resources resources = getResources();

		String timeString;

		long time;
		timeString = "";

		time = 0;

		// A null or non-numeric value throws and is caught, leaving time at 0, which is shown in
		// the second5 form.
		try {
			time = Long.valueOf(timeSeconds);
		} catch (Exception e) {

		}

		// Picks one unit by truncating division: seconds under 60, else minutes under 60, else
		// hours under 60, else days as hours / 24. Example: 3725 seconds gives 62 minutes, which
		// gives 1 hour.
		if (time < 60) {

			// The word form follows only the last digit: 1 takes the singular form, 2 to 4 the 24
			// form, and any other digit the 5 form. So 11 seconds uses the singular form, and 125
			// seconds (2 minutes) uses minute24.
			switch ((int) (time % 10)) {

			case 1:
				timeString = time + " "
						+ resources.getString(R.string.second);
				break;

			case 2:

			case 3:

			case 4:
				timeString = time + " "
						+ resources.getString(R.string.second24);
				break;

			default:
				timeString = time + " "
						+ resources.getString(R.string.second5);
				break;
			}
		} else {
			time = time / 60;

			if (time < 60) {

				switch ((int) (time % 10)) {

				case 1:
					timeString = time + " "
							+ resources.getString(R.string.minute);
					break;

				case 2:

				case 3:

				case 4:
					timeString = time + " "
							+ resources.getString(R.string.minute24);
					break;

				default:
					timeString = time + " "
							+ resources.getString(R.string.minute5);
					break;
				}
			} else {
				time = time / 60;

				if (time < 60) {
					switch ((int) (time % 10)) {

					case 1:
						timeString = time + " "
								+ resources.getString(R.string.hour);
						break;

					case 2:

					case 3:

					case 4:
						timeString = time + " "
								+ resources.getString(R.string.hour24);
						break;

					default:
						timeString = time + " "
								+ resources.getString(R.string.hour5);
						break;
					}
				} else {
					time = time / 24;

					switch ((int) (time % 10)) {

					case 1:
						timeString = time + " "
								+ resources.getString(R.string.day);
						break;

					case 2:

					case 3:

					case 4:
						timeString = time + " "
								+ resources.getString(R.string.day24);
						break;

					default:
						timeString = time + " "
								+ resources.getString(R.string.day5);
						break;
					}
				}
			}
		}

		return timeString;
	}

	private void fillData() {
		setTextViewString(R.id.usage_total, getTimeString("totalTalkTimeInSeconds"));
		setTextViewString(R.id.usage_this_month, getTimeString("thisMonthTalkTimeInSeconds"));
		setTextViewString(R.id.usage_previous_month, getTimeString("prevMonthTalkTimeInSeconds"));
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.usage);

		fillData();
		
		View reset = findViewById(R.id.usage_reset);
		reset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String pref_value = "0";
				Instance.Settings.setOptionValue("totalTalkTimeInSeconds", pref_value);
				Instance.Settings.setOptionValue("thisMonthTalkTimeInSeconds", pref_value);
				Instance.Settings.setOptionValue("prevMonthTalkTimeInSeconds", pref_value);
				fillData();
			}
			
		});
	}
}
