package newapp.picture.test.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import newapp.picture.test.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

	@Test
	public void calcAgeCountsKoreanAgeBothWays() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals(25, AppHelper.calcAge(year - 24));
		// ProfileActivity turns a chosen age back into the birth year with the same call.
		assertEquals(year - 24, AppHelper.calcAge(25));
		assertEquals(1, AppHelper.calcAge(year));
	}

	@Test
	public void distanceKmRoundsFromTheDeviceLocation() {
		// Seoul City Hall to Busan City Hall: about 325 km as the crow flies.
		double lat = AppConfig.latitude, lon = AppConfig.longitude;
		AppConfig.latitude = 37.5663;
		AppConfig.longitude = 126.9779;
		try {
			assertEquals(325, AppHelper.distanceKm(35.1798, 129.0750), 3);
			assertEquals(0, AppHelper.distanceKm(37.5663, 126.9779));
		} finally {
			AppConfig.latitude = lat;
			AppConfig.longitude = lon;
		}
	}
}
