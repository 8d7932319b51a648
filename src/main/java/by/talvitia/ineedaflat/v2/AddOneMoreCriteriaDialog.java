/*
 * Dialog that lists the criteria widgets not yet present in a container and adds the chosen one to
 * it. setWidgetsContainer must be called before the dialog is created, because onCreateDialog
 * hands the container to the factory and the click handler adds views to it. The host must be a
 * CriteriaActivity whose intent carries "INTENT_SECTION_TO_SETUP", which selects the section whose
 * widgets are offered.
 */
package by.talvitia.ineedaflat.v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import by.talvitia.ineedaflat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddOneMoreCriteriaDialog extends DialogFragment {
	private ViewGroup widgetsContainer;
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_addCriteria_title);

        String section = ((CriteriaActivity)getActivity()).getIntent().getStringExtra("INTENT_SECTION_TO_SETUP");
        // The map keys are the labels shown in the dialog, so the labels appear in the map's
        // iteration order.
        final Map<String, CriteriaWidget> widgetsAllowedToBeAdded = CriteriaWidgetsFactory.createAllExceptAlreadyAdded(
                getActivity(), section, widgetsContainer);

        // Copying the keys into a list fixes the order, so a tapped position maps back to the same
        // label and from there to its widget.
        final List<String> choises = new ArrayList<String>();
        for (String s : widgetsAllowedToBeAdded.keySet()) {
            choises.add(s);
        }

        builder.setItems(choises.toArray(new CharSequence[choises.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                String choise = choises.get(pos);
                CriteriaWidget widget = widgetsAllowedToBeAdded.get(choise);
                
                // The widget is added at the end of the container, full width and at its own
                // height.
                LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                              LinearLayout.LayoutParams.WRAP_CONTENT);
                widgetsContainer.addView(widget.asView(), layoutParams);
            }
        });
        builder.setCancelable(true);

        return builder.create();
    }
	
	public ViewGroup getWidgetsContainer() {
		return widgetsContainer;
	}
	public void setWidgetsContainer(ViewGroup widgetsContainer) {
		this.widgetsContainer = widgetsContainer;
	}
}
