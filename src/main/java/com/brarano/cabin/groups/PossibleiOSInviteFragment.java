/*
 * Shows a dialog with no title bar and a transparent background that lists invitees by name and
 * email, then reports the user's choice to its parent fragment. newInstance packs the invitees and
 * a finishing flag into the arguments bundle. onCreateView reads them back, fills the list through
 * the nested adapter and wires the OK and cancel buttons. Either button dismisses the dialog and
 * calls the parent's OnPossibleiOSInviteResponse callback when the parent implements it. Each
 * button also logs one analytics event and one Flurry event.
 */
package com.brarano.cabin.groups;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.api.model.Invitee;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinDialogFragment;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class PossibleiOSInviteFragment extends CabinDialogFragment {

    private static final String TAG = PossibleiOSInviteFragment.class.getSimpleName();

    protected static final String ARGUMENT_FINISHING_INVITES = "ArgumentFinishingInvites";

    /**
     * The varargs are copied into an ArrayList because a Bundle stores parcelable lists only in
     * that form. Calling with no invitees stores an empty list, so the dialog later shows no rows.
     */
    public static PossibleiOSInviteFragment newInstance(boolean isFinishingInvites, Invitee... invitee) {
        PossibleiOSInviteFragment fragment = new PossibleiOSInviteFragment();
        Bundle arguments = new Bundle();
        ArrayList<Invitee> invitees = new ArrayList<Invitee>();
        for (Invitee anInvitee : invitee) {
            invitees.add(anInvitee);
        }
        arguments.putParcelableArrayList("ArgumentInvitee", invitees);
        arguments.putBoolean(ARGUMENT_FINISHING_INVITES, isFinishingInvites);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog's title bar while keeping whatever theme is already
        // set.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the dialog do not dismiss it, so the two buttons below are the way a
        // choice reaches the parent.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ArrayList<Invitee> invitees = new ArrayList<Invitee>();
        // Only entries that are Invitee instances are kept. This same list is later passed to
        // onContinue, so the parent gets exactly the rows that were shown.
        if (getArguments().containsKey("ArgumentInvitee")) {
            ArrayList<Parcelable> possibleInvitees = getArguments().getParcelableArrayList("ArgumentInvitee");
            for (Parcelable possibleInvitee : possibleInvitees) {
                if (possibleInvitee instanceof Invitee) {
                    invitees.add(((Invitee) possibleInvitee));
                }
            }
        }

        // The layout is inflated with a null parent, so layout params declared on its root are not
        // applied.
        View view = inflater.inflate(R.layout.fragment_create_group_invites_ios, null);

        // With no invitees the adapter is never set and the list stays blank, while the buttons
        // still work.
        if (invitees.size() > 0) {
            ListView listView = (ListView) view.findViewById(R.id.group_create_invites_ios_list);
            listView.setAdapter(new PossibleiOSInviteFragmentAdapter(getActivity(), invitees));
        }

        view.findViewById(R.id.group_create_invites_ios_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive after the fragment has detached are ignored, so no callback
                // and no analytics event is sent.
                if (getActivity() != null) {
                    // dismissAllowingStateLoss still dismisses after the host has saved its state,
                    // where a plain dismiss would throw.
                    dismissAllowingStateLoss();
                    // A parent that does not implement the interface is skipped silently. Missing
                    // arguments make the finishing flag false.
                    if (getParentFragment() instanceof OnPossibleiOSInviteResponse) {
                        ((OnPossibleiOSInviteResponse) getParentFragment()).onContinue(
                                getArguments() != null && getArguments().getBoolean(ARGUMENT_FINISHING_INVITES), invitees);
                    }
                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "groups", "button_pressed", "do_ios_invite", null);
                    FlurryAgent.logEvent("Invite_DoiOSInvite");
                }
            }
        });

        view.findViewById(R.id.group_create_invites_ios_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    dismissAllowingStateLoss();
                    if (getParentFragment() instanceof OnPossibleiOSInviteResponse) {
                        ((OnPossibleiOSInviteResponse) getParentFragment()).onCancel();
                    }
                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "groups", "button_pressed", "cancel_ios_invite", null);
                    FlurryAgent.logEvent("Invite_CanceliOSInvite");
                }

            }
        });
        return view;
    }

    /**
     * Implemented by the parent fragment to learn the outcome. onContinue receives the finishing
     * flag given to newInstance together with the invitees that were listed.
     */
    public interface OnPossibleiOSInviteResponse {
        void onContinue(boolean finishingInvites, ArrayList<Invitee> invitees);

        void onCancel();
    }

    protected static class PossibleiOSInviteFragmentAdapter extends ArrayAdapter<Invitee> {

        public PossibleiOSInviteFragmentAdapter(Context context, List<Invitee> objects) {
            // The resource id is -1 because getView inflates its own row layout, so ArrayAdapter's
            // default row view is never used.
            super(context, -1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only new rows inflate the layout and cache their TextViews in a ViewHolder tag.
            // Recycled rows reuse that tag and just rebind the text.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.possible_ios_list_item, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.email = (TextView) convertView.findViewById(R.id.email);
                convertView.setTag(viewHolder);
            }

            Invitee item = getItem(position);
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.name.setText(item.getName());
            viewHolder.email.setText(item.getEmail());

            return convertView;
        }

        private static class ViewHolder {
            private TextView name;
            private TextView email;
        }
    }
}
