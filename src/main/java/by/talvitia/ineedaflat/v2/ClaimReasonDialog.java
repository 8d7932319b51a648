/*
 * Collects the free-text reason for a complaint and sends it to the server in the background. The
 * Claim built by ClaimDialog arrives as a serializable argument, and its type picks the label
 * shown above the text field. On send, the typed text is stored in the claim. The claim, the
 * target endpoint and a success message are then passed as extras to PostToServerService, which
 * does the posting outside this dialog.
 */
package by.talvitia.ineedaflat.v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import by.talvitia.ineedaflat.AppServerConsts;
import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.service.PostToServerService;
import by.talvitia.ineedaflat.v2.entity.Claim;

public class ClaimReasonDialog extends DialogFragment {
	public static final String KEY_ARG_CLAIM = "KEY_ARG_CLAIM";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Final so the button listener fills in the text on this same object before sending. The
		// argument must be present, or the type checks below throw.
		final Claim claimToSend = (Claim)getArguments().getSerializable(KEY_ARG_CLAIM);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.claim_title);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_claim_reason, null);
		TextView reasonLabel = (TextView)view.findViewById(R.id.claimReasonDialogLabel);
		// The type strings must match those set in ClaimDialog.
		if ("agency".equals(claimToSend.getType())) {
			reasonLabel.setText(R.string.claim_reason_agency);
		} else if ("incorrectAd".equals(claimToSend.getType())) {
			reasonLabel.setText(R.string.claim_reason_incorrectAd);
		} else {
			reasonLabel.setText(R.string.claim_reason_incorrectAd);
		}
		final EditText claimReason = (EditText)view.findViewById(R.id.claimReason);
		
		builder.setView(view);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.claim_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	ClaimReasonDialog.this.dismiss();
            }
        });
		builder.setPositiveButton(R.string.claim_send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// Empty input is sent as an empty string; nothing checks it.
            	claimToSend.setText(claimReason.getText().toString());
				Intent intent = new Intent(ClaimReasonDialog.this.getActivity(), PostToServerService.class);
				// The extra keys are plain strings that must match what PostToServerService reads.
				intent.putExtra("BEAN_INTENT_EXTRA", claimToSend);
				intent.putExtra("URL_INTENT_EXTRA", AppServerConsts.APP_SERVER_URL + AppServerConsts.POST_CLAIM_URL_PATH);
				intent.putExtra("SUCCESS_MESSAGE_INTENT_EXTRA", 
						ClaimReasonDialog.this.getResources().getString(R.string.claim_success));
				// startService lets the request carry on after the dialog is dismissed.
				ClaimReasonDialog.this.getActivity().startService(intent);
				
            }
        });
		return builder.create();
	}
	
}
