/*
 * Builds a cancelable purchase prompt and reports a tap on its single positive button to the host
 * activity. Its explanatory text comes from a string resource passed in the arguments. The
 * listener is picked up in onAttach only if the activity implements BuyNotificationsListener;
 * otherwise the button just closes the dialog.
 */
package by.talvitia.ineedaflat.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import by.talvitia.ineedaflat.R;

public class BuyNotificationsDialog extends DialogFragment {
	public static final String REASON_TEXT_ARG = "REASON_TEXT_ARG";
	
	private BuyNotificationsListener mListener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof BuyNotificationsListener) {
			mListener =  (BuyNotificationsListener)activity;
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_buyNotifications_title);
		
		// Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
		View view = inflater.inflate(R.layout.dialog_buy_notifications, null);

        TextView reasonText = (TextView) view.findViewById(R.id.buyPremuimReason);
        // Arguments must be set, since getArguments() is dereferenced. A missing key yields 0,
        // which fails the check below, so the layout's own text is kept.
        int reasonTextRes = this.getArguments().getInt(REASON_TEXT_ARG);
        if (reasonTextRes > 0) {
        	reasonText.setText(reasonTextRes);
        }
            
		builder.setView(view);
		
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.dialog_buyNotifications_btn_buy_play, 
				new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               // Null when the host does not implement the interface, so the tap then only closes
               // the dialog.
               if (mListener != null) {
            	   mListener.onGooglePlayPaymentChoosed();
               }
               
            }
        });
		return builder.create();
	}
	
	/**
	 * Implemented by hosts that start the payment flow once the user chooses to buy.
	 */
	public interface BuyNotificationsListener {
        void onGooglePlayPaymentChoosed();
	}
	
}
