/*
 * Shows a three-page swipeable walkthrough whose pages are built from a static content array.
 * initdata fills that array from string arrays and drawables before the pager adapter is attached.
 * Each page fragment reads its image and lower text from that shared array by page number. A
 * page-change listener keeps the row of marker images in step with the current page. It also
 * cross-fades the Next arrow and the Get Started button when the last page is entered or left.
 * Next advances one page, while Get Started opens the general invite screen and closes this
 * activity.
 */
package com.telnelio.ijump;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * First experience for iJump Activity
 *
 */
public class NueActivity extends TelnelioBaseActivity {

    private PagerAdapter mPagerAdapter;
    /**
     * The pager widget, which handles animation and allows swiping horizontally
     * to access previous and next wizard steps.
     */
    private ViewPager mPager;
    private ImageView mNext;
    /**
     * One marker per page, indexed like the content array; exactly one is selected at a time.
     */
    private ImageView[] mListOfMarkers;
    private Button mGetStarted;

    private Animation mAnimationFadeOut;
    private Animation mAnimationFadeIn;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nue_activity);

        mAnimationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mAnimationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        // Keep the end state after the animation finishes, so a faded-out view stays invisible
        // instead of snapping back.
        mAnimationFadeIn.setFillAfter(true);
        mAnimationFadeOut.setFillAfter(true);

        mPager = (ViewPager) findViewById(R.id.pager);

        mNext = (ImageView) findViewById(R.id.next);
        mGetStarted = (Button) findViewById(R.id.getStarted);

        // Must run before the adapter is attached, because getCount and the page listener read the
        // content array and markers it creates.
        initdata(this);
        mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Last selected page, needed to tell a step back from the last page apart from a
            // forward step onto the same page.
            int prevPosition = 0;
            @Override
            public void onPageSelected(final int currentPosition) {
                // With three pages, selecting index 2 hides Next and shows Get Started. Selecting
                // index 1 reverses this only when coming from index 2, so moving forward from 0 to
                // 1 does not replay the fade.
                if (currentPosition == mListOfNUEContents.length - 1) {
                    mNext.startAnimation(mAnimationFadeOut);
                    mGetStarted.startAnimation(mAnimationFadeIn);
                } else if (currentPosition == mListOfNUEContents.length - 2 && prevPosition == mListOfNUEContents.length - 1) {
                    mNext.startAnimation(mAnimationFadeIn);
                    mGetStarted.startAnimation(mAnimationFadeOut);

                }

                for (int x = 0; x < mListOfNUEContents.length; x++) {
                    if (x == currentPosition) {
                        mListOfMarkers[x].setSelected(true);
                    } else {
                        mListOfMarkers[x].setSelected(false);
                    }
                }

                prevPosition = currentPosition;
            };

            @Override
            public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
            };

            @Override
            public void onPageScrollStateChanged(final int arg0) {
            };
        });

        // The label is parsed as HTML so the appended entity renders as a right-pointing double
        // angle quote.
        mGetStarted.setText(Html.fromHtml(getString(R.string.nue_get_started) + "  &raquo;"));

        mGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startApplication();
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Smooth-scrolls to the next page; reaching the last page then triggers the
                // cross-fade in the listener.
                mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
            }
        });
    }

    /**
     * Content for one walkthrough page; despite the names, the two text fields hold the strings
     * themselves, not resource ids.
     */
    private class NUEContent {
        String upperTextResId;
        String lowerTextResId;
        int imageResId;

        public NUEContent() {
            // Default Constructor
        }
    }

    /**
     * Static so the static fragment class can read it; it is replaced on each call to initdata.
     */
    private static NUEContent[] mListOfNUEContents;

    private void initdata(final Context context) {
        // The three entries pair by index with the string arrays and drawable list below, so each
        // string array needs at least three items.
        mListOfNUEContents = new NUEContent[] { new NUEContent(), new NUEContent(), new NUEContent() };
        String[] upperText = context.getResources().getStringArray(R.array.nue_upper);
        String[] lowerText = context.getResources().getStringArray(R.array.nue_lower);
        int[] imageRes = new int[] { R.drawable.walkthrough_step12x, R.drawable.walkthrough_step22x, R.drawable.walkthrough_step32x };

        for (int x = 0; x < mListOfNUEContents.length; x++) {
            mListOfNUEContents[x].imageResId = imageRes[x];
            mListOfNUEContents[x].lowerTextResId = lowerText[x];
            mListOfNUEContents[x].upperTextResId = upperText[x];
        }

        mListOfMarkers = new ImageView[] { (ImageView) findViewById(R.id.marker1), (ImageView) findViewById(R.id.marker2),
                (ImageView) findViewById(R.id.marker3) };
        mListOfMarkers[0].setSelected(true);
    }

    /**
     * User is done looking at the NUE, will now open the invite screen
     */
    private void startApplication() {
    	UserListInviteActivity.startGeneralInvite(this, true);
    	// finish removes the walkthrough from the back stack, so Back from the invite screen does
    	// not return here.
    	this.finish();
    }

    public static class ScreenSlidePageFragment extends Fragment {
        /**
         * The argument key for the page number this fragment represents.
         */
        public static final String ARG_PAGE = "page";

        /**
         * The fragment's page number, which is set to the argument value for
         * {@link #ARG_PAGE}.
         */
        private int mPageNumber;

        /**
         * Factory method for this fragment class. Constructs a new fragment for
         * the given page number.
         */
        public static ScreenSlidePageFragment create(final int pageNumber) {
            // The page number goes into the arguments bundle so it is still available when the
            // framework re-creates the fragment.
            ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE, pageNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public ScreenSlidePageFragment() {
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mPageNumber = getArguments().getInt(ARG_PAGE);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            int pageNum = getPageNumber();
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_nue_screenslider, container, false);
            ImageView currentPageImage = (ImageView) rootView.findViewById(R.id.tutorial_image);
            TextView lowerText = (TextView) rootView.findViewById(R.id.tutorial_text);

            // Relies on initdata having filled the static array; the lower text is rendered as
            // HTML.
            NUEContent nue = mListOfNUEContents[pageNum];
            currentPageImage.setImageResource(nue.imageResId);
            lowerText.setText(Html.fromHtml(nue.lowerTextResId));
            return rootView;
        }

        /**
         * Returns the page number represented by this fragment object.
         */
        public int getPageNumber() {
            return mPageNumber;
        }
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            return ScreenSlidePageFragment.create(position);
        }

        @Override
        public int getCount() {
            return mListOfNUEContents.length;
        }
    }
}
