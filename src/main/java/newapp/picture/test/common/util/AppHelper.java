package newapp.picture.test.common.util;

import java.util.Calendar;

public class AppHelper {
	public static int calcAge(int birthYear) {
		return Calendar.getInstance().get(Calendar.YEAR) - birthYear + 1;
	}
}
