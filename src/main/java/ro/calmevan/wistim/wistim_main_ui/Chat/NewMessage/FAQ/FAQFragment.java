/*
 * Shows the FAQ entries of the selected chat category as an expandable list, with a text box for
 * writing a new message. The host activity must implement NewMessageListener: onAttach casts the
 * context to it, and onCreateView asks it for the category and hides its Next button. The send
 * button passes the typed text to its onCreateChat. The reference is dropped in onDetach.
 */
package ro.calmevan.wistim.wistim_main_ui.Chat.NewMessage.FAQ;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.data_model.ChatCategory;
import ro.calmevan.wistim.wistim_main_ui.Chat.NewMessage.NewMessageListener;

public class FAQFragment extends Fragment {

    EditText chatBoxEditText;
    ImageButton sendMessageButton;
    ExpandableListView expandableListView;
    ExpandableListAdapter expandableListAdapter;
    List<String> expandableListTitle;
    HashMap<String, List<String>> expandableListDetail;

    private NewMessageListener callback;
    private ChatCategory selectedChatCategory;

    @Override
    public void onAttach( Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the hosting activity does not implement
        // NewMessageListener.
        callback = (NewMessageListener)context;
    }

    public View onCreateView( LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);
        // The Next button is hidden while this screen is shown, and the category is read here,
        // after a recreated activity has restored it.
        callback.hiddingNextButton(true);
        selectedChatCategory = callback.getSelectedCategory();

        View view = layoutInflater.inflate(R.layout.fragment_faq, container, false);

        chatBoxEditText = view.findViewById(R.id.message_edit_text);

        sendMessageButton = view.findViewById(R.id.send_message_button);
        sendMessageButton.setOnClickListener(this::sendMessageButtonAction);

        expandableListView = view.findViewById(R.id.faq_expandable_view);

        expandableListDetail = new ExpandableListDataSource(selectedChatCategory).getData();
        // Group titles come from the map's key set, so they appear in HashMap iteration order, not
        // the order the FAQs were fetched in.
        expandableListTitle = new ArrayList<>(expandableListDetail.keySet());

        expandableListAdapter = new FAQAdapter(getContext(), expandableListTitle, expandableListDetail);

        expandableListView.setAdapter(expandableListAdapter);


        return view;
    }


    private void sendMessageButtonAction(View view) {

        // The keyboard is hidden before the text is handed on; requireNonNull throws if the
        // fragment has no activity or no view at that moment.
        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(Objects.requireNonNull(getView()).getWindowToken(), 0);

        String chatMessage = chatBoxEditText.getText().toString();
        // The text is passed as typed, including an empty string.
        callback.onCreateChat(chatMessage);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }
}
