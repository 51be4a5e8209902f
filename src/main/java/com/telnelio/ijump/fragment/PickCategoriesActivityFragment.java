/*
 * Shows the category-picking layout and wires save and cancel for its
 * PickCategoriesActivityActivity host. onAttach casts the host, so any other activity throws
 * ClassCastException. onActivityCreated then registers this fragment in the host's
 * mPickCategoriesActivityFragment field and looks the buttons up among the activity's views. Both
 * buttons hand an empty Intent to the host's returnResult.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnelio.ijump.PickCategoriesActivityActivity;
import com.telnelio.ijump.R;

public class PickCategoriesActivityFragment extends Fragment implements View.OnClickListener {

	private Context mContext;
    private ImageView saveButton;
    private ImageView cancelButton;
    private PickCategoriesActivityActivity mActivity;

	public PickCategoriesActivityFragment()
	{}

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        this.mContext = activity;
        this.mActivity = (PickCategoriesActivityActivity)activity;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate( R.layout.fragment_pick_categories_activity, null);
	}

    /**
     * Gives the host no Intent when back is pressed.
     */
    public Intent onBackPressed() {
    	return null;
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		mActivity.mPickCategoriesActivityFragment = this;

        // Found in the activity rather than in this fragment's view, so the host's layout must
        // contain these ids.
        saveButton = (ImageView)getActivity().findViewById( R.id.save );
        cancelButton = (ImageView)getActivity().findViewById( R.id.cancel );

		saveButton.setOnClickListener( this );
		cancelButton.setOnClickListener( this );

	}

	@Override
	public void onClick( View v ) {
		Intent dataIntent;
		switch( v.getId() ) {
			case R.id.save:
    			dataIntent = new Intent();
				mActivity.returnResult( dataIntent );
				break;
			case R.id.cancel:
    			dataIntent = new Intent();
				mActivity.returnResult( dataIntent );
				break;
			default:
				// Only save and cancel are registered; any other view throws.
				throw new UnsupportedOperationException();
		}
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
