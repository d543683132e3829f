package ro.calmevan.wistim.data_sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ro.calmevan.wistim.data_model.MedicalRecordFile;
import ro.calmevan.wistim.data_model.ServerMedicalRecordFile;

/**
 * The binder's store: insert gives the file its row id (the upload result is matched on it),
 * countByDay (the monitoring day's file marks) counts the files of that category whose exam date
 * falls on the day, and the server's list of a category is merged on the server id.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicalRecordFileDSTest {

    private static final int HORMONES = 1;
    private static final int ECHOGRAPHY = 2;

    @Test
    public void insertGivesTheRowIdAndCountByDayMatchesTheExamDay() {
        MedicalRecordFileDS ds = MedicalRecordFileDS.getInstance();
        ds.truncate();
        MedicalRecordFile first = file(HORMONES, at(2024, 5, 10, 0, 0, 0, 0));
        long id = ds.insert(first);
        assertTrue(id > 0);
        assertEquals(id, first.getId());
        assertEquals(id + 1, ds.insert(file(HORMONES, at(2024, 5, 10, 23, 59, 59, 999))));
        ds.insert(file(HORMONES, at(2024, 5, 11, 0, 0, 0, 0)));
        ds.insert(file(ECHOGRAPHY, at(2024, 5, 10, 12, 0, 0, 0)));
        MedicalRecordFile deleted = file(HORMONES, at(2024, 5, 10, 8, 0, 0, 0));
        deleted.setDeletedOnClientOn(new Date());
        ds.insert(deleted);

        assertEquals(2, ds.countByDay(at(2024, 5, 10, 15, 30, 0, 0), HORMONES));
        assertEquals(1, ds.countByDay(at(2024, 5, 10, 15, 30, 0, 0), ECHOGRAPHY));
        assertEquals(1, ds.countByDay(at(2024, 5, 11, 9, 0, 0, 0), HORMONES));
        assertEquals(0, ds.countByDay(at(2024, 5, 9, 9, 0, 0, 0), HORMONES));
        assertEquals(3, ds.findByCategoryId(HORMONES).size());
    }

    @Test
    public void serverListOfACategoryIsMergedOnTheServerId() {
        MedicalRecordFileDS ds = MedicalRecordFileDS.getInstance();
        ds.truncate();
        MedicalRecordFile known = file(ECHOGRAPHY, at(2024, 5, 10, 9, 0, 0, 0));
        known.setServerId(500L);
        ds.insert(known);
        MedicalRecordFile gone = file(ECHOGRAPHY, at(2024, 5, 10, 9, 0, 0, 0));
        gone.setServerId(501L);
        ds.insert(gone);
        MedicalRecordFile notUploaded = file(ECHOGRAPHY, at(2024, 5, 10, 9, 0, 0, 0));
        ds.insert(notUploaded);

        ds.saveCategoryFiles(ECHOGRAPHY, Arrays.asList(
                serverFile(500, "Renamed", false), serverFile(502, "From the clinic", false), serverFile(503, "Removed", true)));

        List<MedicalRecordFile> files = ds.findByCategoryId(ECHOGRAPHY);
        assertEquals(4, files.size());
        MedicalRecordFile renamed = files.get(files.indexOf(known));
        assertEquals("Renamed", renamed.getLabel());
        assertNotNull(renamed.getSyncedOn());
        assertNotNull(files.get(files.indexOf(gone)).getDeletedOnServerOn());
        assertNull(files.get(files.indexOf(notUploaded)).getServerId());
        MedicalRecordFile added = files.get(files.size() - 1);
        assertEquals(Long.valueOf(502), added.getServerId());
        assertNull("not added on this device", added.getAddedOn());
    }

    private static MedicalRecordFile file(int category, Date examDate) {
        MedicalRecordFile file = new MedicalRecordFile();
        file.setProfileId(7);
        file.setCategoryId(category);
        file.setLabel("Result");
        file.setName("result.pdf");
        file.setAddedOn(new Date());
        file.setExamDate(examDate);
        return file;
    }

    private static ServerMedicalRecordFile serverFile(long id, String label, boolean deleted) {
        ServerMedicalRecordFile file = new ServerMedicalRecordFile();
        file.setId(id);
        file.setAccountId(7);
        file.setCategoryId(ECHOGRAPHY);
        file.setLabel(label);
        file.setName(id + ".pdf");
        file.setDate(at(2024, 5, 12, 10, 0, 0, 0));
        file.setDeleted(deleted);
        return file;
    }

    private static Date at(int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTime();
    }
}
