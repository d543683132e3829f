/*
 * Reads questions_ as a map of named groups of FAQ entries and flattens those groups into one list
 * on request.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ro.calmevan.wistim.data_model.FAQ;

public class FAQResponse {

    @SerializedName("questions_")
    private HashMap<String, List<FAQ>> faqHashMap;
    private List<FAQ> faqList;

    /**
     * Gson uses this no-argument constructor, so faqList already exists when getFAQList adds to
     * it.
     */
    public FAQResponse() {
        faqList = new ArrayList<>();
    }

    /**
     * Appends every group in the map into faqList and returns that same list. The order across
     * groups follows HashMap iteration, not the order in the response.
     */
    public List<FAQ> getFAQList() {
        for(List<FAQ> faq: faqHashMap.values()) {
            faqList.addAll(faq);
        }

        return faqList;
    }
}
