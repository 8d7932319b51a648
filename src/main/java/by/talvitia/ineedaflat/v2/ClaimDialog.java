/*
 * Lets the user pick a complaint type for an ad, then hands over to ClaimReasonDialog to collect
 * the text. The chosen list index is mapped to a type string and combined with the ad URL and
 * phone numbers from this dialog's arguments into a Claim. That Claim is passed to the next dialog
 * as a serializable argument.
 */
package by.talvitia.ineedaflat.v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.entity.Claim;

public class ClaimDialog extends DialogFragment {
	public static final String KEY_ARG_PRODUCT_URL = "KEY_ARG_PRODUCT_URL";
	public static final String KEY_ARG_PRODUCT_PHONES = "KEY_ARG_PRODUCT_PHONES";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.claim_title);
		builder.setItems(R.array.claim_type, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String claimType = null;
				// Index order must match the R.array.claim_type entries: 0 gives "agency", 1 gives
				// "incorrectAd", anything else "unknown". ClaimReasonDialog compares these exact
				// strings.
				switch (which) {
				case 0:
					claimType = "agency";
					break;
				case 1:
					claimType = "incorrectAd";
					break;
				default:
					claimType = "unknown";
					break;
				}
				
				Claim claimToSend = new Claim();
				claimToSend.setUrl(getArguments().getString(KEY_ARG_PRODUCT_URL));
				claimToSend.setPhones(getArguments().getStringArray(KEY_ARG_PRODUCT_PHONES));
				claimToSend.setType(claimType);
				ClaimReasonDialog claimReasonDialog = new ClaimReasonDialog();
				Bundle args = new Bundle();
				args.putSerializable(ClaimReasonDialog.KEY_ARG_CLAIM, claimToSend);
				claimReasonDialog.setArguments(args);
				// Picking an item closes this list dialog by default, so the reason dialog
				// replaces it rather than stacking on top.
				claimReasonDialog.show(getFragmentManager(), "claimReason");
			}
		});
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.claim_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	ClaimDialog.this.dismiss();
            }
        });
		return builder.create();
	}
	
}
