package com.brarano.cabin.groups;

import android.content.Intent;
import android.os.Bundle;

import com.brarano.api.v2.model.CabinGroup;
import com.brarano.cabin.R;

/**
 * Edits the name and type of the group passed as ExtraGroup, on the create-group screen in its
 * edit mode. Saving hands the change to ManageGroupService.
 */
public class EditGroupActivity extends CreateNewGroupActivity {

    protected CabinGroup mGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGroup = getIntent().getParcelableExtra(CabinGroup.EXTRA_GROUP);
        // Without a group the activity closes. On a restore the fragment manager brings back the
        // edit fragment, so it is only added on first creation.
        if (mGroup == null) {
            finish();
        } else if (savedInstanceState == null) {
            // Takes the place of the empty create-group screen the superclass has added.
            mCreateGroupFragment = CreateGroupFragment.newInstance(mGroup);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, mCreateGroupFragment)
                    .commit();
        }
    }

    @Override
    public GroupCreationListener onSaveCreateGroup(CreateGroupDetails createGroupDetails) {
        mGroupDetails = createGroupDetails;
        // Nothing is sent when neither name nor type changed; the activity finishes either way.
        // The name is compared as entered and sent trimmed.
        if (!createGroupDetails.getGroupName().equals(mGroup.getName())
                || createGroupDetails.getType() != mGroup.getType()) {
            Intent updateGroupIntent = new Intent(this, ManageGroupService.class);
            updateGroupIntent.setAction(ManageGroupService.ACTION_UPDATE_GROUP);
            updateGroupIntent.putExtra("id", mGroup.getId());
            updateGroupIntent.putExtra("name", createGroupDetails.getGroupName().trim());
            updateGroupIntent.putExtra("type", createGroupDetails.getType().getServerId());
            startService(updateGroupIntent);
        }
        finish();
        return this;
    }
}
