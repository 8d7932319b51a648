/*
 * A form card of room-count check boxes that reads and writes an $in list of room counts in a
 * criteria map. It inflates widget_rooms into itself, starts with the one- and two-room boxes
 * checked, and its close button removes the card from its parent. Counts are written and matched
 * as Double values, so fromMap only recognises lists that hold doubles.
 */
package by.talvitia.ineedaflat.v2.criteria.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.CriteriaWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomsWidget extends LinearLayout implements CriteriaWidget {
    public static final String KEY_ATTR_ROOMS = "attributes.rooms";
    private static final String IN = "$in";

    private CheckBox oneRoom;
    private CheckBox twoRooms;
    private CheckBox threeRooms;
    private CheckBox fourAndMoreRooms;
    private CheckBox singleRoom;

    public RoomsWidget(Context context) {
        this(context, null);
    }

    public RoomsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.widget_rooms, this, true);

        oneRoom = (CheckBox) findViewById(R.id.oneRoomFlat);
        // These defaults stay when fromMap finds no rooms entry or no $in list.
        oneRoom.setChecked(true);
        twoRooms = (CheckBox) findViewById(R.id.twoRoomFlat);
        twoRooms.setChecked(true);
        threeRooms = (CheckBox) findViewById(R.id.threeRoomFlat);
        fourAndMoreRooms = (CheckBox) findViewById(R.id.fourRoomFlat);
        singleRoom = (CheckBox) findViewById(R.id.singleRoomFlat);

        ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
        // The close handler casts the parent to ViewGroup, so the card must sit inside one.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ViewGroup) RoomsWidget.this.getParent()).removeView(RoomsWidget.this);
            }
        });
    }

    @Override
    public void fromMap(Map<String, Object> criteriaMap) {
        Map roomsMap = (Map) criteriaMap.get(KEY_ATTR_ROOMS);
        if (roomsMap != null) {
            List values = (List) roomsMap.get(IN);
            if (values != null) {
                // contains compares with Double equals, so an Integer 1 in the list leaves the box
                // unchecked.
                oneRoom.setChecked(values.contains(1.0));
                twoRooms.setChecked(values.contains(2.0));
                threeRooms.setChecked(values.contains(3.0));
                // The four-and-more box is checked by 4.0 alone, even though toMap writes 4.0
                // through 7.0 for it.
                fourAndMoreRooms.setChecked(values.contains(4.0));

                // 0.0 is the value for the single-room option, kept apart from the flat sizes.
                singleRoom.setChecked(values.contains(0.0));
            }
        }
    }

    @Override
    public void toMap(Map<String, Object> criteriaMap) {
        // The rooms map is reused, but its $in list is replaced by a new one on every call.
        Map roomsMap = (Map) criteriaMap.get(KEY_ATTR_ROOMS);
        if (roomsMap == null) {
            roomsMap = new HashMap();
            criteriaMap.put(KEY_ATTR_ROOMS, roomsMap);
        }

        // If no box is checked the empty list is still written. With one-room and four-and-more
        // checked the result is [1.0, 4.0, 5.0, 6.0, 7.0].
        List values = new ArrayList();
        if (oneRoom.isChecked()) {
            values.add(1.0);
        }
        if (twoRooms.isChecked()) {
            values.add(2.0);
        }
        if (threeRooms.isChecked()) {
            values.add(3.0);
        }
        if (fourAndMoreRooms.isChecked()) {
            // The open-ended option becomes the counts 4 through 7; a count of 8 or more is not
            // matched.
            values.add(4.0);
            values.add(5.0);
            values.add(6.0);
            values.add(7.0);
        }
        if (singleRoom.isChecked()) {
            values.add(0.0);
        }
        roomsMap.put(IN, values);
    }

    @Override
    public View asView() {
        return this;
    }

    @Override
    public String key() {
        return KEY_ATTR_ROOMS;
    }
}
