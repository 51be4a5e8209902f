/*
 * Builds a full-screen popup with an optional title, message and loading icon above a row or
 * column of colored buttons, then wraps it in a frameless translucent DialogFragment. Builder
 * collects the settings and Items, and build() inflates the layout and shows only the parts that
 * were set. It adds one button per Item and ties every click to dismissal. MenuDialog only returns
 * that prebuilt view from onCreateView and dismisses itself when paused. The static
 * newYesNoAlertDialog helpers set up a two-button alert with a red confirm button and a blue
 * decline button.
 */
package com.telnelio.ijump.widget;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.api.client.util.Strings;
import com.telnelio.ijump.R;

import java.util.ArrayList;

/**
 * The ValidFragment lint check is suppressed because the only constructor takes a View argument.
 */
@SuppressLint("ValidFragment")
public class MenuDialog extends DialogFragment {

	/**
	 * Layout inflated and filled by Builder.build(); onCreateView hands it back unchanged.
	 */
	View mView;

	public static class Builder {
		/**
		 * Color codes are matched against Item.color in build(); an unknown code leaves the
		 * button's default background and text color.
		 */
		public static final int CANCEL = 0;
		public static final int BLUE = 1;
		public static final int RED = 2;
		public static final int BROWN = 3;
		public static final int LIGHT_BROWN = 4;
		/**
		 * Type values are drawable resource ids drawn left of the title; build() skips a type of
		 * 0, so DRAWABLE_NONE adds no icon.
		 */
		public static final int DRAWABLE_NONE = 0;
		public static final int DRAWABLE_ALERT = R.drawable.exclamation_button_item_small;

		/**
		 * Picks which of two containers in window_popup holds the buttons; any value other than
		 * VERTICAL uses the horizontal container and no weight sum.
		 */
		public static final int VERTICAL = 2;
		public static final int HORIZONTAL = 1;

		private String mTitle;
		private String mMessage;
		private Context mContext;
		private ArrayList<Item> mMenu = new ArrayList<Item>();
		private int mOrientation = VERTICAL;

		private int mType = DRAWABLE_NONE;

		private boolean mShowLoadingIcon = false;

		public Builder(Context context) {
			mContext = context;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setTitle(final String title) {
			mTitle = title;
		}

		/**
		 * The resource id is resolved at once through the builder's context, so the stored title
		 * is a plain string.
		 */
		public void setTitle(final int title) {
			mTitle = mContext.getString(title);
		}

		public String getMessage() {
			return mMessage;
		}

		public void setMessage(final String message) {
			mMessage = message;
		}

		public void setMessage(final int message) {
			mMessage = mContext.getString(message);
		}

		public int getOrientation() {
			return mOrientation;
		}

		public void setOrientation(final int orientation) {
			mOrientation = orientation;
		}

		public int getType() {
			return mType;
		}

		public void setType(final int type) {
			mType = type;
		}

		public boolean isShowLoadingIcon() {
			return mShowLoadingIcon;
		}

		public void setShowLoadingIcon(final boolean showLoadingIcon) {
			mShowLoadingIcon = showLoadingIcon;
		}

		public void addItem(final Item item) {
			mMenu.add(item);
		}

		/**
		 * Inflates window_popup, reveals the optional loader, title and message, then inflates one
		 * window_popup_item per Item into the container chosen by orientation; the dialog is
		 * created first so the click listeners can close over it.
		 */
		public MenuDialog build() {
			final LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final View layout = inflater.inflate(R.layout.window_popup, null);
			final MenuDialog dialog = new MenuDialog(layout);

			if(mShowLoadingIcon) {
				ImageView loader = (ImageView) layout
						.findViewById(R.id.window_popup_loader);
				loader.setVisibility(View.VISIBLE);
			}

			// A null or empty title leaves the title view in its layout-defined visibility, which
			// is how newYesNoAlertDialog hides an absent title.
			if (!Strings.isNullOrEmpty(mTitle)) {
				TextView title = (TextView) layout
						.findViewById(R.id.window_popup_title);
				if (mType != 0) {
					title.setCompoundDrawablesWithIntrinsicBounds(mType, 0, 0,
							0);
				}
				title.setText(mTitle);
				title.setVisibility(View.VISIBLE);
			}

			if (!Strings.isNullOrEmpty(mMessage)) {
				TextView message = (TextView) layout
						.findViewById(R.id.window_popup_message);
				message.setText(mMessage);
				message.setVisibility(View.VISIBLE);
			}

			final int len = mMenu.size();

			final LinearLayout menuLayout = (LinearLayout) layout
					.findViewById(mOrientation == VERTICAL ? R.id.window_popup_menu_vertical
							: R.id.window_popup_menu_horizontal);
			menuLayout.setVisibility(View.VISIBLE);

			// The weight sum equals the item count, so three items give a sum of 3 and, if each
			// item has weight 1, each takes a third of the height.
			if (mOrientation == VERTICAL) {
				menuLayout.setWeightSum(len);
			}

			int padding_side = 0;
			int padding_tb = 0;
			for (int i = 0; i < len; i++) {
				final Item item = mMenu.get(i);
				final LinearLayout line = (LinearLayout) inflater.inflate(
						R.layout.window_popup_item, null);

				// Spacing comes from the item layout's own padding: the last item gets none, and
				// the others keep only the bottom gap (vertical) or the right gap (horizontal).
				if (i == len - 1) {
					line.setPadding(0, 0, 0, 0);
				} else {
					if (mOrientation == VERTICAL) {
						line.setPadding(0, 0, 0, line.getPaddingBottom());
					} else if (mOrientation == HORIZONTAL) {
						line.setPadding(0, 0, line.getPaddingRight(), 0);
					}
				}

				final TextView button = (TextView) line
						.findViewById(R.id.item_button);
				// The tag is the item's index, so a shared listener can tell which button was
				// pressed.
				button.setTag(i);

				// Tighten button padding when the menu has many items
				if (len > 6) {
					// The side and shrunk vertical padding are read once from the first button; a
					// top padding of 12 px becomes 12 * 2 / 3 = 8 px for every button.
					if (padding_side == 0) {
						padding_side = button.getPaddingLeft();
						padding_tb = button.getPaddingTop() * 2 / 3;
					}
					button.setPadding(padding_side, padding_tb, padding_side,
							padding_tb);
				}

				button.setText(item.name);
				// A left icon also left-aligns the text, replacing the layout's gravity.
				if (item.drawableLeft != null) {
					button.setCompoundDrawablesWithIntrinsicBounds(
							item.drawableLeft, null, null, null);
					button.setGravity(Gravity.LEFT);
				}

				switch (item.color) {
				case RED:
					button.setBackgroundResource(R.drawable.bt_red);
					break;
				case BROWN:
					button.setBackgroundResource(R.drawable.bt_brown);
					break;
				case BLUE:
					button.setBackgroundResource(R.drawable.bt_blue);
					break;
				case LIGHT_BROWN:
					button.setBackgroundResource(R.drawable.bt_lighter_brown);
					button.setTextColor(mContext.getResources().getColor(
							R.color.jc_text_dark_gray));
					break;
				// CANCEL uses the light-brown background with dark-brown text and the default
				// typeface, setting it apart from the action buttons.
				case CANCEL:
					button.setBackgroundResource(R.drawable.bt_light_brown);
					button.setTextColor(mContext.getResources().getColor(
							R.color.jc_dark_brown));

					button.setTypeface(Typeface.DEFAULT);
					break;
				default:
					break;
				}

				// The item's listener runs first and the dialog is then dismissed, so every button
				// closes the popup, and a null listener only closes it.
				final View.OnClickListener listener = item.onClickListener;
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onClick(v);
						}
						dialog.dismiss();
					}
				});

				menuLayout.addView(line);
			}

			// Clicks on the root layout outside the buttons also dismiss the dialog.
			layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			return dialog;
		}

		public Drawable resizeDrawable(int id, int iconWidth, int iconHeight) {
			Drawable image = mContext.getResources().getDrawable(id);
			return resizeDrawable(image, iconWidth, iconHeight);
		}

		/**
		 * The drawable must be a BitmapDrawable or the cast throws ClassCastException; scaling is
		 * done without filtering and gives a new drawable built from the scaled bitmap.
		 */
		public Drawable resizeDrawable(Drawable image, int iconWidth,
				int iconHeight) {

			Bitmap bitmapOrginal = ((BitmapDrawable) image).getBitmap();
			Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmapOrginal,
					iconWidth, iconHeight, false);
			image = new BitmapDrawable(mContext.getResources(), bitmapResized);
			return image;
		}

		/**
		 * Title and message ids of 0 or less become empty strings, which build() treats as absent,
		 * so that part stays hidden.
		 */
		public static MenuDialog newYesNoAlertDialog(Context context,
				int title, int message, int yes,
				final View.OnClickListener onClickListener, int no) {

			final String title_string = title > 0 ? context.getResources()
					.getString(title) : "";
			final String message_string = message > 0 ? context.getResources()
					.getString(message) : "";

			return newYesNoAlertDialog(context, title_string, message_string,
					yes, onClickListener, no);
		}

		/**
		 * Yes and no ids of 0 or less fall back to R.string.yes and R.string.no; only the yes
		 * button carries the caller's listener, while the no button just dismisses.
		 */
		public static MenuDialog newYesNoAlertDialog(Context context,
				String title, String message, int yes,
				final View.OnClickListener onClickListener, int no) {
			final Builder mDialogBuilder = new Builder(context);
			mDialogBuilder.setTitle(title);
			mDialogBuilder.setType(Builder.DRAWABLE_ALERT);
			mDialogBuilder.setMessage(message);
			mDialogBuilder.setOrientation(MenuDialog.Builder.HORIZONTAL);

			mDialogBuilder
					.addItem(new MenuDialog.Item(context.getString(yes > 0 ? yes
							: R.string.yes), MenuDialog.Builder.RED,
							onClickListener));

			mDialogBuilder.addItem(new MenuDialog.Item(context.getString(no > 0 ? no
					: R.string.no), MenuDialog.Builder.BLUE, null));
			return mDialogBuilder.build();

		}

	}

	/**
	 * Data for one button: label, a Builder color code, an optional click listener and an optional
	 * left icon.
	 */
	public static class Item {
		public String name;
		public int color;
		public View.OnClickListener onClickListener;
		public Drawable drawableLeft;

		/**
		 * Returns this so the call can be chained onto the constructor.
		 */
		public Item setDrawableLeft(Drawable drawableLeft) {
			this.drawableLeft = drawableLeft;
			return this;
		}

		public Item(String name, int color, View.OnClickListener onClickListener) {
			init(name, color, onClickListener);
		}

		private void init(String name, int color,
				View.OnClickListener onClickListener) {
			this.name = name;
			this.color = color;
			this.onClickListener = onClickListener;
		}
	}


    public MenuDialog(View v){
        mView = v;
    }

	/**
	 * Dismissing on pause means the popup never survives the host leaving the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		dismiss();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame plus a translucent theme lets the inflated layout fill the window with its own
        // background.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return mView;
    }

}
