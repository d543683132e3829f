/*
 * Converts a lab_tests_ object, keyed by date strings, into a list of LabTest values. Each value
 * is stamped with its key, both as text and as a Date parsed by WSUtils.newDateFormatter().
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.LabTest;

public class LabTestResponse {

    @SerializedName("lab_tests_")
    private Map<String, LabTest> labTests;

    public List<LabTest> getLabTests() {
        List<LabTest> labTestsList = new ArrayList<>();

        // A missing key yields an empty list instead of null.
        if(labTests == null) {
            return labTestsList;
        }

        // Gson fills a Map field with an insertion-ordered map, so the list follows the key order
        // of the response.
        Iterator iterator = labTests.entrySet().iterator();

        while (iterator.hasNext()) {
            // These defaults matter when parsing fails: the key text is assigned before the parse,
            // so such an entry keeps its string date but gets a null Date.
            String stringDate = "";
            Date date = null;
            Map.Entry pair = (Map.Entry) iterator.next();

            try {
                stringDate = (String) pair.getKey();
                date = WSUtils.newDateFormatter().parse(stringDate);

            } catch(ParseException ex) {
                ex.printStackTrace();
            }

            // The LabTest objects taken from the map are changed in place and added as they are,
            // not copied.
            LabTest labTest = (LabTest) pair.getValue();
            labTest.setStringDate(stringDate);
            labTest.setDate(date);
            labTestsList.add(labTest);
        }

        return labTestsList;
    }

}
