/*
 * Backs an expandable list of complaint types. Each group has one child row, which holds a radio
 * button for every reason listed under that type. Checking a reason stores a code built from the
 * group and reason positions, and getComplaintType and getComplaintReason later read the selection
 * from it. Group titles come from types, and reasons maps each type string to its reason texts.
 */
package net.torvibex.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;

import net.torvibex.android.R;

public class ComplaintsAdapter extends BaseExpandableListAdapter {

    private List<String> types;
    private HashMap<String, List<String>> reasons;
    /**
     * complaintType and complaintReason stay null until a reason is checked. lastCheckedTag keeps
     * the tag of the last checked button so that button can be checked again when a child row is
     * rebuilt.
     */
    private String complaintType = null;
    private String complaintReason = null;
    private String lastCheckedTag = null;
    private Context context;

    public ComplaintsAdapter(List<String> types, HashMap<String, List<String>> reasons, Context context) {
        super();

        this.types = types;
        this.reasons = reasons;
        this.context = context;
    }

    public int getGroupCount() {

        return types.size();
    }

    public Object getGroup(int groupPosition) {

        return types.get(groupPosition);
    }

    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.complaints_group_item, null);
        }
        String type = (String)getGroup(groupPosition);
        TextView title = view.findViewById(R.id.title);
        title.setText(type);

        return view;
    }

    public boolean hasStableIds() {
        return false;
    }

    public Object getChild(int groupPosition, int childPosition) {

        // Returns a single reason text; a type with no entry in reasons throws
        // NullPointerException here.
        return reasons.get(types.get(groupPosition)).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;
    }

    public int getChildrenCount(int groupPosition) {

        // Each group has exactly one child: the row that holds all of its reasons as radio
        // buttons.
        return 1;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {

        // A new row is inflated on every call and the passed view is never reused, so the checked
        // state is restored from lastCheckedTag further down.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View childView = inflater.inflate(R.layout.complaints_reason_item, null);
        final RadioGroup reasonsRadioGroup = childView.findViewById(R.id.reasons);
        List<String> subReasons = reasons.get(types.get(groupPosition));
        String tagPrefix;
        // Group 0 gets prefix "3", group 1 gets "2" and any later group gets "1". The 1-based
        // reason index follows the prefix, so the second reason of group 1 is tagged "22".
        if (groupPosition == 0) {
            tagPrefix = "3";
        }
        else if (groupPosition == 1) {
            tagPrefix = "2";
        }
        else {
            tagPrefix = "1";
        }
        for (int i = 0; i < subReasons.size(); i++) {
            RadioButton button = new RadioButton(context);
            button.setText(subReasons.get(i));
            button.setTextColor(ContextCompat.getColor(context, R.color.complaints_reason_color));
            button.setTag(tagPrefix + Integer.toString(i + 1));
            reasonsRadioGroup.addView(button);
        }
        reasonsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton button = reasonsRadioGroup.findViewById(checkedId);
                complaintReason = (String)button.getTag();
                if ((complaintReason != null) && (complaintReason.length() > 0)) {
                    // The type is the tag's first character, so "22" gives type "2". Reason
                    // indexes of 10 or more add digits only after the prefix: "310" still gives
                    // "3".
                    complaintType = complaintReason.charAt(0) + "";
                }
                lastCheckedTag = complaintReason;
            }
        });
        // Checking the button fires the listener set above, which stores the same tag again.
        // Because every tag carries its group prefix, only the group the selection came from finds
        // a matching button.
        if (lastCheckedTag != null) {
            RadioButton button = reasonsRadioGroup.findViewWithTag(lastCheckedTag);
            if (button != null) {
                button.setChecked(true);
            }
        }
        return childView;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }

    public String getComplaintType() {
        return complaintType;
    }

    public String getComplaintReason() {
        return complaintReason;
    }
}
