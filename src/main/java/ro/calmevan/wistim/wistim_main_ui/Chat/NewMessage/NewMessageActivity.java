package ro.calmevan.wistim.wistim_main_ui.Chat.NewMessage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.base.BaseActivity;
import ro.calmevan.wistim.data_model.ChatCategory;
import ro.calmevan.wistim.data_sets.ChatCategoriesDS;
import ro.calmevan.wistim.wistim_main_ui.Chat.NewMessage.FAQ.FAQFragment;

/**
 * Starts a new chat in two steps: the patient picks a chat category, then Next shows that
 * category's FAQ (FAQFragment), where the first message is written. The message and the category
 * id go back to ChatListFragment, which creates the chat on the server.
 */
public class NewMessageActivity extends BaseActivity implements NewMessageListener {

    ImageButton btnBack;
    Button btnNext;
    View categoriesView;
    ListView categoriesListView;

    /**
     * Kept in the same order as categoryNames, so a row position indexes this list directly.
     */
    private List<ChatCategory> chatCategories = new ArrayList<>();
    private ChatCategory selectedCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);

        TextView title = findViewById(R.id.txt_title);
        title.setText(getString(R.string.lbl_new_message).toUpperCase());

        // On the FAQ, back returns to the categories; on the categories it closes the screen
        // with no result.
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> onBackPressed());

        // Next stays disabled until a category is chosen.
        btnNext = findViewById(R.id.btn_next);
        btnNext.setEnabled(false);
        btnNext.setOnClickListener(v -> showFAQ());

        // Only active categories are offered: the server starts no chat in the others.
        List<String> categoryNames = new ArrayList<>();
        for (ChatCategory chatCategory : ChatCategoriesDS.getInstance().findAll()) {
            if (chatCategory.isActive()) {
                chatCategories.add(chatCategory);
                categoryNames.add(chatCategory.getName());
            }
        }

        categoriesView = findViewById(R.id.categories_layout);
        categoriesListView = findViewById(R.id.categories_list_view);
        categoriesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        categoriesListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, categoryNames));
        categoriesListView.setOnItemClickListener((parent, view, position, id) -> {
            selectedCategory = chatCategories.get(position);
            btnNext.setEnabled(true);
        });
        // Restores the choice after recreation. -1 means nothing was chosen. A position past the
        // rebuilt list, which happens when fewer categories are active now, leaves Next disabled.
        if (savedInstanceState != null) {
            int position = savedInstanceState.getInt("selectedCategoryPosition", -1);
            if (position >= 0 && position < chatCategories.size()) {
                selectedCategory = chatCategories.get(position);
                btnNext.setEnabled(true);
            }
        }

        // FAQFragment hides Next when its view is created; once it is popped the categories and Next
        // show again.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // A count of 0 means the FAQ was popped and the categories are on screen again.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                categoriesView.setVisibility(View.VISIBLE);
                hiddingNextButton(false);
            }
        });
    }

    /**
     * Puts the chosen category's FAQ over the categories, on the back stack.
     */
    private void showFAQ() {
        // Hidden rather than removed, so the list and its checked row remain when the FAQ is
        // popped.
        categoriesView.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.new_message_container, new FAQFragment())
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // indexOf gives -1 when no category was chosen, which onCreate reads as none.
        outState.putInt("selectedCategoryPosition", chatCategories.indexOf(selectedCategory));
    }

    @Override
    public void hiddingNextButton(boolean hide) {
        btnNext.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    @Override
    public ChatCategory getSelectedCategory() {
        return selectedCategory;
    }

    /**
     * Returns the message and the category id to ChatListFragment (request 1555) and closes. A
     * blank message is not sent, as in ChatScreenActivity; the patient stays on the FAQ.
     */
    @Override
    public void onCreateChat(String message) {
        if (StringsKt.isBlank(message)) return;

        Intent result = new Intent();
        result.putExtra("NewChatMessageKey", message);
        // Next, which opens the FAQ, is enabled only after selectedCategory has been set.
        result.putExtra("NewChatSelectedCategory", selectedCategory.getId());
        setResult(RESULT_OK, result);
        finish();
    }
}
