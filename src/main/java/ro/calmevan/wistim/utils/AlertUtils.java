/*
 * Static helpers that build dialogs with the app's custom alert theme: plain OK alerts, a list
 * chooser inflated from a layout, and a progress dialog. Every helper except getProgressDialog
 * shows its dialog at once, so it needs a Context that can host a window. getProgressDialog
 * returns its dialog unshown.
 */
package ro.calmevan.wistim.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ro.calmevan.wistim.R;

public class AlertUtils {

    /**
     * Private constructor, because the class only holds static methods.
     */
    private AlertUtils() {

    }

    /** Show info alert. */
    public static void displayProfileInfoAlert(Context context, int infoKey) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        // A null listener on the OK button still closes the dialog, since AlertDialog buttons
        // dismiss by default.
        alert.setMessage(infoKey).setPositiveButton(android.R.string.ok, null);
        alert.create();
        alert.show();
    }

    /** Display simple alert. **/
    public static void displayAlert(Context context, int messageResource, DialogInterface.OnClickListener confirmationListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        dialog.setMessage(messageResource).setPositiveButton(android.R.string.ok,confirmationListener);
        // The dialog is not cancelable, so back presses and outside taps are ignored and the user
        // must tap OK to close it.
        dialog.setCancelable(false);
        dialog.create();
        dialog.show();
    }

    /** Display simple alert. **/
    public static void displayAlert(Context context, String message, DialogInterface.OnClickListener confirmationListener) {
        // This works like the resource overload, but takes text built at runtime.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.ok,confirmationListener);
        dialog.setCancelable(false);
        dialog.create();
        dialog.show();
    }


    /** Interface to get call back on Item click. **/
    public interface  OnItemClickListener {
        void onItemClick(int position);
    }

    /**  Display alert with custom layout for photo picker. **/
    public static void displayPhotoChooserAlert(Context context, int titleResource,int optionsArrayResource, final OnItemClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        // It is inflated with a null parent because the builder supplies the dialog's container.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.photo_chooser_dialog, null);
        TextView mTitle = dialogView.findViewById(R.id.lbl_title);
        mTitle.setText(titleResource);
        String[] items = context.getResources().getStringArray(optionsArrayResource);
        ListView optionsList = dialogView.findViewById(R.id.lst_options);
        // Each string in the array becomes one row, and a row's position equals its index in the
        // array, which is the value the callback receives.
        optionsList.setAdapter(new ArrayAdapter<>(context, R.layout.photo_chooser_dialog_item, items));
        builder.setView(dialogView);
        // The dialog is created before the click listener is set so the listener can refer to it
        // and dismiss it.
        AlertDialog dialog = builder.create();
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The chooser is dismissed before the callback runs, so the chosen action starts
                // with the chooser already closed.
                dialog.dismiss();
                clickListener.onItemClick(position);
            }
        }) ;
        dialog.show();
    }

    /** Display a simple progress dialog. */
    public static AlertDialog getProgressDialog(Context context, int messageResource) {
        // Unlike the other helpers, this uses the default theme, can be cancelled with back, and
        // is returned without being shown; the caller shows and dismisses it.
        View progressView = View.inflate(context, R.layout.progress_layout, null);
        TextView progressText = progressView.findViewById(R.id.txt_message);
        progressText.setText(messageResource);

        return new AlertDialog.Builder(context).setView(progressView).setCancelable(true).create();
    }
}
