/*
 * Opens a day ticket's validation date dialog from field content built as the form reads it,
 * allowing up to 14 days ahead, and moves its slider to days outside that range and onto a Sunday.
 * The helpers build days relative to now and compare them by calendar day only. The expected days
 * depend on whether today is a Sunday, because the test expects Sundays to be skipped.
 */
package de.rendavia.mticket.view.dateslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.rendavia.mticket.view.dateslider.timeview.TimeView;
import de.rendavia.ticketkauf.backend.BackendLoader;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.helper.JsonConverter;

import java.util.Calendar;
import java.util.Map;

/**
 * The date slider of a day ticket's validation date, opened as the form opens it, keeps the chosen
 * day within the field's limits and off its blacklisted weekdays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValidationDateSliderTest {

    /**
     * Each call reads the clock again and keeps the current time of day, so only the date part of
     * two results can be compared.
     */
    private static Calendar day(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        return c;
    }

    /**
     * Compares year and day of year only, so differing hours, minutes or seconds never fail the
     * check.
     */
    private static void assertSameDay(Calendar expected, Calendar actual) {
        assertEquals(expected.get(Calendar.YEAR), actual.get(Calendar.YEAR));
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), actual.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void dayStaysWithinTheLimitsAndOffBlacklistedWeekdays() {
        // A set-up activity, with backends loaded and the active one chosen, is the context the
        // dialog is built and shown in, as the form's host prepares it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BackendLoader.loadBackends(activity);
        BackendManager.loadActiveBackend(activity);
        // the field's content as the form reads it from the database
        Map<String, Object> content = JsonConverter.toMap(JsonParser.parseString(
                "{\"interval\":\"Tag\",\"default_time\":6,\"days_in_past\":0,\"days_in_future\":14,\"weekday_blacklist\":[0]}")
                .getAsJsonObject());
        ValidationDateSlider dialog = new ValidationDateSlider(activity, content, null);
        dialog.show();
        SliderContainer slider = (SliderContainer) dialog.findViewById(ValidationDateSlider.SLIDER_CONTAINER_ID);
        // Fourteen days from a Sunday is again a Sunday, so on a Sunday the last allowed day is 13
        // and the first allowed day is 1.
        boolean sundayToday = day(0).get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;

        // Day 60 lies past the 14-day limit, so the slider is expected to pull back to day 14, or
        // to day 13 when day 14 is a Sunday.
        slider.setTime(day(60));
        assertSameDay(day(sundayToday ? 13 : 14), slider.getTime());
        // The slider's child 2 is taken as the day column; within it, child 3 must show the
        // selected last day in bounds and child 4 the following, greyed day.
        ScrollLayout days = (ScrollLayout) slider.getChildAt(2);
        assertFalse(((TimeView) days.getChildAt(3)).isOutOfBounds());
        assertTrue("the day after the last is greyed", ((TimeView) days.getChildAt(4)).isOutOfBounds());

        // Five days back lies before the zero-day past limit, so the slider is expected to move
        // forward to today, or to tomorrow when today is a Sunday.
        slider.setTime(day(-5));
        assertSameDay(day(sundayToday ? 1 : 0), slider.getTime());

        // Starts at 1 because today may itself be a Sunday; the loop stops within seven steps, so
        // sunday + 1 is at most 8, inside the limit.
        int sunday = 1;
        while (day(sunday).get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            sunday++;
        }
        // A Sunday inside the range is expected to move on to the following Monday.
        slider.setTime(day(sunday));
        assertSameDay(day(sunday + 1), slider.getTime());
    }
}
