/*
 * Lets the user edit a description and hand it back to AddDescriptionActivity. The starting text
 * comes from the activity's description extra. Save returns the edited text, cancel returns the
 * starting text, and the hashtag button inserts a # through the shared text helper.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnelio.ijump.AddDescriptionActivity;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;

public class AddDescriptionFragment extends Fragment implements View.OnClickListener {
    private ImageView saveButton;
    private EditText description;
    private ImageView cancelButton;
    private String initialDescription;
    private AddDescriptionActivity mActivity;
    private Context mContext;
    private TextView addHashtag;
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        mContext = activity;
    	// The host must be an AddDescriptionActivity, or this cast throws ClassCastException.
    	mActivity = (AddDescriptionActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        View view = inflater.inflate(R.layout.fragment_add_description, null);
        this.saveButton = (ImageView) view.findViewById(R.id.save);
        this.cancelButton = (ImageView) view.findViewById(R.id.cancel);
        this.addHashtag = (TextView) view.findViewById(R.id.add_hashtag);
        this.description = (EditText) view.findViewById(R.id.description);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);
        // Registers itself on the activity, so the activity can reach this fragment.
        mActivity.mAddDescriptionFragment = this;
        this.saveButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        Intent intent = getActivity().getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) {
        	this.initialDescription = "";
        } else {
            // Extras without a description key leave initialDescription null.
            this.initialDescription = extras.getString("description");	
        }
        description.setText(this.initialDescription);
        addHashtag.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
    	// Defaults to true so that save returns the edits; cancel clears it and then shares the
    	// save path.
    	boolean saved = true;
    	
        switch (view.getId()) {
        case R.id.cancel:
        	saved = false;
        	// falls through to return the unchanged description
        case R.id.save:
        	returnResult(saved);
        	break;
        case R.id.add_hashtag:
        	Util.insertInEditTextAtCursor(this.description, ("#"));
        	break;
        default:
            // Only the three listeners set above reach onClick; any other view id throws.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Example: starting text "hi" edited to "hi #run" returns "hi #run" on save and "hi" on
     * cancel, both under the description key.
     */
    private void returnResult(boolean saved) {
    	Intent intent = new Intent();
    	String updatedDescription = this.description.getText().toString();

    	intent.putExtra("description", saved ? updatedDescription : initialDescription);
        mActivity.returnResult(intent);
    }

    /**
     * Always returns null.
     */
    public Intent onBackPressed() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
