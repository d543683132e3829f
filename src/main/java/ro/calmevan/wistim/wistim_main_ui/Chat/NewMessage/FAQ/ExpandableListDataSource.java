/*
 * Builds the question-to-answer map shown in the FAQ list for one chat category. It fetches that
 * category's FAQ entries from the shared FAQDS instance and wraps each answer in a one-element
 * list keyed by its question text.
 */
package ro.calmevan.wistim.wistim_main_ui.Chat.NewMessage.FAQ;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ro.calmevan.wistim.data_model.ChatCategory;
import ro.calmevan.wistim.data_model.FAQ;
import ro.calmevan.wistim.data_sets.FAQDS;

public class ExpandableListDataSource {

    private ChatCategory chatCategory;

    ExpandableListDataSource ( ChatCategory chatCategory ) {
        this.chatCategory = chatCategory;
    }

    public HashMap<String, List<String>> getData() {
        HashMap<String, List<String>> expandableListDetail = new HashMap<>();

        List<FAQ> faqList =FAQDS.getInstance().findAllByCategoryId(chatCategory.getId());

        for ( int index = 0; index <faqList.size(); index++) {
            FAQ faq = faqList.get(index);
            List<String> orderBySubQuestion = new ArrayList<>();
            orderBySubQuestion.add(faq.getResponse());
            // The map is a HashMap keyed by question text, so a later entry with the same question
            // replaces the earlier one, and iteration order is not the fetch order.
            expandableListDetail.put(faq.getQuestion(), orderBySubQuestion);
        }

        return expandableListDetail;
    }
}
