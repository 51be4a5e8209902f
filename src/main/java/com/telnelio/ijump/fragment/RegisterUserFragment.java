/*
 * Collects sign-up details and an optional profile photo, checks them locally and asks
 * LoginService to create the account. onActivityCreated wires the click handlers and two
 * ServiceResultReceivers, whose request codes let onReceiveResult tell a finished account creation
 * from a finished photo upload. A picked photo is shrunk, shown and kept as JPEG bytes in bdata.
 * After a successful creation, those bytes make uploadThumbRunnable poll the Datastore for the new
 * user id and start SettingsService, and the upload's reply finishes the activity with RESULT_OK.
 * Text field contents survive recreation through the saved-state Bundle.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnelio.ijump.EventTracker;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.R;
import com.telnelio.ijump.StaticWebActivity;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.service.LoginService;
import com.telnelio.ijump.service.ServiceResultReceiver;
import com.telnelio.ijump.service.SettingsService;
import com.telnelio.ijump.storage.Datastore;
import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import java.io.ByteArrayOutputStream;

/**
 * Acts as its own click listener, result receiver and image chooser listener, so onClick,
 * onReceiveResult and onImageChosen are all entered on this one instance.
 */
public class RegisterUserFragment extends Fragment implements
		ServiceResultReceiver.IReceiver, View.OnClickListener,
		ImageChooserListener {

	EditText mFirstName;
	EditText mLastName;
	EditText mEmail;
	EditText mPassword;
	EditText mPhoneNumber;

	ImageView mUserPhotoView;
	/**
	 * An ImageView used as the submit button; its click runs register().
	 */
	ImageView mRegister;

	private TextView mTOS;
	private TextView mPP;

	private Context mContext;

	ProgressDialog mProgressDialog;
	private ImageChooserManager mImageChooserManager;
	private Uri picUri;

	/**
	 * Shared app Datastore, set in onActivityCreated and read by uploadThumbRunnable for the
	 * stored user id and username.
	 */
	protected Datastore mDatastore;

	private ServiceResultReceiver mCreateResultReceiver;

	private ServiceResultReceiver mUploadResultReceiver;
	/**
	 * Each code is given to one receiver and comes back as requestCode in onReceiveResult, which
	 * is how the two replies are told apart.
	 */
	private static final int REQUEST_CREATE_USER = 1;
	private static final int REQUEST_UPLOAD_THUMB = 2;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Used to start StaticWebActivity and to build the invalid-name toast; it is set before
		// onCreateView runs.
		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is not attached here: the fragment manager adds the returned root itself.
		final View view = inflater.inflate(R.layout.fragment_register_user,
				container, false);

		mFirstName = (EditText) view.findViewById(R.id.first_name);
		mLastName = (EditText) view.findViewById(R.id.last_name);
		mEmail = (EditText) view.findViewById(R.id.email);
		mPassword = (EditText) view.findViewById(R.id.password);
        mPassword.setTypeface(Typeface.DEFAULT);
        mPassword.setTransformationMethod(new PasswordTransformationMethod());
		mPhoneNumber = (EditText) view.findViewById(R.id.phone_number);
        // setRawInputType only changes the keyboard offered and installs no filter, so the phone
        // text can still hold non-digit characters.
        mPhoneNumber.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		mRegister = (ImageView) view.findViewById(R.id.register);

		mUserPhotoView = (ImageView) view.findViewById(R.id.user_photo);
		mTOS = (TextView) view.findViewById(R.id.terms_of_service);
		mPP = (TextView) view.findViewById(R.id.privacy_policy);
		
		ImageView backButton = (ImageView) view.findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Finishes the host activity directly, without the setResult call that proceed()
				// makes.
				getActivity().finish();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Each receiver gets a Handler bound to the looper of the thread running this method,
		// which is the main thread, plus its own request code.
		mCreateResultReceiver = new ServiceResultReceiver(new Handler(), this,
				REQUEST_CREATE_USER);
		mUploadResultReceiver = new ServiceResultReceiver(new Handler(), this,
				REQUEST_UPLOAD_THUMB);

		mRegister.setOnClickListener(this);
		mPP.setOnClickListener(this);
		mTOS.setOnClickListener(this);
		mUserPhotoView.setOnClickListener(this);

		this.mDatastore = TelneLioApplication.getApplication().getDatastore();

		// Runs last, after onCreateView has bound the fields, so the saved text can be written
		// into them.
		restoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// prepareNewUser always returns an object, so in effect only outState is checked; all five
		// fields, the password included, go into the Bundle.
		NewUser nu = prepareNewUser();
		if (nu != null && outState != null) {
			outState.putString("firstName", nu.firstName);
			outState.putString("lastName", nu.lastName);
			outState.putString("email", nu.email);
			outState.putString("password", nu.password);
			outState.putString("phoneNumber", nu.phoneNumber);
		}
	}

	/**
	 * The Bundle is null on first creation; a missing key gives null, which setText shows as an
	 * empty field.
	 */
	private void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mFirstName.setText(savedInstanceState.getString("firstName"));
			mLastName.setText(savedInstanceState.getString("lastName"));
			mEmail.setText(savedInstanceState.getString("email"));
			mPassword.setText(savedInstanceState.getString("password"));
			mPhoneNumber.setText(savedInstanceState.getString("phoneNumber"));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Passes null to each receiver's setReceiver and drops the field, so neither receiver
		// keeps a reference to this destroyed fragment; the null checks cover a fragment destroyed
		// before onActivityCreated ran.
		if (mCreateResultReceiver != null) {
			mCreateResultReceiver.setReceiver(null);
			mCreateResultReceiver = null;
		}

		if (mUploadResultReceiver != null) {
			mUploadResultReceiver.setReceiver(null);
			mUploadResultReceiver = null;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the four views registered in onActivityCreated reach here, because the back button
		// has its own listener; any other id throws.
		switch (v.getId()) {
		case R.id.terms_of_service:
			StaticWebActivity.start(mContext,
					StaticWebFragment.TOS_URL);
			break;

		case R.id.privacy_policy:
			StaticWebActivity.start(mContext,
					StaticWebFragment.PP_URL);
			break;

		case R.id.register:
			register();
				// The event is recorded on every tap, whether or not validation passes and a
				// request is sent.
				EventTracker.addEvent("Email Register Submitted");
			break;

		case R.id.user_photo:
			pickFromGallery();
			break;

		default:
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the image picker's request code is handled, and resultCode is not consulted.
		// Success depends on whether intent data came back and whether pickFromGallery set
		// mImageChooserManager on this instance.
		if (requestCode == ChooserType.REQUEST_PICK_PICTURE) {
			if (data != null && mImageChooserManager != null) {
				mImageChooserManager.submit(requestCode, data);
			} else {
				Util.toast(getActivity(), R.string.error_picking_the_picture);
			}
		}
		return;
	}

	/**
	 * Snapshot of the five text fields, built fresh by prepareNewUser; its strings come from
	 * getText().toString() and so are never null.
	 */
	private class NewUser {
		String firstName;
		String lastName;
		String email;
		String password;
		String phoneNumber;
	}

	private NewUser prepareNewUser() {
		NewUser nu = new NewUser();
		nu.firstName = mFirstName.getText().toString();
		nu.lastName = mLastName.getText().toString();
		nu.email = mEmail.getText().toString();
		nu.password = mPassword.getText().toString();
		nu.phoneNumber = mPhoneNumber.getText().toString();
		return nu;
	}

	private void register() {

		final NewUser newUser = prepareNewUser();

		// Names containing '[' are rejected before any other check and get their own toast.
		if (!newUser.firstName.contains("[") &&
				!newUser.lastName.contains("[") ) {

			// empty_comment marks "no error": msgId keeps it only if every check passes. Checks
			// run in this order: email present, password of at least 5 characters, email format,
			// first name, last name. The first failure wins; for example, an empty email together
			// with a 3-character password shows only empty_email.
			int msgId = R.string.empty_comment;
			if (TextUtils.isEmpty(newUser.email)) {
				msgId = R.string.empty_email;
			} else if (TextUtils.isEmpty(newUser.password)
					|| newUser.password.length() < 5) {
				msgId = R.string.bad_password;
			} else if (!Util.checkEmail(newUser.email)) {
				msgId = R.string.incorrect_email_format;
			} else if (TextUtils.isEmpty(newUser.firstName)) {
				msgId = R.string.empty_first_name;
			} else if (TextUtils.isEmpty(newUser.lastName)) {
				msgId = R.string.empty_last_name;
			}

			if (msgId != R.string.empty_comment) {
				Util.toast(getActivity(), getString(msgId), true);
			} else {
				// The dialog's cancel listener nulls the field, so the cancel() in onReceiveResult
				// both closes it and clears mProgressDialog.
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getString(R.string.loading));
				mProgressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface arg0) {
								mProgressDialog = null;
							}
						});
				mProgressDialog.show();

				// The reply arrives through mCreateResultReceiver as REQUEST_CREATE_USER. The
				// phone number is sent without any check and may be empty.
				new LoginService.Builder(getActivity(), mCreateResultReceiver)
						.registerUser(newUser.firstName, newUser.lastName,
								newUser.email, newUser.password,
								newUser.phoneNumber);
			}
		}
		else {
			Toast.makeText(mContext, mContext.getString(R.string.name_has_invalid_characters), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the compressed photo bytes, the id and the username to SettingsService with 2005 as
	 * the action extra. The reply comes back through mUploadResultReceiver as
	 * REQUEST_UPLOAD_THUMB.
	 */
	private void uploadThumb(String userId, String username) {
		Intent intent = new Intent(getActivity(), SettingsService.class);
		intent.putExtra("output", bdata);
		intent.putExtra("user_id", userId);
		intent.putExtra("username", username);
		intent.putExtra("action", 2005);
		intent.putExtra("result_receiver", mUploadResultReceiver);
		getActivity().startService(intent);
	}

	@Override
	public void onReceiveResult(int requestCode, int resultCode,
			Bundle resultData) {
		// Closes the dialog shown by register(). By the time the upload reply arrives, the
		// creation reply has already nulled it, so this is skipped.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}

		switch (requestCode) {
		case REQUEST_CREATE_USER:

			// 200 means success. If a photo was picked, the activity stays open:
			// uploadThumbRunnable is handed to Util.setRunnable with 50, and the upload's reply
			// finishes the activity.
			if (resultCode == 200) {
				if (bdata != null) {
					Util.setRunnable(uploadThumbRunnable, 50);
				} else {
					proceed(resultData);
				}
			} else {
				// The server's error_message is shown when present, otherwise the generic
				// failed_registration text; the dialog is already closed, so the user can submit
				// again.
				String msg = resultData.getString("error_message");

				Util.toast(getActivity(),
						(msg != null ? msg : getActivity().getResources().getString(R.string.failed_registration)), true);
			}
			break;

		case REQUEST_UPLOAD_THUMB:
			// resultCode is not checked here, so proceed passes back the upload reply's Bundle
			// whether or not the upload succeeded.
			proceed(resultData);
			break;
		}
	}

	/**
	 * Copies every extra of the reply into the activity result and finishes with RESULT_OK. It is
	 * only reached after a 200 creation reply, either directly or after the photo upload.
	 */
	private void proceed(Bundle resultData) {
		Intent intent = new Intent();
		intent.putExtras(resultData);

		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	private void showDialog(Context context, final String msg,
			DialogInterface.OnClickListener listener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg).setNeutralButton(android.R.string.ok, listener)
				.create().show();
	}

	/**
	 * JPEG bytes of the picked photo, written by onImageChosen. It stays null until a photo
	 * decodes, and in onReceiveResult it decides whether an upload follows registration.
	 */
	private byte[] bdata;

	private Runnable uploadThumbRunnable = new Runnable() {

		@Override
		public void run() {
			// A user id of 0 means the login service has not yet stored the new account, so the
			// upload is retried every 50 ms, until the screen is gone.
			if (getActivity() == null) {
				return;
			}
			final long userId = mDatastore.getLong(
					"user_id", 0L);
			if (userId != 0) {
				final String username = mDatastore
						.getString("username");
				// The numeric id is sent as its decimal string.
				uploadThumb("" + userId, username);
			} else {
				// the user id is not stored yet, retry shortly
				Util.setRunnable(uploadThumbRunnable, 50);
			}
		}

	};
	@Override
	public void onError(String arg0) {
	}

	private void pickFromGallery() {
		// A new manager is built on every tap and kept in the field, because onActivityResult
		// submits the returned data to this same instance.
		mImageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_PICK_PICTURE);
		mImageChooserManager.setImageChooserListener(this);
		// A failure to launch the chooser is only printed, and the photo view stays unchanged.
		try {
			mImageChooserManager.choose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		final Handler handler = new Handler(getActivity().getMainLooper());
		// Update the views on the main thread
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (image != null) {
					// Rotation is read from the original file so that resizeSquareAndRotate can
					// apply it to the 180-pixel bitmap before it is shown and compressed.
					final int rotation = UserSettingsFragment.getOrientation(image.getFilePathOriginal());
					Bitmap pickedBitmap = UserSettingsFragment.readBestBitmap(image.getFilePathOriginal(), 180);
					if (pickedBitmap != null) {
						pickedBitmap = UserSettingsFragment.resizeSquareAndRotate(pickedBitmap, 180, rotation);
						mUserPhotoView.setImageBitmap(pickedBitmap);
						final ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// Compresses at JPEG quality 50. bdata is replaced only when decoding
						// succeeds, so a failed decode keeps an earlier photo's bytes.
						pickedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
						bdata = bos.toByteArray();
					}
					// The folder holding the chooser's original file is emptied once reading is
					// done, whether or not decoding worked.
					Util.emptyTempFolder(Util.getFolderFromFilename(image.getFilePathOriginal()));
				} else {
					Util.log("image is null");
				}
			}
		});
	}
}
