package by.talvitia.ineedaflat.utils;

import android.content.res.Resources;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import by.talvitia.ineedaflat.v2.SectionSpecificPrefsStorage;
import by.talvitia.ineedaflat.v2.entity.Claim;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Date display, request parameters and per-section lists. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static Date at(int daysBack, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -daysBack);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    @Test
    public void datesAreTodayYesterdayOrDayAndMonth() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals("Today 00:00", DateUtils.goodLookingFormatDate(at(0, 0, 0), resources));
        assertEquals("Yesterday 18:11", DateUtils.goodLookingFormatDate(at(1, 18, 11), resources));
        Date older = at(2, 11, 23);
        assertEquals(new java.text.SimpleDateFormat("dd.MM").format(older) + " 11:23", DateUtils.goodLookingFormatDate(older, resources));
        Date future = new Date(System.currentTimeMillis() + 3_600_000L);
        assertEquals(new java.text.SimpleDateFormat("dd.MM HH:mm").format(future), DateUtils.goodLookingFormatDate(future, resources));
        assertNull(DateUtils.goodLookingFormatDate(null, resources));
    }

    @Test
    public void beanFieldsBecomeParametersWithTheAppVersionLast() {
        Claim claim = new Claim();
        claim.setPhones(new String[]{"1", "2"});
        claim.setType("agency x");
        List<NameValuePair> params = HttpUtils.convertBeanFieldsToHttpParams(claim);
        String query = HttpUtils.convertListOfParamsToUrlSuffix(params);
        assertEquals("appVersion=45", query.substring(query.lastIndexOf('&') + 1));
        assertEquals(4, params.size());
        assertEquals(true, query.contains("phones=1&phones=2"));
        assertEquals(true, query.contains("type=agency+x"));
        assertEquals("", HttpUtils.convertListOfParamsToUrlSuffix(Collections.<NameValuePair>emptyList()));
    }

    @Test
    public void stringListsAreStoredPerSection() {
        SectionSpecificPrefsStorage.putStringList("SKUS", "1", Arrays.asList("a", "b"));
        assertEquals(Arrays.asList("a", "b"), SectionSpecificPrefsStorage.getStringList("SKUS", "1"));
        assertNull(SectionSpecificPrefsStorage.getStringList("SKUS", "2"));
        SectionSpecificPrefsStorage.putStringList("SKUS", "2", null);
        assertEquals(Arrays.asList(""), SectionSpecificPrefsStorage.getStringList("SKUS", "2"));
    }
}
