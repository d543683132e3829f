/*
 * Empties the medical record file store and inserts five files across two days and two categories,
 * one of them marked deleted on the client. It then checks the row ids, the per-day counts and the
 * per-category list. at builds local-time Dates with exact fields, so each insert sits at a known
 * edge of a day.
 */
package ro.calmevan.wistim.data_sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

import ro.calmevan.wistim.data_model.MedicalRecordFile;

/**
 * The binder's store: insert gives the file its row id (the upload result is matched on it),
 * and countByDay (the monitoring day's file marks) counts the files of that category, not deleted
 * by the patient, whose exam date falls on the day.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicalRecordFileDSTest {

    /**
     * Category ids as the store keys them; the checks only need them to differ.
     */
    private static final int HORMONES = 1;
    private static final int ECHOGRAPHY = 2;

    @Test
    public void insertGivesTheRowIdAndCountByDayMatchesTheExamDay() {
        MedicalRecordFileDS ds = MedicalRecordFileDS.getInstance();
        // The store is emptied first, so counts and ids depend only on this test's rows.
        ds.truncate();
        MedicalRecordFile first = file(HORMONES, at(2024, 5, 10, 0, 0, 0, 0));
        long id = ds.insert(first);
        // insert returns the new row id and also sets it on the file it was given.
        assertTrue(id > 0);
        assertEquals(id, first.getId());
        // The next insert gets id + 1. Its exam time is the last millisecond of the same day,
        // which must still count for that day.
        assertEquals(id + 1, ds.insert(file(HORMONES, at(2024, 5, 10, 23, 59, 59, 999))));
        ds.insert(file(HORMONES, at(2024, 5, 11, 0, 0, 0, 0)));
        ds.insert(file(ECHOGRAPHY, at(2024, 5, 10, 12, 0, 0, 0)));
        MedicalRecordFile deleted = file(HORMONES, at(2024, 5, 10, 8, 0, 0, 0));
        deleted.setDeletedOnClientOn(new Date());
        ds.insert(deleted);

        // Three hormone files fall on the tenth (0:00, 8:00 and 23:59:59.999), but the 8:00 one is
        // deleted, which leaves 2. The hour of the queried Date does not matter.
        assertEquals(2, ds.countByDay(at(2024, 5, 10, 15, 30, 0, 0), HORMONES));
        assertEquals(1, ds.countByDay(at(2024, 5, 10, 15, 30, 0, 0), ECHOGRAPHY));
        // Midnight at the start of the eleventh belongs to the eleventh, not to the tenth.
        assertEquals(1, ds.countByDay(at(2024, 5, 11, 9, 0, 0, 0), HORMONES));
        assertEquals(0, ds.countByDay(at(2024, 5, 9, 9, 0, 0, 0), HORMONES));
        // Four hormone files were inserted and three are listed, one fewer, as many as were marked
        // deleted.
        assertEquals(3, ds.findByCategoryId(HORMONES).size());
    }

    private static MedicalRecordFile file(int category, Date examDate) {
        MedicalRecordFile file = new MedicalRecordFile();
        // Every file has profile 7; countByDay is not given a profile.
        file.setProfileId(7);
        file.setCategoryId(category);
        file.setLabel("Result");
        file.setName("result.pdf");
        file.setAddedOn(new Date());
        file.setExamDate(examDate);
        return file;
    }

    private static Date at(int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field first, so nothing of the current time is carried into the
        // Date.
        calendar.clear();
        // Calendar months count from 0, so month is shifted down by one.
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTime();
    }
}
