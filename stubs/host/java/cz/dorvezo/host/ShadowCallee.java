package cz.dorvezo.host;

import cz.dorvezo.jni.Callee;
import cz.dorvezo.jni.CountryCodeRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine behind {@link Callee}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java. A number dialled in international form (+ or 00) is
 * matched with the country whose calling code it starts with (the longest that fits), and is shown
 * with that code set apart.
 */
@Implements(Callee.class)
public class ShadowCallee
{
	/** Calling code, country code of the app's flags (Code2flag), country. */
	private static final String[][] COUNTRIES = {
		{"1", "USA", "United States"}, {"7", "RUS", "Russia"}, {"20", "EGY", "Egypt"}, {"27", "RSA", "South Africa"},
		{"30", "GRE", "Greece"}, {"31", "NED", "Netherlands"}, {"32", "BEL", "Belgium"}, {"33", "FRA", "France"},
		{"34", "ESP", "Spain"}, {"36", "HUN", "Hungary"}, {"39", "ITA", "Italy"}, {"40", "ROU", "Romania"},
		{"41", "SUI", "Switzerland"}, {"43", "AUT", "Austria"}, {"44", "GBR", "United Kingdom"}, {"45", "DEN", "Denmark"},
		{"46", "SWE", "Sweden"}, {"47", "NOR", "Norway"}, {"48", "POL", "Poland"}, {"49", "GER", "Germany"},
		{"51", "PER", "Peru"}, {"52", "MEX", "Mexico"}, {"54", "ARG", "Argentina"}, {"55", "BRA", "Brazil"},
		{"56", "CHI", "Chile"}, {"57", "COL", "Colombia"}, {"60", "MAS", "Malaysia"}, {"61", "AUS", "Australia"},
		{"62", "INA", "Indonesia"}, {"63", "PHI", "Philippines"}, {"64", "NZL", "New Zealand"}, {"65", "SIN", "Singapore"},
		{"66", "THA", "Thailand"}, {"81", "JPN", "Japan"}, {"82", "KOR", "South Korea"}, {"84", "VIE", "Vietnam"},
		{"86", "CHN", "China"}, {"90", "TUR", "Turkey"}, {"91", "IND", "India"}, {"92", "PAK", "Pakistan"},
		{"351", "POR", "Portugal"}, {"353", "IRL", "Ireland"}, {"358", "FIN", "Finland"}, {"359", "BUL", "Bulgaria"},
		{"370", "LTU", "Lithuania"}, {"371", "LAT", "Latvia"}, {"372", "EST", "Estonia"}, {"380", "UKR", "Ukraine"},
		{"381", "SRB", "Serbia"}, {"385", "CRO", "Croatia"}, {"386", "SLO", "Slovenia"}, {"420", "CZE", "Czech Republic"},
		{"421", "SVK", "Slovakia"}, {"852", "HKG", "Hong Kong"}, {"853", "MAC", "Macau"}, {"886", "TPE", "Taiwan"},
		{"971", "UAE", "United Arab Emirates"}, {"972", "ISR", "Israel"},
	};

	private String mInput;
	private String[] mCountry;

	@Implementation
	protected void init(String input)
	{
		mInput = input == null ? "" : input;
		String digits = international();
		mCountry = null;
		if (digits != null)
		{
			for (String[] country : COUNTRIES)
			{
				if (digits.startsWith(country[0]) && (mCountry == null || country[0].length() > mCountry[0].length()))
					mCountry = country;
			}
		}
	}

	/** The digits after the international prefix, or null for a number in national form. */
	private String international()
	{
		String canonical = canonical();
		if (canonical.startsWith("+"))
			return canonical.substring(1);
		if (canonical.startsWith("00"))
			return canonical.substring(2);
		return null;
	}

	@Implementation
	protected void done()
	{
	}

	@Implementation
	protected CountryCodeRecord getCountryRecord()
	{
		return mCountry == null ? null : new CountryCodeRecord(mCountry[0], mCountry[1], mCountry[2], "");
	}

	@Implementation
	protected String humanReadable()
	{
		if (mCountry == null)
			return mInput;
		return "+" + mCountry[0] + " " + international().substring(mCountry[0].length());
	}

	/** The number as dialled: its digits, * and #, with a leading +. */
	@Implementation
	protected String canonical()
	{
		return (mInput.startsWith("+") ? "+" : "") + mInput.replaceAll("[^0-9*#]", "");
	}
}
