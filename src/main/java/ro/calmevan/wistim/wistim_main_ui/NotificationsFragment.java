/*
 * Shows the stored messages in a list and lets the user either open the action a message carries
 * or delete a chosen set of messages. On view creation it loads messages from MessageDS on a
 * background task and marks them read, telling the Listener when that is done. While the fragment
 * is resumed, a sync-complete broadcast triggers a reload. The options menu, the adapter's select
 * mode and the floating delete button change together. Choosing delete enters select mode, while
 * confirming or cancelling the prompt, or picking cancel, returns to normal mode and hides the
 * button.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Date;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.data_model.Message;
import ro.calmevan.wistim.data_model.RendezVous;
import ro.calmevan.wistim.data_model.ViewAdviceActionArgs;
import ro.calmevan.wistim.data_model.ViewSurveyActionArgs;
import ro.calmevan.wistim.data_model.ViewTreatmentActionArgs;
import ro.calmevan.wistim.data_sets.MessageDS;
import ro.calmevan.wistim.data_sets.RendezVousDS;
import ro.calmevan.wistim.interfaces.SimpleCallback;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.MarkMessageAsReadService;
import ro.calmevan.wistim.services.requests.MarkMessageAsReadRequest;
import ro.calmevan.wistim.wistim_main_ui.SurveyCovid19.SurveyActivity;

public class NotificationsFragment extends Fragment {
    public static final String TAG = "MessagesFragment";
    /**
     * These are the modes held in currentAction. ACTION_NONE shows the delete menu and opens
     * messages on tap, while ACTION_DELETE shows the cancel menu while rows are being selected.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_DELETE = 1;
    // The broadcast receiver used to listen from broadcasts from services
    private BroadcastReceiver syncCompleteBroadcastReceiver;
    // An IntentFilter for the syncCompleteBroadcastReceiver
    private IntentFilter syncCompleteIntentFilter;
    private ListView listView;
    private MessagesAdapter2 adapter;
    private FloatingActionButton fab_delete;
    private int currentAction = ACTION_NONE;
    /**
     * Package-visible so the host can set it; every use checks for null, so the fragment runs
     * without one.
     */
    Listener listener = null;
    /**
     * Position of the most recently toggled row, used as the anchor for long-press range
     * selection; it is null until the first toggle.
     */
    private Integer lastSelectedIndex = null;

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * One callback object receives both requests to navigate to a treatment and notice that
     * messages were marked read.
     */
    interface Listener extends OnViewTreatmentListener {
        void onMessagesRead();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs again whenever the menu is rebuilt, so the shown item follows currentAction.
        if (currentAction == ACTION_NONE)
            inflater.inflate(R.menu.menu_delete, menu);
        else
            inflater.inflate(R.menu.menu_cancel, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_delete:
                currentAction = ACTION_DELETE;
                // Turning the options-menu flag off and back on makes the fragment ask its host to
                // rebuild the menu, which swaps delete for cancel through onCreateOptionsMenu.
                setHasOptionsMenu(false);
                setHasOptionsMenu(true);
                adapter.beginSelectMode();
                break;
            case R.id.action_cancel:
                currentAction = ACTION_NONE;
                setHasOptionsMenu(false);
                setHasOptionsMenu(true);
                adapter.endSelectMode();
                hideDeleteButton();
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each sync-complete broadcast reloads the whole list from MessageDS.
        syncCompleteBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Notifications were synced
                loadMessagesAsync();
            }
        };

        syncCompleteIntentFilter = new IntentFilter("ro.calmevan.wistim.ACTION_SYNC_COMPLETE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        setHasOptionsMenu(true);

        adapter = new MessagesAdapter2(getContext());

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // In select mode a tap toggles that row; otherwise the row id is passed on as the message
        // id to look up and act on.
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            if (adapter.isSelectMode()) {
                updateSelection(itemView, position, id);
            } else {
                performActionForMessage(id);
            }
        });

        listView.setOnItemLongClickListener((parent, itemView, position, id) -> {
            // Outside select mode the long press is reported as unhandled.
            if (!adapter.isSelectMode()) return false;

            // A long press toggles every message between the last selected item and this one
            Integer _lastIndex = lastSelectedIndex;
            if (_lastIndex == null || position == _lastIndex) {
                updateSelection(itemView, position, id);
            } else {
                int minIndex = Math.min(position, _lastIndex);
                int maxIndex = Math.max(position, _lastIndex);
                boolean maxIsPosition = maxIndex == position;

                // The anchor row is skipped because it was already toggled, and the pressed row is
                // included. Example: anchor 2 and press 5 give min 2, max 5, maxIsPosition true,
                // so rows 3 to 5 toggle. Anchor 4 and press 1 give maxIsPosition false, so rows 1
                // to 3 toggle.
                for (int i = minIndex + (maxIsPosition ? 1 : 0); i <= maxIndex - (maxIsPosition ? 0 : 1); i++) {
                    MessagesAdapter2.Item _item = adapter.getItem(i);

                    // only message items can be selected
                    if (_item.type != 2) continue;

                    adapter.toggleSelectItem(_item.id);
                }

                // The whole list is redrawn because many rows may have changed, unlike a single
                // tap, which ticks one checkbox in place.
                adapter.notifyDataSetChanged();

                if (adapter.getSelectedIds().size() > 0)
                    showDeleteButton();
                else hideDeleteButton();

                // The pressed row becomes the anchor for the next range.
                lastSelectedIndex = position;
            }

            return true;
        });

        fab_delete = (FloatingActionButton) view.findViewById(R.id.fab_delete);
        fab_delete.hide();
        // Accepting deletes the selected messages and then leaves select mode; cancelling only
        // leaves select mode. Both paths restore the delete menu and hide this button.
        fab_delete.setOnClickListener(v -> {
            promptDeleteMessages(
                    () -> {
                        deleteSelectedMessages(
                                () -> {
                                    adapter.notifyDataSetChanged();
                                }
                        );
                        currentAction = ACTION_NONE;
                        setHasOptionsMenu(false);
                        setHasOptionsMenu(true);
                        adapter.endSelectMode();
                        hideDeleteButton();
                    },
                    () -> {
                        currentAction = ACTION_NONE;
                        setHasOptionsMenu(false);
                        setHasOptionsMenu(true);
                        adapter.endSelectMode();
                        hideDeleteButton();
                    }
            );
        });


        // Every time the view is created, the list reloads and messages are marked read.
        loadMessagesAsync();
        markAsReadAsync();

        return view;
    }

    /**
     * Toggles one row, ticks its checkbox directly rather than redrawing the list, shows the
     * delete button while any id is selected, and makes the row the range anchor.
     */
    private void updateSelection(View view, int position, long id) {
        boolean selected = adapter.toggleSelectItem(id);
        MessagesAdapter2.ItemViewHolder holder = (MessagesAdapter2.ItemViewHolder) view.getTag();
        // only message items have a checkbox
        if (holder != null && holder.type == 2) {
            ((MessagesAdapter2.MessageViewHolder) holder).checkBox.setChecked(selected);
        }

        if (adapter.getSelectedIds().size() > 0)
            showDeleteButton();
        else hideDeleteButton();

        lastSelectedIndex = position;
    }

    /**
     * Runs the action named by the stored message. A missing message, action or argument string,
     * or arguments that fail to parse, end the call without effect, and parse errors are logged.
     */
    private void performActionForMessage(long id) {
        Message msg = MessageDS.getInstance().findById(id);

        if (msg == null || msg.getAction() == null) return;

        String actionArgs = msg.getActionArgs();
        switch (msg.getAction()) {
            case viewAdvice:
                if (actionArgs == null) {
                    return;
                }

                ViewAdviceActionArgs args_viewAdvice = null;
                try {
                    args_viewAdvice = ViewAdviceActionArgs.fromString(actionArgs);
                } catch (Exception e) {
                    Log.e(TAG, "Can't parse action args", e);
                }

                if (args_viewAdvice == null) return;

                viewAdvice(args_viewAdvice.rdvId);
                break;
            case viewTreatment:
                if (actionArgs == null) {
                    return;
                }

                ViewTreatmentActionArgs args_viewTreatment = null;
                try {
                    args_viewTreatment = ViewTreatmentActionArgs.fromString(actionArgs);
                } catch (Exception e) {
                    Log.e(TAG, "Can't parse action args", e);
                }

                // A treatment link also needs a date, since the listener navigates by date.
                if (args_viewTreatment == null || args_viewTreatment.date == null) return;

                viewTreatment(args_viewTreatment.date);
                break;
            case viewCovidSurvey:
                if (actionArgs == null) {
                    return;
                }

                ViewSurveyActionArgs args_viewSurvey = null;
                try {
                    args_viewSurvey = ViewSurveyActionArgs.fromJsonString(actionArgs);
                } catch (Exception e) {
                    Log.e(TAG, "Can't parse action args", e);
                }

                if (args_viewSurvey == null) return;

                // A survey marked completed with "1" only shows a notice; any other value opens
                // the survey for that rendezvous id.
                if (args_viewSurvey.isCompleted.equals("1")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    builder.setTitle("")
                            .setMessage(getString(R.string.covidQuestionnaireAlreadyCompleted))
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            })
                            .create().show();
                    return;
                }

                Intent intent = new Intent(getActivity(), SurveyActivity.class);
                intent.putExtra("rdvId", args_viewSurvey.rdvId);
                startActivityForResult(intent, SurveyActivity.REQUEST_CODE_SURVEY);
                break;
        }
    }

    /**
     * Opens the advice screen only when the rendezvous exists and has advice text; empty text
     * shows a short toast instead.
     */
    private void viewAdvice(long rdvId) {
        RendezVous rendezVous = RendezVousDS.getInstance().findById(rdvId);

        if (rendezVous == null) return;

        if (TextUtils.isEmpty(rendezVous.getAdvices())) {
            Toast.makeText(getContext(), R.string.no_advices_available, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(getContext(), AdvicesActivity.class);

        intent.putExtra("RendezvousId", rdvId);

        startActivity(intent);
    }

    private void viewTreatment(Date date) {
        // Showing the treatment is left to the host; with no listener the request is dropped.
        if (listener == null) {
            return;
        }

        listener.onViewTreatment(date);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu and the sync receiver are active over the same resumed span, so broadcasts sent
        // while paused cause no reload.
        this.setMenuVisibility(true);

        // Register the broadcast receiver to receive sync complete broadcasts
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(syncCompleteBroadcastReceiver, syncCompleteIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.setMenuVisibility(false);

        // Unregister the receiver for sync complete broadcasts
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncCompleteBroadcastReceiver);
    }

    private void showDeleteButton() {
        fab_delete.show();
    }

    private void hideDeleteButton() {
        fab_delete.hide();
    }

    /**
     * The dialog is not cancelable, so it closes only through one of its two buttons and exactly
     * one callback runs, which keeps select mode from being left half-finished.
     */
    private void promptDeleteMessages(SimpleCallback accept, SimpleCallback cancel) {
        new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setTitle(R.string.confirm_delete_messages_title)
                .setMessage(getString(R.string.confirm_delete_messages_message))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        accept.callback();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cancel.callback();
                    }
                })
                .show();
    }

    private void deleteSelectedMessages(SimpleCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The selected ids are copied before the adapter drops those rows, and the same ids are
        // then soft-deleted in MessageDS before the callback runs.
        Long[] ids = new Long[adapter.getSelectedIds().size()];
        adapter.getSelectedIds().toArray(ids);

        adapter.removeSelectedMessages();

        MessageDS.getInstance().softDelete(ids);

        progressDialog.dismiss();

        callback.callback();
    }

    private void markAsReadAsync() {
        String lastMessageDate = MessageDS.getInstance().getStringLastMessageDate();

        // With no last message date there is nothing to mark, so neither the server request nor
        // the local update happens.
        if (lastMessageDate == null) return;

        final MarkMessageAsReadService service =
                RetrofitClient.getClient().create(MarkMessageAsReadService.class);

        // The request carries the session token and the newest message date as text.
        final MarkMessageAsReadRequest request =
                new MarkMessageAsReadRequest(WistimApp.connection.getToken(), lastMessageDate);

        service.markMessageAsRead(request);

        // The local update runs off the main thread. onPostExecute runs on the main thread, where
        // the listener is told the messages are read.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                MessageDS.getInstance().markAsRead();

                return null;
            }

            @Override
            protected void onPostExecute(Void aBoolean) {
                super.onPostExecute(aBoolean);

                if (listener != null) {
                    listener.onMessagesRead();
                }
            }
        }.execute();
    }

    private void loadMessagesAsync() {
        // The query runs in the background, and its result is handed to the adapter on the main
        // thread.
        new AsyncTask<Void, Void, List<Message>>() {
            @Override
            protected List<Message> doInBackground(Void... voids) {
                return MessageDS.getInstance().findAll(false);
            }

            @Override
            protected void onPostExecute(List<Message> messages) {
                adapter.setMessages(messages);
            }
        }.execute();
    }
}
