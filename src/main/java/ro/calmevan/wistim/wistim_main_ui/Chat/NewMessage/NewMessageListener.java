package ro.calmevan.wistim.wistim_main_ui.Chat.NewMessage;

import ro.calmevan.wistim.data_model.ChatCategory;

/**
 * What FAQFragment needs from the screen that hosts it: the chat category the patient chose, the
 * host's Next button, and where to hand the written message.
 */
public interface NewMessageListener {

    /**
     * Hides the host's Next button when true, shows it when false.
     */
    void hiddingNextButton(boolean hide);

    /**
     * The category whose FAQ is shown and where the new chat is created.
     */
    ChatCategory getSelectedCategory();

    /**
     * Starts a new chat in the selected category with this first message.
     */
    void onCreateChat(String message);
}
