/*
 * Feeds an ExpandableListView from two collections held by reference: an ordered question list
 * that fixes the group positions, and a map from question text to its answers. Every count, item
 * and view resolves a group position through the list first and then the map, so the two must stay
 * in agreement. Each row view is inflated only when no recycled view is passed in, and each bind
 * resets only its text.
 */
package ro.calmevan.wistim.wistim_main_ui.Chat.NewMessage.FAQ;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ro.calmevan.wistim.R;

/**
 * The FAQ of a chat category as an expandable list: each question is a group, its answers are
 * the group's children, found in the map under the question's text.
 */
public class FAQAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> expandableListTitle;
    private HashMap<String, List<String>> expandableListDetail;

    /**
     * Neither collection is copied. Each title needs a key in the map, or getChildrenCount and
     * getChild throw a NullPointerException for that group. Duplicate titles make two groups that
     * share one answer list.
     */
    public FAQAdapter(Context context, List<String> expandableListTitle, HashMap<String, List<String>> expandableListDetail) {
        this.context = context;
        this.expandableListTitle = expandableListTitle;
        this.expandableListDetail = expandableListDetail;
    }

    @Override
    public int getGroupCount() {
        return expandableListTitle.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // With titles ["A", "B"] and the map holding "B" → [x, y], group 1 resolves to "B" and
        // reports 2 children.
        return expandableListDetail.get(expandableListTitle.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return expandableListTitle.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in every group, so a child id is unique only together with its
        // group position.
        return childPosition;
    }

    /**
     * Ids are positions, so they do not follow an item when the lists change.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled question row already holds this layout, so only its text is replaced.
        // Inflating with attachToRoot false leaves adding the row to the list itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_faq_question, parent, false);
        }
        TextView questionTextView = convertView.findViewById(R.id.faq_question_text_view);
        questionTextView.setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Answer rows use their own layout, so a child view is never reused as a group view.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_faq_answer, parent, false);
        }
        TextView answerTextView = convertView.findViewById(R.id.faq_answer_text_view);
        answerTextView.setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    /**
     * Answers are only read; tapping one does nothing.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
