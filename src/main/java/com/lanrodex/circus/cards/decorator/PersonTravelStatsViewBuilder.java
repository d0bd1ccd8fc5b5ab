/*
 * Builds one row that compares a person's current travel distance with an average, and sets up the
 * animations that reveal such rows. Callers set inputs through the chainable setters, then call
 * createConfiguredView, which inflates the layout, fills in the text and bars, colours them by the
 * comparison, and tags the root with a view holder. prepLayoutAnimation installs a scale-in on a
 * container. When a tagged row appears there, its start listener calls prepNumberViewsForAnim to
 * save and zero the figures, and its end listener calls doNumberViewsAnims to count them back up.
 * The holder from the latest build stays in mViewHolder for getProfilePhotoView.
 */
package com.lanrodex.circus.cards.decorator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.utils.LocalizationUtils;

public class PersonTravelStatsViewBuilder {

    private static final String TAG = PersonTravelStatsViewBuilder.class.getSimpleName();

    /**
     * Both durations are in milliseconds and scale with the shared debug multiplier; the primary
     * one drives the count-up and bar fill, and the secondary one drives the fade-in that runs
     * alongside it.
     */
    private static final int SECONDARY_DURATION = Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER * 500;
    private static final int PRIMARY_DURATION = Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER * 1750;

    /**
     * Passed to DecelerateInterpolator; a factor above 1 makes the count-up start fast and slow
     * sharply near the end.
     */
    private static final float PRIMARY_EASING_FACTOR = 5;

    private final Context context;
    private final int resourceId;

    private float curDistance = 12;
    private float averageDistance = 6;
    /**
     * The delta, bar ratios and colour choice compare against this value; only averageDistance()
     * sets it, so it stays 0 until then while averageDistance keeps its default of 6.
     */
    protected float averageDistanceForDeltas;

    private LayoutInflater inflater = null;
    private ViewGroup container = null;

    private boolean visible = true;

    public PersonTravelStatsViewBuilder(Context context, int resourceId) {
        this.context = context;
        this.resourceId = resourceId;
    }

    /**
     * Optional; createConfiguredView falls back to LayoutInflater.from(context) when none is
     * given.
     */
    public PersonTravelStatsViewBuilder inflateWith(LayoutInflater inflater) {
        this.inflater = inflater;
        return this;
    }

    public PersonTravelStatsViewBuilder curDistance(float curDistance) {
        this.curDistance = curDistance;
        return this;
    }

    public PersonTravelStatsViewBuilder averageDistance(float averageDistance) {
        this.averageDistance = averageDistance;
        this.averageDistanceForDeltas = averageDistance;
        return this;
    }

    /**
     * Optional parent used only to supply layout parameters during inflation; the row is not
     * attached to it.
     */
    public PersonTravelStatsViewBuilder container(ViewGroup container) {
        this.container = container;
        return this;
    }

    /**
     * Each call inflates a new row and replaces mViewHolder, so getProfilePhotoView refers to the
     * most recent row; the layout's root must be a RelativeLayout for the cast to succeed.
     */
    public RelativeLayout createConfiguredView() {
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }

        RelativeLayout view;
        if (container != null) {
            // attachToRoot is false, so the container supplies LayoutParams but adding the row is
            // left to the caller.
            view = (RelativeLayout) inflater.inflate(resourceId, container, false);
        } else {
            view = (RelativeLayout) inflater.inflate(resourceId, null);
        }
        mViewHolder = new PersonTravelStatsViewHolder();
        // prepLayoutAnimation's listeners later reach this row's number views through the holder
        // stored as the root's tag.
        view.setTag(mViewHolder);

        mViewHolder.profilePhoto = (ImageView) view.findViewById(R.id.person);

        // Example: current 12 and average 6 give 6, shown as 6.00; the sign is dropped on display
        // and shown by the colour chosen below.
        float averageDelta = (curDistance - averageDistanceForDeltas);

        mViewHolder.averageDelta = (TextView) view.findViewById(R.id.averageDelta);
        mViewHolder.averageDelta.setText(String.format("%1.2f",Math.abs(averageDelta)));

        mViewHolder.currentDistance = (TextView) view.findViewById(R.id.curDistance);
        String cdStr = String.format("%1.2f",curDistance);
        mViewHolder.currentDistance.setText(cdStr);

        mViewHolder.currentBar = (ProgressBar) view.findViewById(R.id.curProgressToAverage);
        mViewHolder.averageBar = (ProgressBar) view.findViewById(R.id.averageToCurProgress);

        // Above average: green, the current bar is full and the average bar shows the ratio, e.g.
        // 6 / 12 * 100 gives 50; the int cast truncates, so 2 / 3 gives 66.
        if (curDistance > averageDistanceForDeltas) {
            Drawable d = context.getResources().getDrawable(R.drawable.progress_drawable_green);
            mViewHolder.currentBar.setProgressDrawable(d);
            mViewHolder.currentBar.setProgress(100);
            mViewHolder.averageBar.setProgress((int)((averageDistanceForDeltas / curDistance) * 100f));
            mViewHolder.averageDelta.setBackgroundResource(R.drawable.circle_green);
            mViewHolder.currentDistance.setTextColor(context.getResources().getColor(R.color.autogen_family_movement_color_above_average));
        } else if (averageDistanceForDeltas > curDistance) {
            Drawable d = context.getResources().getDrawable(R.drawable.progress_drawable_red);
            mViewHolder.currentBar.setProgressDrawable(d);
            mViewHolder.currentBar.setProgress((int)((curDistance / averageDistanceForDeltas) * 100f));
            mViewHolder.averageBar.setProgress(100);
            mViewHolder.averageDelta.setBackgroundResource(R.drawable.circle_red);
            mViewHolder.currentDistance.setTextColor(context.getResources().getColor(R.color.autogen_family_movement_color_below_average));
        } else {
            Drawable d = context.getResources().getDrawable(R.drawable.progress_drawable_grey);
            mViewHolder.currentBar.setProgressDrawable(d);
            mViewHolder.currentBar.setProgress(100);
            mViewHolder.averageBar.setProgress(100);
            mViewHolder.averageDelta.setBackgroundResource(R.drawable.circle_grey);
            mViewHolder.currentDistance.setTextColor(context.getResources().getColor(R.color.autogen_family_movement_color_is_average));
        }

        mViewHolder.averageDistance = (TextView) view.findViewById(R.id.distanceAverage);
        // The label shows averageDistance, not averageDistanceForDeltas, through a localized
        // format string.
        String avFormat = context.getResources().getString(R.string.autogen_family_averageTraveledFormat);
        String avStr = String.format(avFormat, averageDistance);
        mViewHolder.averageDistance.setText(avStr);

        // INVISIBLE, unlike GONE, keeps the hidden row's space in the layout.
        if (!visible) {
            view.setVisibility(View.INVISIBLE);
            mViewHolder.profilePhoto.setVisibility(View.INVISIBLE);
        }

        prepAnimationStuffForPerson(view);

        return view;
    }

    /**
     * Gives the row its own LayoutTransition that scales children added to it later from 0 to 1;
     * below API 11 nothing is set.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void prepAnimationStuffForPerson(final ViewGroup holder) {
        if (Build.VERSION.SDK_INT >= 11) {
            LayoutTransition transitioner = new LayoutTransition();
            holder.setLayoutTransition(transitioner);

            // Add a custom scale-in animation for APPEARING
            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);

            // The duration is taken from the transition's CHANGE_APPEARING duration, so the
            // scale-in lines up with siblings moving aside.
            final Animator customChangingAppearingAnim = ObjectAnimator.ofPropertyValuesHolder(this, pvhScaleX, pvhScaleY).setDuration(transitioner.getDuration(LayoutTransition.CHANGE_APPEARING));
            customChangingAppearingAnim.setInterpolator(new OvershootInterpolator());
            customChangingAppearingAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator anim) {
                    // OvershootInterpolator passes 1 before settling, and cancelling also calls
                    // onAnimationEnd, so the scale is pinned to exactly 1 here.
                    final View view = (View) ((ObjectAnimator) anim).getTarget();
                    view.setScaleX(1);
                    view.setScaleY(1);
                }
            });

            transitioner.setAnimator(LayoutTransition.APPEARING, customChangingAppearingAnim);
        }
    }

    /**
     * Must run before doNumberViewsAnims on the same views. It stores each view's final value in
     * the view's tag, as a parsed float for the text and the progress int for a bar, then zeroes
     * and hides the view; doNumberViewsAnims reads those tags as targets. Null arguments are
     * skipped, and below API 11 nothing changes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static void prepNumberViewsForAnim(TextView delta, TextView current, ProgressBar cur, ProgressBar avg) {
        if (Build.VERSION.SDK_INT >= 11) {
            if (delta != null) {
                delta.setAlpha(0f);
            }
            if (current != null) {
                String currentText = current.getText().toString();
                // Parsing the shown text rather than using curDistance lets this work on any row;
                // text that cannot be parsed counts as 0.
                Float currentVal = LocalizationUtils.parseFloatFromString(currentText,0f);
                current.setTag(currentVal);
                current.setText("0.00");
                current.setAlpha(0f);
            }
            if (cur != null) {
                int progress = cur.getProgress();
                cur.setTag(new Integer(progress));
                cur.setProgress(0);
                cur.setAlpha(0f);
            }
            if (avg != null) {
                int progress = avg.getProgress();
                avg.setTag(new Integer(progress));
                avg.setProgress(0);
                avg.setAlpha(0f);
            }
        }
    }

    /**
     * mViewHolder is set only by createConfiguredView, so this throws a NullPointerException if
     * called earlier.
     */
    public ImageView getProfilePhotoView()
    {
        return mViewHolder.profilePhoto;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    static void doNumberViewsAnims(TextView delta, TextView current, ProgressBar cur, ProgressBar avg) {
        if (Build.VERSION.SDK_INT >= 12) {
            if (delta != null) {
                // The badge starts 500 px to the right and spins four full turns counter-clockwise
                // (-1440 degrees) while it slides back and fades in over 900 ms;
                // ViewPropertyAnimator starts by itself.
                delta.setTranslationX(500.0f);
                delta.animate().rotationBy(-1440f).translationX(0).alpha(1).setDuration(900).setInterpolator(new DecelerateInterpolator(1.2f));
            }
            if (current != null) {
                TextViewHolder tvh = new TextViewHolder(current);
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(current, "alpha", 1f);
                fadeIn.setDuration(SECONDARY_DURATION);

                // Animates the text as a String from 0.00 to the tag value formatted with two
                // decimals; StringFloatEvaluator computes the in-between numbers, and
                // TextViewHolder gives the animator a setText(String) to call on each frame.
                ObjectAnimator oa =  ObjectAnimator.ofObject(tvh, "text", new StringFloatEvaluator(), "0.00", String.format("%1.2f",(Float)current.getTag()));
                oa.setDuration(PRIMARY_DURATION);
                oa.setInterpolator(new DecelerateInterpolator(PRIMARY_EASING_FACTOR));

                AnimatorSet set = new AnimatorSet();
                // with() starts the count-up and the fade-in together.
                set.play(oa).with(fadeIn);
                set.start();
            }
            if (cur != null) {
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(cur, "alpha", 1f);
                fadeIn.setDuration(SECONDARY_DURATION);

                // Fills the bar from 0 back to the progress saved in its tag.
                ObjectAnimator oa =  ObjectAnimator.ofInt(cur, "progress", 0,((Integer)cur.getTag()));
                oa.setDuration(PRIMARY_DURATION);
                oa.setInterpolator(new DecelerateInterpolator(PRIMARY_EASING_FACTOR));

                AnimatorSet set = new AnimatorSet();
                set.play(oa).with(fadeIn);
                set.start();

            }
            if (avg != null) {
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(avg, "alpha", 1f);
                fadeIn.setDuration(SECONDARY_DURATION);

                ObjectAnimator oa =  ObjectAnimator.ofInt(avg, "progress", 0,((Integer)avg.getTag()));
                oa.setDuration(PRIMARY_DURATION);
                oa.setInterpolator(new DecelerateInterpolator(PRIMARY_EASING_FACTOR));

                AnimatorSet set = new AnimatorSet();
                set.play(oa).with(fadeIn);
                set.start();
            }
        }
    }

    /**
     * Installs on holder a LayoutTransition that scales each new child from 0 to 1 with overshoot
     * and ties the number animations to it. Only the current distance text and the current bar
     * animate; the delta badge and the average bar are passed as null and stay as built.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void prepLayoutAnimation(final Context context,final ViewGroup holder) {
        if (Build.VERSION.SDK_INT >= 11) {
            LayoutTransition transitioner = new LayoutTransition();
            holder.setLayoutTransition(transitioner);

            // Add a custom scale-in animation for APPEARING
            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);

            final Animator customChangingAppearingAnim = ObjectAnimator.ofPropertyValuesHolder(context, pvhScaleX, pvhScaleY).setDuration(transitioner.getDuration(LayoutTransition.CHANGE_APPEARING));
            customChangingAppearingAnim.setInterpolator(new OvershootInterpolator());
            customChangingAppearingAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator anim) {
                    final View view = (View) ((ObjectAnimator) anim).getTarget();
                    if (view != null) {
                        view.setScaleX(1);
                        view.setScaleY(1);
                        // This undoes the INVISIBLE set on hidden rows in createConfiguredView.
                        // Children without R.id.person are skipped.
                        View person = view.findViewById(R.id.person);
                        if (person != null) {
                            person.setVisibility(View.VISIBLE);
                        }

                        Object o = view.getTag();
                        if (o instanceof PersonTravelStatsViewHolder) {
                            PersonTravelStatsViewHolder holder = (PersonTravelStatsViewHolder)o;
                            // The count-up starts only once the scale-in has finished.
                            doNumberViewsAnims(null, holder.currentDistance, holder.currentBar, null);
                        }
                    }
                }
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // LayoutTransition runs a copy of this animator aimed at the appearing child,
                    // so the target is the new row; zeroing its figures here keeps the final
                    // values from showing while it scales in.
                    final View view = (View) ((ObjectAnimator) animation).getTarget();
                    if (view != null) {
                        Object o = view.getTag();
                        if (o instanceof PersonTravelStatsViewHolder) {
                            PersonTravelStatsViewHolder holder = (PersonTravelStatsViewHolder)o;
                            prepNumberViewsForAnim(null, holder.currentDistance, holder.currentBar, null);
                        }
                    }
                }
            });
            transitioner.setAnimator(LayoutTransition.APPEARING, customChangingAppearingAnim);
        }
    }

    /**
     * Parses both ends on every frame, interpolates linearly and formats the result with two
     * decimals; e.g. 0.00 to 12.00 at fraction 0.25 gives 3.00. Either end that cannot be parsed
     * counts as 0.
     */
    @SuppressLint("NewApi")
    private static class StringFloatEvaluator implements TypeEvaluator<String> {

        @Override
        public String evaluate(float fraction, String startValue, String endValue) {
            Float start = LocalizationUtils.parseFloatFromString(startValue.toString(),0f);
            Float end = LocalizationUtils.parseFloatFromString(endValue.toString(),0f);
            Float result = (Float)(start + ((end - start) * fraction));
            String basicStringResult =  String.format("%1.2f",result);
            return basicStringResult;
        }

    }
    /**
     * Wraps a TextView so the animator has String-typed text accessors that match the evaluator's
     * values.
     */
    private static class TextViewHolder {
        TextView tv;
        TextViewHolder(TextView tv) {
            this.tv = tv;
        }

        public void setText(String str) {
            tv.setText(str);
        }

        public String getText() {
            return tv.getText().toString();
        }
    }

    /**
     * A non-static inner class, so each holder is tied to a builder instance; createConfiguredView
     * stores it as the row root's tag.
     */
    public class PersonTravelStatsViewHolder {
        ImageView profilePhoto;
        ProgressBar currentBar, averageBar;
        TextView averageDelta;
        TextView currentDistance;
        TextView averageDistance;
    }

    protected PersonTravelStatsViewHolder mViewHolder;

}
